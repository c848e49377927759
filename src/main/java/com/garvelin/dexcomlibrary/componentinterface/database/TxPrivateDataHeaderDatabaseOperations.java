package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TxDataHeaderRecord;

/**
 * A database exposing tx private data header records, one per transmitter.
 */
public interface TxPrivateDataHeaderDatabaseOperations {
    /**
     * Create tx private data header record in the database {@link TxDataHeaderRecord}.
     *
     * @param record the header record to store
     */
    void createTxPrivateDataHeaderRecord(TxDataHeaderRecord record);

    /**
     * Retrieve the header record for a particular transmitter.
     * @param transmitterId the transmitter to look up
     * @return the header record for that transmitter
     */
    TxDataHeaderRecord readTxHeaderRecordData(TransmitterId transmitterId);
}
