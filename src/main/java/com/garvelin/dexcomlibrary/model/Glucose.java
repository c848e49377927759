/*
 * Holds one glucose reading stored through column annotations, and derives display values from its
 * raw fields. Instances come from getDefault(), which fills sentinel values for a stopped session,
 * or from the public constructors and createWithTxData. Those all go through one private
 * constructor, which uses the current time when the recorded time stamp is missing and a sentinel
 * when the trend rate is NaN. The stored glucose ints carry both a value and flag bits: the
 * getters keep only the low ten bits, while isBgGeneratedOnTx reads a flag above them.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.model.enums.SpecialGlucoseValues;
import com.garvelin.dexcomlibrary.model.enums.SpecialTrendRateValues;
import com.garvelin.dexcomlibrary.model.enums.TrendArrow;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

/**
 * Object that encapsulates glucose reading data
 */
public class Glucose
{
    /**
     * Backfill flag used by every constructor path that does not take one as an argument.
     */
    private static final boolean NOT_BACKFILLED = false;
    /**
     * Sequence number given by the constructors that take none; it differs from the -1 field
     * default, which only getDefault() instances keep.
     */
    private static final long UNKNOWN_SEQUENCE_NUMBER = 0;

    public static final int MAX_MEASURABLE_EGV = 401;
    public static final int MIN_MEASURABLE_EGV = 39;
    public static final int VALUE_MASK = 0x03FF; //Mask of the lowest ten bits


    /**
     * Boxed so it can be null: only the record-ID constructor assigns it.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    private Integer m_recordID;
    
    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;

    @DatabaseColumn("algorithm_state")
    private AlgorithmState m_algorithmState;

    /**
     * Raw word in which the low ten bits hold the value and higher bits carry flags such as bit
     * 14; read it through getGlucoseValue rather than directly.
     */
    @DatabaseColumn("glucose_value")
    private int m_glucoseValue;

    @DatabaseColumn("predicted_glucose_value")
    private int m_predictedGlucoseValue;

    /**
     * Never NaN after the private constructor runs, because NaN is replaced with the NotComputable
     * sentinel.
     */
    @DatabaseColumn("trend_rate")
    private double m_trendRate;

    @DatabaseColumn("system_time_stamp")
    private SystemTime m_systemTimeStamp;

    @DatabaseColumn("transmitter_time_stamp")
    private TransmitterTime m_transmitterTimeStamp;

    @DatabaseColumn("transmitter_id")
    private TransmitterId m_transmitterID;

    @DatabaseColumn("transmitter_session_start_time")
    private TransmitterTime m_sessionSignature;

    @DatabaseColumn("is_display_only")
    private boolean m_isDisplayOnly;

    /**
     * Starts at -1, but every constructor except the private no-arg one overwrites it, so -1
     * survives only on getDefault() instances.
     */
    @DatabaseColumn("sequence_number")
    private long m_sequenceNumber = -1;

    @DatabaseColumn("was_backfilled")
    private boolean m_wasBackfilled = NOT_BACKFILLED;


    /**
     * Builds a placeholder reading for a stopped session, with sentinel glucose, predicted and
     * trend values, the minimum system time, an unknown session start, and a null transmitter time
     * stamp and ID. Its record ID stays null and its sequence number stays -1.
     */
    public static Glucose getDefault()
    {
        Glucose glucose = new Glucose();

        glucose.m_algorithmState = AlgorithmState.SessionStopped;
        glucose.m_glucoseValue = SpecialGlucoseValues.SensorNotActive.getValue();
        glucose.m_predictedGlucoseValue = SpecialGlucoseValues.PredictedEgvUnavailable.getValue();
        glucose.m_trendRate = SpecialTrendRateValues.NotComputable.getValue();
        glucose.m_transmitterTimeStamp = null;
        glucose.m_systemTimeStamp = SystemTime.Min;
        glucose.m_transmitterID = null;
        glucose.m_sessionSignature = TransmitterTime.Unknown;
        glucose.m_isDisplayOnly = false;
        glucose.m_recordedTimeStamp = SystemTime.getCurrentSystemTime();

        return glucose;
    }

    /**
     * Unboxes m_recordID, so it throws NullPointerException on instances built without a record
     * ID, such as getDefault() or the constructors that take no recordID.
     */
    public int getRecordID()
    {
        return m_recordID;
    }

