/*
 * Records which diagnostic data is already stored for a transmitter and the transmitter time from
 * which further diagnostic records should start. The create method reads the stored header record
 * and the latest download record for the transmitter through the data access layer. Because the
 * constructor is private, create is the only way to build an instance.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TxDataHeaderRecord;
import com.garvelin.dexcomlibrary.model.TxDownloadRecord;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

public class DiagnosticDataCriteria
{
	private DiagnosticDataCriteria(boolean isEncryptionDataPopulated, boolean isManifestPopulated, TransmitterTime minStartTime)
	{
		m_isEncryptionDataPopulated = isEncryptionDataPopulated;
		m_isManifestPopulated = isManifestPopulated;
		m_minStartTime = minStartTime;
	}
	
	public static DiagnosticDataCriteria create(CgmDataAccessLayer dal, TransmitterId txId)
	{
		TxDataHeaderRecord txHeaderRecord = dal.getTxPrivateDataHeaderRecord(txId);
		
		boolean isManifestPopulated = false;
		boolean isEncryptionDataPopulated = false;
		
		// With no header record both flags stay false. Each flag is true only when its message is
		// non-null and non-empty.
		if (txHeaderRecord != null)
		{
			isManifestPopulated = txHeaderRecord.getManifestMessage() != null && !txHeaderRecord.getManifestMessage().isEmpty();
			isEncryptionDataPopulated = txHeaderRecord.getEncryptionMessage() != null && !txHeaderRecord.getEncryptionMessage().isEmpty();
		}
		
		long minStartTimeSeconds = 0;
		
		TxDownloadRecord latestRecord = dal.getLastTxPrivateDataRecord(txId);
		
		// The start is one second past the end of the last stored record; for example, an end time
		// of 1000 seconds gives 1001. With no stored record the start stays 0.
		if (latestRecord != null)
			minStartTimeSeconds = latestRecord.getEndTimeTicks().getTimeInSeconds() + 1;
		
		TransmitterTime minStartTime = new TransmitterTime(minStartTimeSeconds);
		
		return new DiagnosticDataCriteria(isEncryptionDataPopulated,isManifestPopulated, minStartTime);
	}
	
	public TransmitterTime getMinStartTime()
	{
		return m_minStartTime;
	}
	
	public boolean isEncryptionDataPopulated()
	{
		return m_isEncryptionDataPopulated;
	}
	
	public boolean isManifestPopulated()
	{
		return m_isManifestPopulated;
	}
	
	@Override
	public String toString()
	{
		return "DiagnosticDataCriteria{" +
				"isEncryptionDataPopulated=" + m_isEncryptionDataPopulated +
				", isManifestPopulated=" + m_isManifestPopulated +
				", m_minStartTime=" + m_minStartTime +
				'}';
	}
	
	private final TransmitterTime m_minStartTime;
	private final boolean m_isEncryptionDataPopulated;
	private final boolean m_isManifestPopulated;
}
