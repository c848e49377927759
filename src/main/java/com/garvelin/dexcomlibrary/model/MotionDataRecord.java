/*
 * Holds one activity summary from a transmitter: the step count, an error code, no, low and high
 * activity values, a start time, an ending transmitter time and an end reference time. The
 * constructor wraps the transmitter ID string in a TransmitterId, fixes the interval length at
 * half an hour and stamps the recorded time with the current time. The fields are only read after
 * construction, and toString dumps them as pretty-printed JSON.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.google.gson.GsonBuilder;

@DatabaseTable(createVersion = 10)
public class MotionDataRecord
{
    /**
     * Public so that other code can refer to this column by the same name the annotation uses.
     */
    public static final String TRANSMITTER_ID_COL = "TransmitterId";
    
    /**
     * Boxed Long; the public constructor leaves it null.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    private Long m_recordID;
    
    @DatabaseColumn("Type")
    private String m_recordType;
    
    @DatabaseColumn(TRANSMITTER_ID_COL)
    private TransmitterId m_transmitterID;
    
    @DatabaseColumn("MotionTime")
    private long m_motionTime;
    
    @DatabaseColumn("StepCount")
    private int m_stepCount;
    
    @DatabaseColumn("ErrorCode")
    private int m_errorCode;
    
    @DatabaseColumn("NoActivity")
    private int m_noActivity;
    
    @DatabaseColumn("LowActivity")
    private int m_lowActivity;
    
    @DatabaseColumn("HighActivity")
    private int m_highActivity;
    
    @DatabaseColumn("TxEndTicks")
    private TransmitterTime m_EndTimeTicks;
    
    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;
    
    @DatabaseColumn("IntervalLength")
    private int m_intervalLength;

    @DatabaseColumn("endReferenceTime")
    private long m_endReferenceTime;

    /**
     * Returns the ID's string form; throws NullPointerException if the ID is null, as after the
     * private no-arg constructor.
     */
    public String getTransmitterId() {
        return m_transmitterID.toString();
    }
    
    @Override
    public String toString()
    {
        // Builds a new Gson without GsonFactory's TransmitterId adapter, so nested objects are
        // serialized field by field.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public MotionDataRecord(String backgroundActivityType, String transmitterId, long backgroundStartTime, int backgroundSteps,
                            int backgroundErrorCode, int backgroundNoActionValue, int backgroundLowActionValue, int backgroundHighActionValue,
                            TransmitterTime backgroundLastTxTimeStamp, long endReferenceTime)
    {
        m_recordType = backgroundActivityType;
        m_transmitterID = new TransmitterId(transmitterId);
        m_motionTime = backgroundStartTime;
        m_stepCount = backgroundSteps;
        m_errorCode = backgroundErrorCode;
        m_noActivity = backgroundNoActionValue;
        m_lowActivity = backgroundLowActionValue;
        m_highActivity = backgroundHighActionValue;
        m_EndTimeTicks = backgroundLastTxTimeStamp;
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        // 30 * 60 = 1800 seconds, the same for every record built here.
        m_intervalLength = 30 * 60; //Half an hour
        m_endReferenceTime = endReferenceTime;
    }

    public long getEndReferenceTime()
    {
        return m_endReferenceTime;
    }

    public TransmitterTime getEndTimeTicks()
    {
        return m_EndTimeTicks;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public int getHighActivity()
    {
        return m_highActivity;
    }

    public int getIntervalLength()
    {
        return m_intervalLength;
    }

    public int getLowActivity()
    {
        return m_lowActivity;
    }

    public long getMotionTime()
    {
        return m_motionTime;
    }

    public int getNoActivity()
    {
        return m_noActivity;
    }

    public String getRecordType()
    {
        return m_recordType;
    }

    public SystemTime getRecordedTimeStamp()
    {
        return m_recordedTimeStamp;
    }

    public int getStepCount()
    {
        return m_stepCount;
    }

    public TransmitterId getTransmitterID()
    {
        return m_transmitterID;
    }

    private MotionDataRecord()
    {

    }
}
