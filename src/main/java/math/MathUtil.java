package math;

/**
 * Static entry points that forward each call unchanged to MathFunctions. The parameter names keep
 * the $this$ receiver-style prefix.
 */
public abstract class MathUtil extends MathFunctions {

    public static int signum(int i) {
        return MathFunctions.signum(i);
    }

    public static double log(double $this$log) {
        return MathFunctions.log($this$log);
    }

    public static int floorToInt(double $this$floorToInt) {
        return MathFunctions.floorToInt($this$floorToInt);
    }

    public static int roundFloat(float $this$roundFloat) {
        return MathFunctions.roundFloat($this$roundFloat);
    }

    public static long roundToLong(double $this$roundToLong) {
        return MathFunctions.roundToLong($this$roundToLong);
    }

    public static long roundFloatToLong(float $this$roundFloatToLong) {
        return MathFunctions.roundFloatToLong($this$roundFloatToLong);
    }
}
