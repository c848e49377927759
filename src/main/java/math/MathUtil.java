/*
 * Abstract subclass of MathFunctions that adds six static methods and no state, so callers can
 * reach the same helpers through this class name.
 */
package math;

/**
 * Static entry points that forward each call unchanged to MathFunctions.
 */
public abstract class MathUtil extends MathFunctions {

    public static int signum(int i) {
        // The call names MathFunctions explicitly, so it reaches the superclass method instead of
        // recursing into this one.
        return MathFunctions.signum(i);
    }

    public static double log(double x) {
        return MathFunctions.log(x);
    }

    public static int floorToInt(double x) {
        return MathFunctions.floorToInt(x);
    }

    public static int roundFloat(float x) {
        return MathFunctions.roundFloat(x);
    }

    public static long roundToLong(double x) {
        return MathFunctions.roundToLong(x);
    }

    public static long roundFloatToLong(float x) {
        return MathFunctions.roundFloatToLong(x);
    }
}