    /**
     * Maps the trend rate onto arrows through bands checked in order, some closed and some
     * half-open. The sentinel is matched with a 0.00001 tolerance because it is a double.
     * Examples: -2.5 falls in (-3, -2] and gives SingleDown; -1.0 gives FortyFiveDown; 0.99 gives
     * Flat; 1.0 gives FortyFiveUp; 9.0 or -8.5 match no band and give RateOutOfRange.
     */
    public TrendArrow getTrendArrow()
    {
        if( Math.abs(m_trendRate - SpecialTrendRateValues.NotComputable.getValue()) < 0.00001 )
            return TrendArrow.NotComputable;
        else if( m_trendRate >= -8.0 && m_trendRate <= -3.0 )
            return TrendArrow.DoubleDown;
        else if( m_trendRate > -3.0 && m_trendRate <= -2.0 )
            return TrendArrow.SingleDown;
        else if( m_trendRate > -2.0 && m_trendRate <= -1.0 )
            return TrendArrow.FortyFiveDown;
        else if( m_trendRate > -1.0 && m_trendRate < 1.0 )
            return TrendArrow.Flat;
        else if( m_trendRate >= 1.0 && m_trendRate < 2.0 )
            return TrendArrow.FortyFiveUp;
        else if( m_trendRate >= 2.0 && m_trendRate < 3.0 )
            return TrendArrow.SingleUp;
        else if( m_trendRate >= 3.0 && m_trendRate <= 8.0 )
            return TrendArrow.DoubleUp;
        else
            return TrendArrow.RateOutOfRange;
    }

    @Override
    public String toString()
    {
        // Multiline dump of every field in a fixed order; it prints the raw stored glucose words,
        // not the masked values.
        String eol = "\n";

        String result = "";
        result += eol + "GLUCOSE:" + eol + "{";
        result += eol + "recordID=" + m_recordID + ", ";
        result += eol + "systemTimeStamp=" + m_systemTimeStamp + ", ";
        result += eol + "transmitterTimeStamp=" + m_transmitterTimeStamp + ", ";
        result += eol + "transmitterID=" + m_transmitterID + ", ";
        result += eol + "sessionSignature=" + m_sessionSignature + ", ";
        result += eol + "sequenceNumber=" + m_sequenceNumber + ", ";
        result += eol + "glucoseValue=" + m_glucoseValue + ", ";
        result += eol + "trendRate=" + m_trendRate + ", ";
        result += eol + "algorithmState=" + m_algorithmState + ", ";
        result += eol + "predictedGlucoseValue=" + m_predictedGlucoseValue + ", ";
        result += eol + "isDisplayOnly=" + m_isDisplayOnly + ", ";
        result += eol + "wasBackfilled=" + m_wasBackfilled + ", ";
        result += eol + "recordedTimeStamp=" + m_recordedTimeStamp;
        result += eol + "}";
        return result;
    }

    /**
     * Full constructor with a record ID, for readings that already have one; it delegates to the
     * private constructor and then sets the ID.
     */
    public Glucose(int recordID, long sequenceNumber, AlgorithmState algorithmState, int glucoseValue, int predictedGlucoseValue,
                   double trendRate, SystemTime systemTimeStamp, TransmitterTime transmitterTimeStamp, TransmitterId transmitterID,
                   TransmitterTime sessionSignature, boolean isDisplayOnly, boolean wasBackfilled, SystemTime recordedTimeStamp)
    {
        this(sequenceNumber, algorithmState, glucoseValue, predictedGlucoseValue, trendRate, systemTimeStamp, transmitterTimeStamp,
                transmitterID, sessionSignature, isDisplayOnly, wasBackfilled, recordedTimeStamp);

        m_recordID = recordID;
    }

    /**
     * Takes both time stamps from one sync pair, so syncTime must not be null. The sequence number
     * is 0, backfilled is false and the recorded time is now.
     */
    public Glucose(AlgorithmState algorithmState, int glucoseValue, int predictedGlucoseValue,
                   double trendRate, TransmitterSyncTime syncTime, TransmitterId transmitterID,
                   TransmitterTime sessionSignature, boolean isDisplayOnly)
    {
        this(UNKNOWN_SEQUENCE_NUMBER, algorithmState, glucoseValue, predictedGlucoseValue, trendRate, syncTime.getSystemTime(),
                syncTime.getTransmitterTime(), transmitterID, sessionSignature, isDisplayOnly, NOT_BACKFILLED, null);
    }

