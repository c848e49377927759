package com.garvelin.devicesync.metersync.audio;

/**
 * Mutable slope-tracking state for the audio signal path; every field starts at zero or false, and
 * all are public.
 */
class SignalCharacteristics {
    public int maxPositiveSlope = 0;
    public int maxNegativeSlope = 0;
    public int positiveSlopeThreshold = 0;
    public int negativeSlopeThreshold = 0;
    public int decayCount = 0;
    public boolean majorSlopeChangeSeen = false;
    public boolean slopeInProgress = false;      // true if slope change in progress
    public boolean positiveSlopeInProgress = false; // true if positive slope change (vs negative)
    public boolean logicalPositiveEdge = false;   // true if next logical change should be positive
    public int slopeStart = 0;                // slope portion start time
    public int slopeEnd = 0;                  // slope portion end time
}
