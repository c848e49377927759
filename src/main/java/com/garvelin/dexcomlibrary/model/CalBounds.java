/*
 * Holds one set of calibration bounds as a database row: linearity limits, two wedge error bounds,
 * a BG weight, the last BG and when that BG was taken. The public constructor stamps the current
 * system time and splits an optional TransmitterSyncTime into a system time and a transmitter
 * time, which getLastCalibrationTime joins back together. equals and hashCode look only at the
 * bound values and the last calibration times, so two rows recorded at different moments or with
 * different record ids still compare equal.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

/**
 * Model for calibration bounds
 */
public class CalBounds
{
    @DatabasePrimaryKey @DatabaseColumn( "record_id" )
    private Integer m_recordID;
    @DatabaseColumn( "linearity_bound_high")
    private int m_linearityBoundHigh;
    @DatabaseColumn( "linearity_bound_low")
    private int m_linearityBoundLow;
    @DatabaseColumn( "wedge_bound_error1")
    private int m_wedgeBoundError1;
    @DatabaseColumn( "wedge_bound_error0")
    private int m_wedgeBoundError0;
    @DatabaseColumn( "bg_weight")
    private int m_bgWeight;
    @DatabaseColumn( "last_bag")
    private int m_lastBg;
    @DatabaseColumn( "last_bg_system_time" )
    private SystemTime m_lastBgSystemTime;
    @DatabaseColumn( "last_bg_transmitter_time" )
    private TransmitterTime m_lastTransmitterTime;
    @DatabaseColumn( "system_time_stamp" )
    private SystemTime m_recordedTimeStamp;


    private CalBounds()
    {
        // For deserialization
    }


    /**
     * Argument order is wedge error 1, wedge error 0, linearity low, linearity high, so this
     * yields error1 20, error0 600, linearity low 20, linearity high 600, BG weight 0, last BG 0
     * and no last calibration time.
     */
    public static CalBounds getDefault()
    {
        return new CalBounds( 20, 600, 20, 600, (short)0, 0, null );
    }


    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        final CalBounds calBounds = (CalBounds) o;

        if ( m_bgWeight != calBounds.m_bgWeight ) return false;
        if ( m_lastBg != calBounds.m_lastBg ) return false;
        if ( m_linearityBoundLow != calBounds.m_linearityBoundLow ) return false;
        if ( m_linearityBoundHigh != calBounds.m_linearityBoundHigh ) return false;
        if ( m_wedgeBoundError0 != calBounds.m_wedgeBoundError0 ) return false;
        if ( m_wedgeBoundError1 != calBounds.m_wedgeBoundError1 ) return false;
        if ( m_lastBgSystemTime != null ?
                !m_lastBgSystemTime.equals( calBounds.m_lastBgSystemTime ) :
                calBounds.m_lastBgSystemTime != null ) return false;
        // Reached only when every other compared field matched; two null transmitter times count
        // as equal.
        return m_lastTransmitterTime != null ?
                m_lastTransmitterTime.equals( calBounds.m_lastTransmitterTime ) :
                calBounds.m_lastTransmitterTime == null;

    }


    public TransmitterSyncTime getLastCalibrationTime()
    {
        // Keys on the system time alone: when it is null the result is null, otherwise both stored
        // times are wrapped in a new TransmitterSyncTime.
        return m_lastBgSystemTime == null ?
               null :
               new TransmitterSyncTime( m_lastBgSystemTime, m_lastTransmitterTime );
    }


    @Override
    public int hashCode()
    {
        // Mixes the same eight fields that equals checks, multiplying by 31 at each step, so equal
        // bounds give equal hashes.
        int result = m_bgWeight;
        result = 31 * result + m_lastBg;
        result = 31 * result + ( m_lastBgSystemTime != null ? m_lastBgSystemTime.hashCode() : 0 );
        result = 31 * result + ( m_lastTransmitterTime != null ? m_lastTransmitterTime.hashCode() : 0 );
        result = 31 * result + m_linearityBoundLow;
        result = 31 * result + m_linearityBoundHigh;
        result = 31 * result + m_wedgeBoundError0;
        result = 31 * result + m_wedgeBoundError1;

        return result;
    }


    @Override
		 public String toString()
    {
        return "\nCAL_BOUNDS:\n" +
               "{\n"+
               "m_recordedTimeStamp=" + m_recordedTimeStamp+
               "\nm_recordID=" + m_recordID+
               "\nm_bgWeight=" + m_bgWeight+
               "\nm_lastBg=" + m_lastBg+
               "\nm_lastBgSystemTime=" + m_lastBgSystemTime+
               "\nm_lastTransmitterTime=" + m_lastTransmitterTime+
               "\nm_linearityBoundLow=" + m_linearityBoundLow+
               "\nm_linearityBoundHigh=" + m_linearityBoundHigh+
               "\nm_wedgeBoundError0=" + m_wedgeBoundError0 +
               "\nm_wedgeBoundError1=" + m_wedgeBoundError1+
               "}";
    }


    /**
     * The parameter order (error1, error0, low, high) differs from the field order, so arguments
     * swapped at a call site would mix up the bounds without any error.
     */
    public CalBounds( int wedgeBoundError1, int wedgeBoundError0, int linearityBoundLow, int linearityBoundHigh, short bgWeight,
                      int lastBg,  TransmitterSyncTime lastCalibrationTime )
    {
        m_linearityBoundHigh = linearityBoundHigh;
        m_linearityBoundLow = linearityBoundLow;
        m_wedgeBoundError1 = wedgeBoundError1;
        m_wedgeBoundError0 = wedgeBoundError0;
        m_bgWeight = (int)bgWeight;
        m_lastBg = lastBg;
        // A transmitter time equal to TransmitterTime.Zero is treated the same as no calibration
        // time, clearing both stored times so getLastCalibrationTime returns null.
        if ( lastCalibrationTime == null || lastCalibrationTime.getTransmitterTime().equals( TransmitterTime.Zero ) )
        {
            m_lastBgSystemTime = null;
            m_lastTransmitterTime = null;
        }
        else
        {
            m_lastBgSystemTime = lastCalibrationTime.getSystemTime();
            m_lastTransmitterTime = lastCalibrationTime.getTransmitterTime();
        }
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
    }


    /**
     * The weight arrives as a short and is widened to int for storage; narrowing it back here
     * returns the value that was passed in.
     */
    public short getBgWeight()
    {
        return (short)m_bgWeight;
    }


		public int getError0Bound()
		{
				return m_wedgeBoundError0;
		}


		public int getError1Bound()
		{
				return m_wedgeBoundError1;
		}


		public int getLastBg()
		{
				return m_lastBg;
		}


		public int getLinearityCheckHigh()
		{
				return m_linearityBoundHigh;
		}


		public int getLinearityCheckLow()
		{
				return m_linearityBoundLow;
		}

}
