/*
 * Callbacks through which ParameterDetection reports its start, its progress and the final success
 * or failure.
 */
package com.garvelin.devicesync.metersync.audio;

interface ParameterDetectionListener {
	void detectionSuccess(int successVolume, int successPackets);
	
	void onDetectionFailure(boolean partialDataReceived);

	void progressUpdate(int currentStep, int totalSteps);
	
	void onDetectionStart();
}
