package com.priveren.ddcs.lillydevice.insulin;

import java.util.Comparator;

/**
 * Orders insulin candidates nearest first.
 */
abstract class CandidateOrder {
    static final Comparator<Candidate> byDistance = Comparator.comparingDouble(Candidate::distance);
}
