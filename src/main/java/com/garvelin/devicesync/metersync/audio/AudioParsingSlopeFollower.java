package com.garvelin.devicesync.metersync.audio;

import android.util.Log;

import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.util.Logging;

import java.util.ArrayList;

/**
 * Edge detector based on slope detection
 */

public class AudioParsingSlopeFollower extends AudioParsingAlgorithm {
    /**
     * Each slope value spans this many samples, so an edge sits (3 - 1) / 2.0 = 1 sample before
     * its steepest sample.
     */
    private static final int SAMPLES_PER_SLOPE = 3;
    private static final int NOISE_THRESHOLD = 20;
    private static final int AUDIO_PARAMETER_DECAY_COUNT = 4;
    /**
     * Each decay step multiplies the threshold by NUMERATOR and shifts right by DOWNSHIFT, which
     * is 3/4 with these values.
     */
    private static final int AUDIO_PARAMETER_DECAY_NUMERATOR = 3;
    private static final int AUDIO_PARAMETER_DECAY_DOWNSHIFT = 2;
    /**
     * A decay step happens every 16 samples after the last accepted edge.
     */
    private static final int AUDIO_PARAMETER_DECAY_PERIOD = 16;

    private int nextDecayIndex;
    private boolean majorEdgeFound; //Turns true as soon as any edge is found. False when slope thresholds are reset
    private ArrayList<SlopeType> edgeSlopes; //Array of slope types (contains individual samples during a slope)


    private class SlopeType {
        public final int slope;
        public final int sampleIndex;

        public SlopeType(int sampleIndex, int slope) {
            this.sampleIndex = sampleIndex;
            this.slope = slope;
        }
    }


    public AudioParsingSlopeFollower(DeviceParameters deviceParameters,
                                     AudioParsingListener listener) {
        super(deviceParameters, listener);
    }


    @Override
    protected void decayParameters(SignalCharacteristics sc, int sampleIndex) {
        // Runs only after an edge has been found. A nextDecayIndex of 0 means no decay is
        // scheduled, and it fires only when sampleIndex equals it exactly.
        if (majorEdgeFound &&
                nextDecayIndex != 0 && sampleIndex == nextDecayIndex) { //Time to reset the slope

            // With the default count of 4, an edge at midpoint m decays at m+16, m+32, m+48 and
            // m+64, then all learned thresholds clear at m+80.
            if (sc.decayCount >= getDecayCount()) {
                sc.maxPositiveSlope = 0;
                sc.maxNegativeSlope = 0;
                sc.positiveSlopeThreshold = 0;
                sc.negativeSlopeThreshold = 0;
                sc.majorSlopeChangeSeen = false;
                sc.decayCount = 0;
                nextDecayIndex = 0;
                majorEdgeFound = false;
                setNextExpectedEdge(Edge.EdgeType.UNKNOWN);
            } else {
                // Integer shrink that rounds down, e.g. threshold 40 gives (40 * 3) >> 2 = 30.
                sc.positiveSlopeThreshold = (sc.positiveSlopeThreshold * getDecayNumerator())
                        >> getDecayDownshift();
                // Only the positive threshold is decayed; the negative one is always its mirror.
                sc.negativeSlopeThreshold = -sc.positiveSlopeThreshold;
                sc.decayCount++;
                nextDecayIndex = sampleIndex + AUDIO_PARAMETER_DECAY_PERIOD;
            }
        }
    }


