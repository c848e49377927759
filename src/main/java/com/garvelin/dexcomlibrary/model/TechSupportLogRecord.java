/*
 * A tech support log entry mapped to database columns, holding an activity type, a sub-type,
 * free-text data and the time the entry was created.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.TechSupportActivityType;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TechSupportLogRecord
{
	@DatabasePrimaryKey
	@DatabaseColumn("record_id")					private Integer m_recordID;
	@DatabaseColumn("activity_type")				private TechSupportActivityType m_activityType;
	@DatabaseColumn("activity_sub_type")			private String m_activitySubType;
	@DatabaseColumn("data")							private String m_data;
	@DatabaseColumn("recorded_time_stamp")			private SystemTime m_recordedTimeStamp;

	private TechSupportLogRecord()
	{
	}

	/**
	 * Throws NullPointerException when unboxing a null record id, which is its state after the
	 * public constructor.
	 */
	public int getRecordID()
	{
		return m_recordID;
	}

	@Override
	public String toString()
	{
		// Gson writes fields under their Java names, since none carries a serialized name. By
		// default it also leaves out null fields, such as a null record id.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	public TechSupportLogRecord(final TechSupportActivityType activityType, final String activitySubType, final String data)
	{
		m_activityType = activityType;
		m_activitySubType = activitySubType;
		m_data = data;
		// Stamped once, at construction, from the current system time.
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
	}

	public String getActivitySubType()
	{
		return m_activitySubType;
	}

	public TechSupportActivityType getActivityType()
	{
		return m_activityType;
	}

	public String getData()
	{
		return m_data;
	}


	public SystemTime getRecordedTimeStamp()
	{
		return m_recordedTimeStamp;
	}

}
