/*
 * Holds the bytes of a transferred IBF file and its serial number in final fields, and can be
 * passed through a Parcel.
 */
package com.garvelin.devicesync.metersync.insulet;

import android.os.Parcelable;

import com.garvelin.devicesync.metersync.DeviceSyncParameters;

import net.belnozo.easyparcel.Parcelables;

public class InsuletSyncParameters extends DeviceSyncParameters {
    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<InsuletSyncParameters> CREATOR =
            Parcelables.getCreator(InsuletSyncParameters.class);

    public final byte[] transferredFile;
    public final String serialNumber;

    public InsuletSyncParameters(byte[] transferredFile, String serialNumber) {
        // The array is stored as given, with no copy.
        this.transferredFile = transferredFile;
        this.serialNumber = serialNumber;
    }
}