    /**
     * Checks for finish of slope, and discreet edges if enough slopes have been collected.
     * @param sc SignalCharacteristic: Signal parameters
     * @param slope Slope to detect.
     * @param sampleIndex Index of the sample within the audio buffer.
     * @return True if an edge was detected, otherwise false
     */
    @Override
    protected boolean detectEdges(SignalCharacteristics sc, int slope,
                          int sampleIndex) {
        // An edge is reported only when a slope in progress ends, i.e. drops back inside the
        // threshold of its own direction.
        if (sc.slopeInProgress) {
            if (sc.positiveSlopeInProgress) {
                if (slope < sc.positiveSlopeThreshold) {
                    sc.slopeInProgress = false;
                    setNextExpectedEdge(Edge.EdgeType.FALLING);
                }
            } else {
                if (slope > sc.negativeSlopeThreshold) {
                    sc.slopeInProgress = false;
                    setNextExpectedEdge(Edge.EdgeType.RISING);
                }
            }

            // The end sample is not added, so edgeSlopes holds the samples from slope start up to
            // the one before the end.
            if (sc.slopeInProgress) {
                //keep adding to the Array, do not process edges until the whole slope is captured
                edgeSlopes.add(new SlopeType(sampleIndex, slope));
                return false;
            }

            // Meter is in high state if the current signal level is normally low and a slope
            // is in progress in the positive direction... or vice-versa.
            boolean meterInHighState = !logicHigh ^ sc.positiveSlopeInProgress;

            // We've now fully parsed the edge, use that information to adjust the baseline
            // thresholds:
            majorEdgeFound = true;

            // Find max slope
            SlopeType maxSlopeType = new SlopeType(0, 0);
            // Largest absolute slope wins, and the earliest sample wins a tie. If edgeSlopes is
            // empty, the result stays at index 0 with slope 0.
            for (int i = 0; i < edgeSlopes.size(); i++) {
                if (Math.abs(maxSlopeType.slope) < Math.abs(edgeSlopes.get(i).slope)) {
                    maxSlopeType = edgeSlopes.get(i);
                }
            }

            // Thresholds are rebased on this edge before the edge-count and spurious-edge checks,
            // so they change even when the edge is then dropped.
            mirrorThresholds(maxSlopeType.slope, sc);

            int numberOfEdgesDetected = detectedEdges.size();

            // At most 10 edges are kept per byte. Later edges are dropped, and the logged position
            // equals the midpoint when samples per slope is 3.
            if (numberOfEdgesDetected >= 10) {
                if (logger.isLoggable(Logging.Tags.ALGORITHM, Log.VERBOSE)) {
                    logger.v(Logging.Tags.ALGORITHM,
                            "Too many edges for byte. Dropping edge at " +
                                    (maxSlopeType.sampleIndex - 1));
                }
                return false;
            }

            //Save status if we expect a positive edge
            sc.logicalPositiveEdge = meterInHighState;

            // We shouldn't declare a positive edge at the beginning of an edge set if we didn't
            // get a negative edge to start with.

            if ((numberOfEdgesDetected == 0) && sc.logicalPositiveEdge) {
                if (logger.isLoggable(Logging.Tags.ALGORITHM, Log.VERBOSE)) {
                    logger.v(Logging.Tags.ALGORITHM,
                            "Skipping spurious positive edge at " + sampleIndex);
                }
                return false;
            }

            Edge detectedEdge = new Edge();
            detectedEdge.edgeType = (sc.logicalPositiveEdge ? Edge.EdgeType.RISING : Edge.EdgeType.FALLING);

            //Place the edge at the middle of the slope window ending at the steepest sample
            detectedEdge.slopeMidpoint = maxSlopeType.sampleIndex - (getSamplesPerSlope() - 1) / 2.0;

            // Floor keeps fractional midpoints on a sample, e.g. 4 samples per slope gives index -
            // 1.5, which rounds down to index - 2.
            int roundedSlopeMidpoint = (int)Math.floor(detectedEdge.slopeMidpoint);

            // If we got this far, we probably have a real edge. Something to push this out
            // to the creating class:
            sc.decayCount = 0;
            // Each accepted edge restarts the decay schedule from zero, 16 samples after its
            // midpoint.
            nextDecayIndex = roundedSlopeMidpoint + AUDIO_PARAMETER_DECAY_PERIOD;

            if (algorithmListener != null) {
                algorithmListener.addEdgePoint(roundedSlopeMidpoint);
            }
            if (logger.isLoggable(Logging.Tags.ALGORITHM, Log.VERBOSE)) {
                logger.v(Logging.Tags.ALGORITHM,
                        "Edge " + detectedEdge.edgeType + " at position " +
                                detectedEdge.slopeMidpoint);
            }

            // Edge arrays only start on first edge:
            if (numberOfEdgesDetected == 0) {
                // The first accepted edge anchors the byte window, which ends one byte's worth of
                // samples after it.
                lastSampleInByte = roundedSlopeMidpoint + getSamplesPerByte();
                if (logger.isLoggable(Logging.Tags.ALGORITHM, Log.VERBOSE)) {
                    logger.v(Logging.Tags.ALGORITHM, "lastSampleInByte is " +
                            lastSampleInByte + " determined at position " + sampleIndex);
                }
            }

            detectedEdges.add(detectedEdge);
            return true;
        }
        return false;
    }

