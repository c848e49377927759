package com.priveren.ddcs.lillydevice.insulin;

import range.Interval;

/**
 * Helper class that validates coefficient values.
 */
public class CoefficientValidator {
    private Interval firstRange;
    private Interval secondRange;
    private Interval thirdRange;

    /**
     * Determines if the given coefficients are acceptable within boundary
     * ranges established for coefficients.
     * @param coeffs A set of coefficients to validate.
     * @return True if the coefficients are within supported ranges, false
     * if not.
     */
    public boolean accepts(Coefficients coeffs) {
        // All three ranges must be set first. A missing range or null coefficients cause a
        // rejection rather than an exception.
        if (coeffs == null || secondRange == null || thirdRange == null || firstRange == null) {
            return false;
        }
        // Every coefficient must fall within its own range, and the first out-of-range value ends
        // the check.
        return firstRange.contains(coeffs.getFirst())
                && secondRange.contains(coeffs.getSecond())
                && thirdRange.contains(coeffs.getThird());
    }

    public void setSecondRange(Interval secondRange) {
        this.secondRange = secondRange;
    }

    public void setThirdRange(Interval thirdRange) {
        this.thirdRange = thirdRange;
    }

    public void setFirstRange(Interval firstRange) {
        this.firstRange = firstRange;
    }
}
