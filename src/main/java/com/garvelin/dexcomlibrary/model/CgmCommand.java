/*
 * Represents one command for the CGM, such as starting or stopping a sensor or calibrating with a
 * BG value, together with where it stands in its life cycle, stored as a database row. Commands
 * are made only through static factories, which set the command type; createCompletedCommand then
 * makes a copy carrying a new state. equals and hashCode compare by content and leave out the
 * record id.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;

public class CgmCommand
{
    /**
     * StartSensor, StopSensor and Calibrate each have a factory; None has none.
     */
    public static enum CommandType { None, StartSensor, StopSensor, Calibrate }
    public static enum CommandState { None, Pending, CanceledByUser, SentToTransmitter, CommandCancelled }

    /**
     * Starts null and is not set by any factory, so a new command carries no record id.
     */
    @DatabasePrimaryKey @DatabaseColumn( DatabaseColumn.RECORD_ID )
    private Integer m_recordID = null;
    @DatabaseColumn( "command_type" )
    private CommandType m_commandType;
    @DatabaseColumn( "system_time_stamp" )
    private SystemTime m_timestamp = null;
    @DatabaseColumn( "bg" )
    private int m_bg = 0;
    @DatabaseColumn( "command_state" )
    private CommandState m_state;
    @DatabaseColumn( "transmitter_id" )
    private TransmitterId m_transmitterId;
    @DatabaseColumn( "sensor_code" )
    private SensorCode m_sensorCode;


    private CgmCommand() {}


    /**
     * Calibrate is the only factory that takes a BG value; the start and stop commands leave it at
     * 0.
     */
    public static CgmCommand createCalibrateCommand(
        SystemTime timestamp,
        int bg,
        CgmCommand.CommandState commandState,
        TransmitterId transmitterId,
        SensorCode sensorCode )
    {
        CgmCommand result = new CgmCommand();
        result.m_commandType = CommandType.Calibrate;
        result.m_timestamp = timestamp;
        result.m_bg = bg;
        result.m_state = commandState;
        result.m_transmitterId = transmitterId;
        result.m_sensorCode = sensorCode;
        return result;
    }


    /**
     * Copies every field from the given command except the record id, which stays null, and
     * replaces the state; the source command is left unchanged.
     */
    public static CgmCommand createCompletedCommand( CgmCommand cgmCommand, CommandState commandState )
    {
        CgmCommand result = new CgmCommand();
        result.m_bg = cgmCommand.getBg();
        result.m_commandType = cgmCommand.getCommandType();
        result.m_timestamp = cgmCommand.getTimestamp();
        result.m_state = commandState;
        result.m_transmitterId = cgmCommand.getTransmitterId();
        result.m_sensorCode = cgmCommand.getSensorCode();
        return result;
    }


    public static CgmCommand createStartCommand(
        SystemTime timestamp, CgmCommand.CommandState commandState, TransmitterId transmitterId, SensorCode sensorCode )
    {
        CgmCommand result = new CgmCommand();
        result.m_commandType = CommandType.StartSensor;
        result.m_timestamp = timestamp;
        result.m_state = commandState;
        result.m_transmitterId = transmitterId;
        result.m_sensorCode = sensorCode;
        return result;
    }


    public static CgmCommand createStopCommand(
        SystemTime timestamp, CgmCommand.CommandState commandState, TransmitterId transmitterId, SensorCode sensorCode )
    {
        CgmCommand result = new CgmCommand();
        result.m_commandType = CommandType.StopSensor;
        result.m_timestamp = timestamp;
        result.m_state = commandState;
        result.m_transmitterId = transmitterId;
        result.m_sensorCode = sensorCode;
        return result;
    }


    /**
     * The timestamp, transmitter id and sensor code are dereferenced without null checks, so both
     * commands must have all three set before they are compared.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o == null )
        {
            return false;
        }
        if ( o.getClass() != this.getClass() )
        {
            return false;
        }
        CgmCommand that = (CgmCommand)o;
        if ( that.getCommandType() != getCommandType() )
        {
            return false;
        }
        // Timestamps are compared by their seconds only, so two SystemTime objects with the same
        // second match here.
        if ( that.getTimestamp().getTimeInSeconds() != getTimestamp().getTimeInSeconds() )
        {
            return false;
        }
        if ( that.getState() != getState() )
        {
            return false;
        }
        if ( that.getBg() != getBg() )
        {
            return false;
        }
        if ( !that.getTransmitterId().equals( getTransmitterId() ) )
        {
            return false;
        }
        if ( !that.getSensorCode().equals( getSensorCode() ) )
        {
            return false;
        }
        return true;
    }


    public int getBg()
    {
        return m_bg;
    }


    public CgmCommand.CommandType getCommandType()
    {
        return m_commandType;
    }


    public SensorCode getSensorCode()
    {
        return m_sensorCode;
    }


    public int getRecordID()
    {
        return m_recordID;
    }


    public CgmCommand.CommandState getState()
    {
        return m_state;
    }


    public SystemTime getTimestamp()
    {
        return m_timestamp;
    }


    public TransmitterId getTransmitterId()
    {
        return m_transmitterId;
    }


    @Override
    public int hashCode()
    {
        // The seconds value is cast to int, keeping its low 32 bits; equal commands share the same
        // seconds, so the hash stays consistent with equals.
        return (int)m_timestamp.getTimeInSeconds();
    }


    @Override
    public String toString()
    {
        return GsonFactory.get().toJson( this );
    }


}
