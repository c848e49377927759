package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Contains the data obtained from the manifest and encryption downloads of a transmitter.
 *
 */
@DatabaseTable(createVersion=10)
public class TxDataHeaderRecord {

	@DatabaseColumn("Timestamp")
	private SystemTime m_timeStamp;

	/**
	 * The transmitter id is the primary key, so each transmitter has at most one header row.
	 */
	@DatabasePrimaryKey
	@DatabaseColumn("TxId")
	private String m_transmitterID;

	@DatabaseColumn("ManifestData")
	private String m_manifestMessage;

	@DatabaseColumn("EncryptionData")
	private String m_encryptionMessage;

	@DatabaseColumn("recorded_time_stamp")
	private SystemTime m_recordedTimeStamp;

	@SuppressWarnings("unused")
	private TxDataHeaderRecord()
	{
		// used by database handling code
		super();
	}

	@Override
	public String toString() {
		// Gson writes every field through reflection. Fields that are null are left out of the
		// output by default.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	public TxDataHeaderRecord(
			SystemTime timeStamp,
			String transmitterID,
			String manifestMessage,
			String encryptionMessage)
	{
		super();

		m_timeStamp = timeStamp;
		m_transmitterID = transmitterID;
		m_manifestMessage = manifestMessage;
		m_encryptionMessage = encryptionMessage;
		// This is set to the current time on construction and is separate from the timeStamp
		// passed in. No setter exists, so it cannot change later.
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
	}

	/**
	 * The encryption message
	 */
	public String getEncryptionMessage()
	{
		return m_encryptionMessage;
	}

	/**
	 * The manifest message
	 */
	public String getManifestMessage()
	{
		return m_manifestMessage;
	}

	/**
	 * The time the download was recorded. Note there is no corresponding
	 * time set exposed
	 *
	 */
	public SystemTime getRecordedTimeStamp()
	{
		return m_recordedTimeStamp;
	}

	/**
	 * The timestamp supplied when the record was created
	 *
	 */
	public SystemTime getTimeStamp()
	{
		return m_timeStamp;
	}

	/**
	 * The transmitter from which the message was downloaded
	 *
	 */
	public String getTransmitterId()
	{
		return m_transmitterID;
	}


}
