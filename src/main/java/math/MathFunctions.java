package math;

/**
 * The rounding and clamping helpers that MathUtil forwards to. Rounding follows Kotlin's
 * roundToInt/roundToLong: halves round up, and NaN cannot be rounded.
 */
public abstract class MathFunctions extends MathBase {

    public static int signum(int i) {
        return Integer.signum(i);
    }

    /** Natural logarithm. */
    public static double log(double x) {
        return Math.log(x);
    }

    public static int floorToInt(double x) {
        return (int) Math.floor(x);
    }

    public static int roundFloat(float x) {
        if (Float.isNaN(x)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(x);
    }

    public static long roundToLong(double x) {
        if (Double.isNaN(x)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(x);
    }

    public static long roundFloatToLong(float x) {
        return roundToLong(x);
    }

    /** value, or max when value is larger. */
    public static int limit(int value, int max) {
        return Math.min(value, max);
    }
}
