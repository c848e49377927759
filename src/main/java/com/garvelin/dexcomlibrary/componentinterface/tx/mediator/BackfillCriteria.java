/*
 * Bundles the glucose records already stored for a backfill window with a minimum transmitter
 * start time and the window length in seconds. The create method builds it through the data access
 * layer. It takes the records between now minus maxBackfillSeconds and now, puts the stored record
 * found just before that window at the front, and passes lastDataTime through unchanged as the
 * minimum start time.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

import java.util.List;

public class BackfillCriteria
{
	public BackfillCriteria(List<Glucose> records, TransmitterTime minStartTime, long maxBackfillSeconds) 
	{
        m_records = records;
		m_minStartTime = minStartTime;
		m_maxBackfillSeconds = maxBackfillSeconds;
	}
	
	public static BackfillCriteria create(CgmDataAccessLayer dal, TransmitterId txId, TransmitterTime lastDataTime, long maxBackfillSeconds)
	{
        SystemTime time = SystemTime.getCurrentSystemTime();

        // Example: with maxBackfillSeconds 3600 the window runs from one hour before now up to
        // now, and the earlier-record lookup starts at 3601 seconds before now.
        SystemTime maxBackfillSystemTime = time.subtractSeconds(maxBackfillSeconds);

        // Get the records from the max backfill time up to now
        List<Glucose> minuteRecords = dal.getGlucoseRecords(maxBackfillSystemTime, time);

        // Add the record before the range to the beginning of the list
        List<Glucose> recordsBefore = dal.getGlucoseRecordsWithSequenceNumber(maxBackfillSystemTime.subtractSeconds(1L), SystemTime.Min, txId, 1);

        // Inserting at index 0 keeps the earlier record ahead of the window's records. The list
        // returned by the data access layer is changed in place, and an empty earlier-record
        // result adds nothing.
        minuteRecords.addAll(0, recordsBefore);

        return new BackfillCriteria( minuteRecords, lastDataTime, maxBackfillSeconds );

	}
	
	public long getMaxBackfillSeconds()
	{
		return m_maxBackfillSeconds;
	}
	

	public TransmitterTime getMinStartTime()
	{
		return m_minStartTime;
	}
	
    public List<Glucose> getRecords() { return m_records; }

    private final List<Glucose> m_records;
	private final TransmitterTime m_minStartTime;
	private final long m_maxBackfillSeconds;
}
