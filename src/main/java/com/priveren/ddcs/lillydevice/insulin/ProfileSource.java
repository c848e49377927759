package com.priveren.ddcs.lillydevice.insulin;

import java.util.List;

/**
 * Insulin profile source definition.  This class contains a list of available
 * profiles for matching.
 *
 */
public interface ProfileSource {

    /**
     * Returns a list of insulin profiles available for scoring.
     *
     * @return A list of profiles.
     */
    List<Candidate> getProfiles();
}
