/*
 * Immutable value describing a Bluetooth bond state change for one device. Gson serializes its
 * fields under the names state, address and name, and toString prints the same three values with
 * the address and name quoted.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.BondState;
import com.google.gson.annotations.SerializedName;

public class BluetoothBondChange {

    @SerializedName("state")
    private final BondState m_state;

    @SerializedName("address")
    private final String m_deviceAddress;

    @SerializedName("name")
    private final String m_deviceName;

    public BluetoothBondChange(final BondState state,
                               final String deviceAddress,
                               final String deviceName) {
        m_state = state;
        m_deviceAddress = deviceAddress;
        m_deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "{" +
                "state=" + m_state +
                ", deviceAddress='" + m_deviceAddress + '\'' +
                ", deviceName='" + m_deviceName + '\'' +
                '}';
    }
}
