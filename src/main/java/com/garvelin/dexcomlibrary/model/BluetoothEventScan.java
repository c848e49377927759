/*
 * Pairs a transmitter id with the device address it was found at, as an immutable value Gson
 * writes under the keys txId and address.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BluetoothEventScan
{
    @SerializedName( "txId" )
    private final TransmitterId m_transmitterId;
    @SerializedName( "address" )
    private final String m_deviceAddress;


    public BluetoothEventScan( TransmitterId transmitterId, String deviceAddress )
    {
        m_transmitterId = transmitterId;
        m_deviceAddress = deviceAddress;
    }


}