    /**
     * For readings with only a system time: the transmitter time stamp becomes
     * TransmitterTime.Unknown, with the same other defaults as the sync-time constructor.
     */
    public Glucose(AlgorithmState algorithmState, int glucoseValue, int predictedGlucoseValue,
                   double trendRate, SystemTime systemTimeStamp, TransmitterId transmitterID,
                   TransmitterTime sessionSignature, boolean isDisplayOnly)
    {
        this(UNKNOWN_SEQUENCE_NUMBER, algorithmState, glucoseValue, predictedGlucoseValue, trendRate, systemTimeStamp,
                TransmitterTime.Unknown, transmitterID, sessionSignature, isDisplayOnly, NOT_BACKFILLED, null);
    }


    public AlgorithmState getAlgorithmState()
    {
        return m_algorithmState;
    }

    public int getGlucoseValue()
    {
        // Drops the flag bits; for example, a stored 0x4000 | 250 returns 250.
        return m_glucoseValue & VALUE_MASK;
    }

    public int getPredictedGlucoseValue()
    {
        // Uses the same ten-bit mask as the glucose value, so flag bits in the predicted word are
        // ignored.
        return m_predictedGlucoseValue & VALUE_MASK;
    }

    public SystemTime getRecordedTimeStamp()
    {
        return m_recordedTimeStamp;
    }

    public long getSequenceNumber()
    {
        return m_sequenceNumber;
    }

    public TransmitterTime getSessionStartTime()
    {
        return m_sessionSignature;
    }

    public SystemTime getSystemTimeStamp()
    {
        return m_systemTimeStamp;
    }

    public TransmitterId getTransmitterID()
    {
        return m_transmitterID;
    }

    public TransmitterTime getTransmitterTimeStamp()
    {
        return m_transmitterTimeStamp;
    }

    public double getTrendRate()
    {
        return m_trendRate;
    }

    public boolean isBgGeneratedOnTx()
    {
        // Reads bit 14 of the unmasked word, apart from the ten value bits; a stored 0x4000 alone
        // gives true here and 0 from getGlucoseValue.
        return (m_glucoseValue & 0x4000) != 0;  //Bit 14
    }

    public boolean isDisplayOnly()
    {
        return m_isDisplayOnly;
    }

    public boolean wasBackfilled()
    {
        return m_wasBackfilled;
    }

    /**
     * Builds a reading from transmitter data with an explicit sequence number and backfill flag.
     * The result is never display-only, its recorded time is now, and syncTime must not be null.
     */
    public static Glucose createWithTxData(long sequenceNumber, AlgorithmState algorithmState, int glucoseValue, int predictedGlucoseValue,
                                              double trendRate, TransmitterSyncTime syncTime, TransmitterId transmitterID,
                                              TransmitterTime sessionStartTime, boolean wasBackfilled) {
        return new Glucose(sequenceNumber, algorithmState, glucoseValue, predictedGlucoseValue, trendRate, syncTime.getSystemTime(),
                syncTime.getTransmitterTime(), transmitterID, sessionStartTime, false, wasBackfilled, null);
    }

    /**
     * Leaves fields at their Java defaults except the sequence number (-1) and the backfill flag
     * (false); getDefault fills in the rest.
     */
    private Glucose()
    {

    }

    /**
     * Assigns every field except the record ID; each public constructor and createWithTxData
     * reaches it.
     */
    private Glucose(long sequenceNumber, AlgorithmState algorithmState, int glucoseValue, int predictedGlucoseValue,
                   double trendRate, SystemTime systemTimeStamp, TransmitterTime transmitterTimeStamp,
                   TransmitterId transmitterID, TransmitterTime sessionSignature, boolean isDisplayOnly,
                   boolean wasBackfilled, SystemTime recordedTimeStamp)

    {
        // Null means a new reading, so it is stamped with the time of creation.
        if(recordedTimeStamp == null)
        {
            recordedTimeStamp = SystemTime.getCurrentSystemTime();
        }
        m_recordedTimeStamp = recordedTimeStamp;
        m_sequenceNumber = sequenceNumber;
        m_algorithmState = algorithmState;
        m_glucoseValue = glucoseValue;
        m_predictedGlucoseValue = predictedGlucoseValue;

        // Turns NaN into the sentinel so getTrendArrow's tolerance check recognises it; a NaN left
        // in place would fail every band comparison and give RateOutOfRange.
        if( Double.isNaN(trendRate) )
            trendRate = SpecialTrendRateValues.NotComputable.getValue();

        m_trendRate = trendRate;
        m_systemTimeStamp = systemTimeStamp;
        m_transmitterTimeStamp = transmitterTimeStamp;
        m_transmitterID = transmitterID;
        m_sessionSignature = sessionSignature;
        m_isDisplayOnly = isDisplayOnly;
        m_wasBackfilled = wasBackfilled;
    }
}
