package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;

/**
 * Refers to the image file names stored for a UserEvent.
 *
 */
@DatabaseTable(createVersion=11)
public class UserEventImage
{
	/**
	 * The owning event's record id is the primary key, so an event has at most one image row. All
	 * of its file names share that row.
	 */
	@SuppressWarnings({"unused"})
	@DatabasePrimaryKey
	@DatabaseColumn("event_record_id")
	private long m_recordId;

	@DatabaseColumn("event_time")
	private SystemTime m_eventTime;

	@DatabaseColumn("file_names")
	private String m_fileNamesJson;

	@SuppressWarnings({"unused"})
	private UserEventImage()
	{}

	/**
	 * Constructor used when populating UserEventImage object
	 */
	public UserEventImage(
			long userEventId,
			SystemTime userEventTime,
			String jsonFileNames)
	{
		super();

		m_recordId = userEventId;
		m_eventTime = userEventTime;
		m_fileNamesJson = jsonFileNames;
	}

	/**
	 * Returns the raw JSON text. Callers must parse it themselves.
	 */
	public String getFileNamesJson()
	{
		return m_fileNamesJson;
	}

}
