package com.priveren.ddcs.lillydevice.insulin;

/**
 * Fits curve coefficients from three measured rates.
 *
 */
abstract class InsulinCurveFitter {

    /**
     * Provides an initial estimate of the insulin absorption curve based on rates acquired at three time intervals.
     *
     * @param at Rate measured at time 1.
     * @param bt Rate measured at time 2.
     * @param ct Rate measured at time 3.
     * @return A set of numbers reflecting the shape of the absorption curve.
     */
    static Coefficients fit(double at, double bt, double ct) {
        double root = Math.sqrt((at + bt + ct) / 3);
        // These are signed ratio terms. For at=4, bt=2, ct=1: root=sqrt(7/3)≈1.53, left=+21.425,
        // right=+21.425. A rate equal to bt gives 0.
        double left = (at > bt) ? (at / bt - 1) * 21.425 : -21.425 * (bt / at - 1);
        double right = (ct > bt) ? -21.425 * (ct / bt - 1) : 21.425 * (bt / ct - 1);
        return new Coefficients(root, left, right);
    }
}
