/*
 * Supplies the three fixed candidate profiles used for insulin matching. Each profile pairs a
 * medication type and a colour label with a reference coefficient set and a scale coefficient set.
 * The list is built on the first getProfiles call and cached in the instance.
 */
package com.priveren.ddcs.lillydevice.insulin;

import app.insulin.MedicationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Source of available coefficient sets for insulin types.
 *
 */
public class DefaultProfileSource implements ProfileSource {
    /**
     * Null until the first getProfiles call. After that, the same list object is returned on every
     * call, so a caller that sorts it or sets measured coefficients on its candidates changes what
     * later calls on this instance see.
     */
    private List<Candidate> profiles;

    /**
     * Candidate.distance divides each measured-minus-reference difference by the matching scale
     * value, so scale values must stay non-zero.
     */
    private final Coefficients humalogReference = new Coefficients(37.43554, 26.69758, -1.59437);
    private final Coefficients humalogScale = new Coefficients(1.431878, 3.207973, .853908);

    private final Coefficients basaglarReference = new Coefficients(78.66746, -1.28179, -.51736);
    private final Coefficients basaglarScale = new Coefficients(1.685653, 1.013104, 0.576452);

    private final Coefficients lyumjevReference = new Coefficients(39.85921, -8.55547, -12.041);
    private final Coefficients lyumjevScale = new Coefficients(1.231499, 2.158155, 1.13112);


    private List<Candidate> buildProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
            profiles.add(new Candidate(MedicationType.HUMALOGU_100, "burgundy", humalogReference, humalogScale));
            profiles.add(new Candidate(MedicationType.BASAGLARU_100, "light grey", basaglarReference, basaglarScale));
            profiles.add(new Candidate(MedicationType.LYUMJEV_U100, "royal blue", lyumjevReference, lyumjevScale));
        }
        return profiles;
    }

    @Override
    public List<Candidate> getProfiles() {
        return buildProfiles();
    }


}
