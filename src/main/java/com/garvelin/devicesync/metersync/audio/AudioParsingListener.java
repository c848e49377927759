/*
 * Receives callbacks from AudioParsingAlgorithm carrying absolute sample positions for bit sample
 * points, edges and decoded bytes, along with per-sample slope, threshold, maximum and logic-level
 * values for plotting.
 */
package com.garvelin.devicesync.metersync.audio;

public interface AudioParsingListener {
    void addBitPoint(int bitPoint);
    void addInvalidBytePoint(int point);
    void addEdgePoint(int position);
    void recordReceivedByte(int position, byte data);
    void plotSlope(int position, int slope);
    void plotSlopeThresholds(int position, int positiveThreshold, int negativeThreshold);
    void plotSlopeMaximums(int position, int maxPositive, int maxNegative);
    void plotLogicLevel(int position, boolean value);
}
