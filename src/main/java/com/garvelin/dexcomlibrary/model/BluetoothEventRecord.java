/*
 * Describes one logged Bluetooth event as a database row, built through the nested Builder and
 * read back through the private no-argument constructor. Callers set whichever values apply on the
 * Builder, then build copies them into a new record; the record itself exposes only getters. The
 * Builder has no setter for the record id, so every built record starts with a null id. toString
 * renders the whole record as pretty-printed JSON for logs.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.BluetoothEventType;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Model for recording bluetooth events
 */
public class BluetoothEventRecord
{
    /**
     * These two constants repeat the column names of the system time and the event type, so
     * queries can name those columns without spelling the strings again.
     */
    public static final String SYSTEM_TIME_STAMP = "record_system_time";
    public static final String EVENT_TYPE = "bluetooth_event_type";
    /**
     * Boxed so the id can stay null, as it does in every record the Builder produces.
     */
    @DatabasePrimaryKey @DatabaseColumn( "record_id" )
    private Long m_recordID;
    @DatabaseColumn( "record_system_time" )
    private SystemTime m_recordSystemTime;
    @DatabaseColumn( "record_rtc_time" )
    private long m_recordRtcTime;
    @DatabaseColumn( "glucose_tx_time" )
    private TransmitterTime m_glucoseTime;
    @DatabaseColumn( "bluetooth_event_type" )
    private BluetoothEventType m_bluetoothEventType;
    @DatabaseColumn( "payloadString" )
    private String m_payloadString;
    @DatabaseColumn( "payloadLong" )
    private long m_payloadLong;


    @Override
		 public String toString()
    {
        // A new Gson is made on each call; Gson leaves out null fields by default, so an unset
        // payload string or time is simply absent from the output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson( this );
    }


    public BluetoothEventType getBluetoothEventType()
    {
        return m_bluetoothEventType;
    }


    private BluetoothEventRecord()
    {
        // For deserialization
    }


    public String getPayloadString()
    {
        return m_payloadString;
    }


    private BluetoothEventRecord(
        final SystemTime recordSystemTime,
        final long recordRtcTime,
        final TransmitterTime glucoseTime,
        final BluetoothEventType bluetoothEventType,
        final String payloadString,
        final long payloadLong )
    {
        m_recordSystemTime = recordSystemTime;
        m_recordRtcTime = recordRtcTime;
        m_glucoseTime = glucoseTime;
        m_bluetoothEventType = bluetoothEventType;
        m_payloadString = payloadString;
        m_payloadLong = payloadLong;
    }


    public SystemTime getRecordSystemTime()
    {
        return m_recordSystemTime;
    }


    /**
     * Fields left unset keep Java defaults: null for the times, event type and payload string, and
     * zero for the RTC time and payload long. The builder can be reused, and each build takes the
     * values current at that moment.
     */
    public static class Builder
    {
        private SystemTime m_recordSystemTime;
        private long m_recordRtcTime;
        private TransmitterTime m_glucoseTime;
        private BluetoothEventType m_bluetoothEventType;
        private String m_payloadString;
        private long m_payloadLong;


        public Builder setRecordSystemTime( SystemTime recordSystemTime )
        {
            m_recordSystemTime = recordSystemTime;
            return this;
        }


        public Builder setRecordRtcTime( long recordRtcTime )
            {
                m_recordRtcTime = recordRtcTime;
                return this;
            }


        public Builder setGlucoseTime( TransmitterTime glucoseTime )
        {
            m_glucoseTime = glucoseTime;
            return this;
        }


        public Builder setBluetoothEventType( BluetoothEventType bluetoothEventType )
        {
            m_bluetoothEventType = bluetoothEventType;
            return this;
        }


        public Builder setPayloadString( String payloadString )
        {
            m_payloadString = payloadString;
            return this;
        }


        public Builder setPayloadLong( long payloadLong )
        {
            m_payloadLong = payloadLong;
            return this;
        }


        public BluetoothEventRecord build()
        {
            return new BluetoothEventRecord( m_recordSystemTime, m_recordRtcTime, m_glucoseTime,
                                             m_bluetoothEventType, m_payloadString, m_payloadLong );
        }
    }
}
