package com.priveren.ddcs.lillydevice.insulin;

import range.Interval;

/**
 * Coefficients used to shape a curve.  These values may be used to describe
 * the absorption curve for a particular insulin.
 */
public class Coefficients {
    /**
     * There are no setters, so the values are fixed after construction.
     */
    private double first;
    private double second;
    private double third;

    public Coefficients(double first, double second, double third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public double getSecond() {
        return second;
    }

    public double getThird() {
        return third;
    }

    public double getFirst() {
        return first;
    }

    /**
     * Indicates whether or not the curve coefficients are sensible or not.
     *
     * @return True if the values are within acceptable ranges, false if not.
     */
    public boolean isValid() {
        CoefficientValidator validator = new CoefficientValidator();
        validator.setFirstRange(new Interval(0d, 100d));
        validator.setSecondRange(new Interval(-100d, 100d));
        validator.setThirdRange(new Interval(-100d, 100d));
        // The ranges are rebuilt on each call: first from 0 to 100, second and third from -100 to
        // 100. Whether the endpoints count is decided by Interval.
        return validator.accepts(new Coefficients(first, second, third));
    }
}
