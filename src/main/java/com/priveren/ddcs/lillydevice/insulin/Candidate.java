package com.priveren.ddcs.lillydevice.insulin;

import app.insulin.MedicationType;

/**
 * Definition of a candidate profile used for scoring candidate insulin matching.
 */
public class Candidate {
    /**
     * Reference and scale are set once per candidate, while measured changes with each fit.
     */
    private MedicationType model;
    private Coefficients measured;
    private String label;
    private Coefficients reference;
    private Coefficients scale;

    /**
     * Initializes a candidate to be used to attempt a match of insulin product.
     * @param model The insulin product (type)
     * @param lbl A label used to describe the candidate
     * @param reference A reference set of coefficients
     * @param scale A set of scale values used to help evaluate the candidate against
     *              measured absorption rates
     */
    public Candidate(MedicationType model, String lbl, Coefficients reference, Coefficients scale) {
        this.model = model;
        this.label = lbl;
        this.reference = reference;
        this.scale = scale;
    }

    /**
     * The insulin product represented by this candidate.
     *
     * @return The insulin product.
     */
    public MedicationType getModel() {
        return model;
    }

    /**
     * Specifies calculated coefficients of a measured absorption curve.
     * @param coeff Coefficients describing the shape of the measured insulin
     *              absorption graph.
     */
    public void setMeasured(Coefficients coeff) {
        // Overwrites any earlier measurement, so the candidate holds only the latest fit.
        this.measured = coeff;
    }

    /**
     * Calculates the score for how well this candidate matches with the measured
     * insulin absorption coefficients.
     *
     * @return A score indicating how well this candidate fits.  Lowest values
     * are better.
     */
    public double distance() {
        // This is a scaled Euclidean distance: each difference is divided by its scale before
        // squaring. setMeasured() must be called first, or this throws NullPointerException. A
        // measured value equal to the reference gives 0. A measured value differing only in the
        // first coefficient, by one scale unit, gives 1.
        return Math.sqrt(
                Math.pow((measured.getFirst() - reference.getFirst()) / scale.getFirst(), 2) +
                        Math.pow((measured.getSecond() - reference.getSecond()) / scale.getSecond(), 2) +
                        Math.pow((measured.getThird() - reference.getThird()) / scale.getThird(), 2));
    }
}
