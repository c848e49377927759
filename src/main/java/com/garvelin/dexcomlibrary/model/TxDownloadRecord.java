package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Contains a raw message downloaded from a transmitter.
 * Each record only contains a single message
 *
 */
@DatabaseTable(createVersion=10)
public class TxDownloadRecord
{
	/**
	 * This constant names the transmitter id column, so other code can refer to it without
	 * repeating the literal.
	 */
	public static final String TRANSMITTER_ID_COL = "transmitter_id";

	/**
	 * No constructor assigns this, so a newly built record has a null id.
	 */
	@DatabasePrimaryKey
	@DatabaseColumn("record_id")
	private Long m_recordID;

	@DatabaseColumn("Type")
	private String m_recordType;

	@DatabaseColumn("TxStartTicks")
	private TransmitterTime m_startTimeTicks;

	@DatabaseColumn("TxEndTicks")
	private TransmitterTime m_EndTimeTicks;

	@DatabaseColumn(TRANSMITTER_ID_COL)
	private String m_transmitterId;
	
	/**
	 * The raw message that was downloaded. The format is specific to
	 * the record type being downloaded
	 */
	@DatabaseColumn("Data")
	private String m_message;

	@DatabaseColumn("recorded_time_stamp")
	private SystemTime m_recordedTimeStamp;
	
	@SuppressWarnings("unused")
	private TxDownloadRecord()
	{
		// used by database handling code
		super();
	}

	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	/**
	 * Two String arguments sit next to each other, record type first and transmitter id second, so
	 * swapping them would still compile. The start and end ticks come after both.
	 */
	public TxDownloadRecord(
			String recordType,
			String transmitterId,
			TransmitterTime startTimeTicks,
			TransmitterTime endTimeStamp,
			String message)
	{
		super();

		m_recordType = recordType;
		m_startTimeTicks = startTimeTicks;
		m_EndTimeTicks = endTimeStamp;
		m_transmitterId = transmitterId;
		m_message = message;
		// This is stamped with the current time when the record is created. It is independent of
		// the transmitter start and end ticks.
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
	}

	public TransmitterTime getEndTimeTicks() {
		return m_EndTimeTicks;
	}

	/**
	 * The raw message that was downloaded. The format is specific to
	 * the record type being downloaded
	 */

	public String getMessage() {
		return m_message;
	}

	/**
	 * A string providing the type of the record.
	 */
	public String getRecordType() {
		return m_recordType;
	}

	/**
	 * The time the download was recorded. Note there is no corresponding
	 * time set exposed
	 *
	 */
	public SystemTime getRecordedTimeStamp() {
		return m_recordedTimeStamp;
	}

	public TransmitterTime getStartTimeTicks() {
		return m_startTimeTicks;
	}

	/**
	 * The transmitter from which the message was downloaded
	 *
	 */
	public String getTransmitterId() {
		return m_transmitterId;
	}
}
