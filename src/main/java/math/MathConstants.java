/*
 * Holds precomputed double constants built from the machine epsilon. Math.ulp(1.0) is 2^-52, so
 * the square root is 2^-26, the quarter root is 2^-13, and their inverses are 2^26 and 2^13.
 */
package math;

final class MathConstants {

    public static final MathConstants INSTANCE = new MathConstants();
    public static final double LN_2 = Math.log(2.0);
    public static final double EPSILON = Math.ulp(1.0);
    public static final double SQRT_EPSILON = Math.sqrt(MathConstants.EPSILON);
    public static final double QUARTER_ROOT_EPSILON = Math.sqrt(MathConstants.SQRT_EPSILON);
    public static final double INV_SQRT_EPSILON = 1 / MathConstants.SQRT_EPSILON;
    public static final double INV_QUARTER_ROOT_EPSILON = 1 / MathConstants.QUARTER_ROOT_EPSILON;

    private MathConstants() { }
}
