/*
 * Parses a 12-byte control point reply that holds, in this order, a response code, a status byte,
 * three unsigned 16-bit readings for static voltage, dynamic voltage and resistance, a one-byte
 * run time, a signed temperature byte and a 16-bit CRC.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;

/**
 * Battery status reported by the transmitter.
 * Status values contain measured battery voltages, resistance, run time, and battery temperature.
 */
public class TxBatteryStatusResponse {
    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private int m_staticVoltage;
    private int m_dynamicVoltage;
    private int m_batteryResistance;
    private int m_runTime;
    private byte m_temperature;
    private final int m_crc;


    public TxBatteryStatusResponse(byte[] bytes) {
        // The reads below take 1+1+2+2+2+1+1+2 = 12 bytes, the length passed here.
        ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(bytes, 12);
        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();
        m_staticVoltage = ByteBufferUtil.getUInt16(buffer);
        m_dynamicVoltage = ByteBufferUtil.getUInt16(buffer);
        m_batteryResistance = ByteBufferUtil.getUInt16(buffer);
        m_runTime = ByteBufferUtil.getUInt8(buffer);
        // The byte is read as signed, so getTemperature widens 0xF6 to -10 instead of 246.
        m_temperature = buffer.get();
        m_crc = ByteBufferUtil.getUInt16(buffer);
        CgmControlPointUtil.checkNoRemainingBuffer(buffer);
    }

    public int getBatteryResistance() {
        return m_batteryResistance;
    }

    public int getDynamicVoltage() {
        return m_dynamicVoltage;
    }

    public int getRunTime() {
        return m_runTime;
    }

    public int getStaticVoltage() {
        return m_staticVoltage;
    }

    public int getTemperature() {
        return m_temperature;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }
}
