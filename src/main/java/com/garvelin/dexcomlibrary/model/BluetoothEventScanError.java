/*
 * Wraps one scan error message, written by Gson under the key error.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

public class BluetoothEventScanError
{
    @SerializedName( "error" )
    private String m_error;


    public BluetoothEventScanError( String error )
    {
        m_error = error;
    }


}
