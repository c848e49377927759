/*
 * Holds the earliest transmitter time from which motion data should be requested. create reads the
 * latest stored motion record for a transmitter and starts one second after that record ends, or
 * at 0 when nothing is stored.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer;
import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

public class MotionDataCriteria {

    private final TransmitterTime m_minStartTime;

    public MotionDataCriteria(TransmitterTime minStartTime) {
        m_minStartTime = minStartTime;
    }

    public static MotionDataCriteria create(CgmDataAccessLayer dal, TransmitterId transmitterId) {

        MotionDataRecord latestRecord = dal.getLatestMotionDataRecord(transmitterId);
        long minStart = 0;
        if(latestRecord != null) {
            // The added second keeps the already stored record out of the next fetch. For example,
            // a latest end of 5000 seconds gives a minimum start of 5001.
            minStart = latestRecord.getEndTimeTicks().getTimeInSeconds() + 1;
        }

        return new MotionDataCriteria(new TransmitterTime(minStart));
    }

    public TransmitterTime getMinStartTime() {
        return m_minStartTime;
    }
}
