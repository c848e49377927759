/*
 * Immutable holder for one Medtronic sync: serial number, transferred file bytes, and the last
 * history and glucose history page numbers.
 */
package com.garvelin.devicesync.metersync.medtronic;

import com.garvelin.devicesync.metersync.DeviceSyncParameters;

public class MedtronicSyncParameters extends DeviceSyncParameters {

	public final String serialNumber;
	public final long lastHistoryPageNumber;
	public final long lastGlucoseHistoryPageNumber;
	/**
	 * Stores the caller's array reference as given.
	 */
	public final byte[] transferredFile;

	public MedtronicSyncParameters(String serialNumber, byte[] transferredFile, long lastHistoryPageNumber, long lastGlucoseHistoryPageNumber) {
		this.serialNumber = serialNumber;
		this.transferredFile = transferredFile;
		this.lastHistoryPageNumber = lastHistoryPageNumber;
		this.lastGlucoseHistoryPageNumber = lastGlucoseHistoryPageNumber;
	}
}
