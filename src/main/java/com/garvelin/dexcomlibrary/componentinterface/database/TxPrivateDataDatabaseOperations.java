package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TxDownloadRecord;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

/**
 * A database exposing tx private data records
 */
public interface TxPrivateDataDatabaseOperations {
    /**
     * Create a tx private data record in the database {@link TxDownloadRecord}.
     *
     * @param record the record to store
     */
    void createTxPrivateDataRecord(TxDownloadRecord record);

    /**
     * Read a list of private tx data records from the database {@link TxDownloadRecord} between the
     * given times.
     *
     * @param startTime the beginning {@link SystemTime} for the query.
     * @param endTime the end {@link SystemTime} for the query.
     *
     * @return the matching tx private data records.
     */
    List<TxDownloadRecord> readTxPrivateDataRecords(SystemTime startTime, SystemTime endTime,
                                      TransmitterId transmitterId, TransmitterTimeType type);

    /**
     * Returns the latest record for the given transmitter only. Records from other transmitters
     * are not considered.
     */
    TxDownloadRecord readLatestTxRecordData(TransmitterId transmitterId);

    /**
     * Type for reading tx private data records either by the time recorded in the database, or
     * by the time of the egv they belong to.
     */
    enum TransmitterTimeType {
        /**
         * Selects the timestamp that the read range is compared with. Together with transmitterId,
         * results are limited to one transmitter within that range.
         */
        RecordedSystemTime,
        EgvSystemTime
    }
}
