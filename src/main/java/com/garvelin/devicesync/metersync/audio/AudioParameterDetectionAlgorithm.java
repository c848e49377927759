/*
 * Estimates slope thresholds for an audio signal from samples fed through processBuffer, and its
 * state carries over between calls, so one stream can span many buffers. Each sample is
 * differenced with the one before it, and the largest rise and the largest fall are kept. Any run
 * of three consecutive slopes whose middle one reverses direction counts as a ring, and the
 * strongest middle slope is kept for each sign. Each derived threshold adds a fifth of the
 * steepest slope to the loudest ring, and areDetectedSlopeThresholdsValid reports whether both
 * reach the minimum magnitude.
 */
package com.garvelin.devicesync.metersync.audio;

import java.util.LinkedList;

class AudioParameterDetectionAlgorithm {

    private static final int SAMPLES_PER_SLOPE_CALCULATION = 2;
    private static final int SLOPES_PER_RING_CALCULATION = 3;
    private static final int MINIMUM_THRESHOLD_MAGNITUDE = 80;
    private static final double THRESHOLD_SAFETY_MARGIN = 0.2d;

    private LinkedList<Short> previousAudioSamples;
    private LinkedList<Integer> previousSlopes;
    private int steepestPositiveSlope;
    private int steepestNegativeSlope;
    private int loudestPositiveRing;
    private int loudestNegativeRing;

    public AudioParameterDetectionAlgorithm() {
        resetAlgorithmParameters();
    }

    private void resetAlgorithmParameters() {
        previousAudioSamples = new LinkedList<>();
        previousSlopes = new LinkedList<>();
        steepestPositiveSlope = 0;
        steepestNegativeSlope = 0;
        loudestPositiveRing = 0;
        loudestNegativeRing = 0;
    }

    /**
     * Returns false until data has been seen, because all four values start at zero; e.g. a
     * positive ring of 50 and a steepest slope of 200 give 50 + 40 = 90, which passes.
     */
    public boolean areDetectedSlopeThresholdsValid() {
        return getPositiveSlopeThreshold() >= MINIMUM_THRESHOLD_MAGNITUDE &&
                getNegativeSlopeThreshold() <= - MINIMUM_THRESHOLD_MAGNITUDE;
    }

    public void processBuffer(short[] audioBuffer) {

        //calculate the slope of each sample (2-sample-point calculation)
        for (short sample : audioBuffer) {
            previousAudioSamples.add(sample);
            int previousSampleIndex = 0;
            if (previousAudioSamples.size() >= SAMPLES_PER_SLOPE_CALCULATION) {
                // Removing the oldest sample as it is read keeps one sample of history, so each
                // slope is the plain difference between consecutive samples, carried across buffer
                // boundaries.
                int slope = sample - previousAudioSamples.remove(previousSampleIndex);

                //update steepest slope maxima if applicable
                if (slope > steepestPositiveSlope) {
                    steepestPositiveSlope = slope;
                } else if (slope < steepestNegativeSlope) {
                    steepestNegativeSlope = slope;
                }

                //calculate the loudest ring of each slope (3-slope-point calculation)
                //save the slope for rings calculation
                previousSlopes.add(slope);
                int previousSlopeIndex = 0;
                int middleSlopeIndex = previousSlopeIndex + 1;
                int lastSlopeIndex = middleSlopeIndex + 1;
                // previousSlopes never holds more than three entries, so indices 0 to 2 are the
                // three latest slopes, oldest first; dropping index 0 leaves two for the next
                // sample.
                if (previousSlopes.size() >= SLOPES_PER_RING_CALCULATION) {
                    //read the three most recent slopes and drop the oldest
                    int previousSlope = previousSlopes.get(previousSlopeIndex);
                    int middleSlope = previousSlopes.get(middleSlopeIndex);
                    int lastSlope = previousSlopes.get(lastSlopeIndex);
                    previousSlopes.remove(previousSlopeIndex);

                    //update loudest ring maxima if applicable
                    boolean isPositiveRing = previousSlope < 0 && middleSlope > 0 && lastSlope < 0;
                    boolean isNegativeRing = previousSlope > 0 && middleSlope < 0 && lastSlope > 0;
                    if (isPositiveRing) {
                        if (middleSlope > loudestPositiveRing) {
                            loudestPositiveRing = middleSlope;
                        }
                    } else if (isNegativeRing) {
                        if (middleSlope < loudestNegativeRing) {
                            loudestNegativeRing = middleSlope;
                        }
                    }
                }
            }
        }
    }

    private int getNegativeSlopeThreshold() {
        // The cast truncates toward zero, so a negative product stays negative, e.g. -50 +
        // (int)(-203 * 0.2) = -50 + -40 = -90.
        return loudestNegativeRing + (int)(steepestNegativeSlope * THRESHOLD_SAFETY_MARGIN);
    }

    private int getPositiveSlopeThreshold() {
        return loudestPositiveRing + (int)(steepestPositiveSlope * THRESHOLD_SAFETY_MARGIN);
    }

    public int getLoudestNegativeRing() {
        return loudestNegativeRing;
    }

    public int getLoudestPositiveRing() {
        return loudestPositiveRing;
    }

    public int getSteepestNegativeSlope() {
        return steepestNegativeSlope;
    }

    public int getSteepestPositiveSlope() {
        return steepestPositiveSlope;
    }
}