    /**
     * Override of method in AudioParsingAlgorithm
     *
     * Detects start of positive or negative slope depending on signalCharacteristics
     *
     * @param sc Signal Characteristics
     * @param slope Current Slope
     * @param sampleIndex Sample Index
     * @return Success or failure of detecting slope start
     */
    @Override
    protected boolean detectSlopeStart(SignalCharacteristics sc, int slope, int sampleIndex) {
        // A new slope discards samples from the previous slope, so each max search sees only its
        // own slope.
        boolean slopeStarted = super.detectSlopeStart(sc, slope, sampleIndex);
        if (slopeStarted) {
            //reset and populate edge slopes
            edgeSlopes.clear();
            edgeSlopes.add(new SlopeType(sampleIndex, slope));
        }
        return slopeStarted;
    }

    /**
     * Recalculates the thresholds based on the signalCharacteristics, current slope and sample index
     * @param sc SignalCharacteristic
     * @param slope Current slope
     * @param sampleIndex Current sample index
     */
    @Override
    protected void recalculateThresholds(SignalCharacteristics sc, int slope,
                                         int sampleIndex) {

        // A slope of exactly 0 changes nothing.
        if (slope > 0) {
            // Marks a major change once a slope beats the previous positive maximum by the noise
            // threshold, e.g. max 30 and slope 50 with the default 20.
            if (!sc.majorSlopeChangeSeen && sc.maxPositiveSlope != 0 &&
                    (slope - sc.maxPositiveSlope >= getNoiseThreshold())) {
                sc.majorSlopeChangeSeen = true;
            }

            // If we haven't detected an edge yet, start a new detection path when
            // we see a slope change:
            if (!majorEdgeFound &&
                    slope > sc.maxPositiveSlope) {
                mirrorThresholds(slope, sc);
            }
        } else if (slope < 0) {
            // Mirror of the positive case, e.g. max -30 and slope -50 gives -30 - (-50) = 20,
            // which meets the default threshold.
            if (!sc.majorSlopeChangeSeen && sc.maxNegativeSlope != 0 &&
                    (sc.maxNegativeSlope - slope >= getNoiseThreshold())) {
                sc.majorSlopeChangeSeen = true;
            }

            // Until the first edge, the thresholds follow the steepest negative slope seen so far.
            if (!majorEdgeFound && slope < sc.maxNegativeSlope) {
                mirrorThresholds(slope, sc);
            }
        }
    }


    @Override
    public synchronized void resetAlgorithm(DeviceParameters deviceParameters) {
        // The parser defaults below are applied after the superclass reset, so these values win.
        super.resetAlgorithm(deviceParameters);

        majorEdgeFound = false;
        edgeSlopes = new ArrayList<>(0);
        nextDecayIndex = 0;

        //Reset parsing parameters
        setSamplesPerSlope(SAMPLES_PER_SLOPE);
        setNoiseThreshold(NOISE_THRESHOLD);
        setDecayCount(AUDIO_PARAMETER_DECAY_COUNT);
        setDecayNumerator(AUDIO_PARAMETER_DECAY_NUMERATOR);
        setDecayDownshift(AUDIO_PARAMETER_DECAY_DOWNSHIFT);
    }

}
