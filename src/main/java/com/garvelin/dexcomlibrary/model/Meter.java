/*
 * Holds one blood-glucose meter entry: its value, entry type, transmitter ID, paired system and
 * transmitter time stamps, and the time it was recorded. Both public constructors stamp the
 * recorded time with the current time; one takes a system time alone, the other a sync pair that
 * may be null. equals and hashCode use the same six fields and leave out the record ID, so a
 * stored entry and an unstored one with identical data are equal.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.MeterEntryType;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

/**
 * Object that encapsulates bg meter reading data
 */
public class Meter
{
    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    private Integer m_recordID;
    
    @DatabaseColumn("meter_value")
    private int m_meterValue;
  
    @DatabaseColumn("meter_entry_type")
    private MeterEntryType m_meterEntryType;
    
    @DatabaseColumn("transmitter_id")
    private TransmitterId m_transmitterID;
    
    @DatabaseColumn("system_time_stamp")
    private SystemTime m_systemTimeStamp;
    
    @DatabaseColumn("transmitter_time_stamp")
    private TransmitterTime m_transmitterTimeStamp;
    
    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;

    /**
     * Calls equals on this instance's time stamps and transmitter ID, so those must be non-null;
     * the entry type is compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Meter meter = (Meter) o;

        if (m_meterValue != meter.m_meterValue) {
            return false;
        }
        if (m_meterEntryType != meter.m_meterEntryType) {
            return false;
        }
        if (!m_recordedTimeStamp.equals(meter.m_recordedTimeStamp)) {
            return false;
        }
        if (!m_systemTimeStamp.equals(meter.m_systemTimeStamp)) {
            return false;
        }
        if (!m_transmitterID.equals(meter.m_transmitterID)) {
            return false;
        }
        if (!m_transmitterTimeStamp.equals(meter.m_transmitterTimeStamp)) {
            return false;
        }

        return true;
    }

    /**
     * Unboxes the record ID, so it throws NullPointerException until one is assigned; neither
     * public constructor sets it.
     */
    public int getRecordID() {
        return m_recordID;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, calling hashCode on
        // each object field, so all of them must be non-null here too.
        int result = m_meterValue;
        result = 31 * result + m_meterEntryType.hashCode();
        result = 31 * result + m_systemTimeStamp.hashCode();
        result = 31 * result + m_transmitterTimeStamp.hashCode();
        result = 31 * result + m_transmitterID.hashCode();
        result = 31 * result + m_recordedTimeStamp.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Meter{" +
                "m_meterValue=" + m_meterValue +
                ", m_meterEntryType=" + m_meterEntryType +
                ", m_systemTimeStamp=" + m_systemTimeStamp +
                ", m_transmitterTimeStamp=" + m_transmitterTimeStamp +
                ", m_transmitterID=" + m_transmitterID +
                ", m_recordedTimeStamp=" + m_recordedTimeStamp +
                '}';
    }

    /**
     * System time only, so the transmitter time stamp becomes TransmitterTime.Unknown.
     */
    public Meter(int meterValue, MeterEntryType meterEntryType, SystemTime meterTime, TransmitterId transmitterID)
    {
        m_meterValue = meterValue;
        m_meterEntryType = meterEntryType;
        m_transmitterID = transmitterID;
        m_systemTimeStamp = meterTime;
        m_transmitterTimeStamp = TransmitterTime.Unknown;
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
    }

    public Meter(int meterValue, MeterEntryType meterEntryType, TransmitterSyncTime meterTime, TransmitterId transmitterID)
    {
        m_meterValue = meterValue;
        m_meterEntryType = meterEntryType;
        // A null sync pair sets both time stamps to their Unknown values instead of failing.
        if( meterTime != null ) {
            m_systemTimeStamp = meterTime.getSystemTime();
            m_transmitterTimeStamp = meterTime.getTransmitterTime();
        }
        else
        {
            m_systemTimeStamp = SystemTime.Unknown;
            m_transmitterTimeStamp = TransmitterTime.Unknown;
        }

        m_transmitterID = transmitterID;
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
    }
    
    public MeterEntryType getMeterEntryType()
    {
        return m_meterEntryType;
    }

    /**
     * Returns the system time stamp, which holds the meter time passed to either constructor.
     */
    public SystemTime getMeterTimeStamp()
    {
        return m_systemTimeStamp;
    }

    public int getMeterValue()
    {
        return m_meterValue;
    }

    public SystemTime getRecordedTimeStamp()
    {
        return m_recordedTimeStamp;
    }

    public TransmitterId getTransmitterID()
    {
        return m_transmitterID;
    }
    
    public TransmitterTime getTransmitterTimeStamp()
    {
        return m_transmitterTimeStamp;
    }

    private Meter()
    {

    }
}
