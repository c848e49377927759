/*
 * Works out which span of transmitter time, if any, should be requested as backfill, given the
 * stored glucose records with the newest record last. GapIterator walks the records once, in
 * order. It skips display-only records and records from any transmitter other than the newest
 * record's, and it reports each gap found from a sequence-number jump or a time step longer than
 * six minutes. getBackfillRange merges every reported gap into one span from the first gap's start
 * to the last gap's end. It then raises the start to a floor built from the caller's minimum start
 * time or the session start, the max-backfill window, and the newest record seen from another
 * transmitter.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

import java.util.Iterator;
import java.util.List;

final class BackfillAlgorithm {
    private BackfillAlgorithm() {
    }

    /**
     * Returns null when no gap is found, or when the floor passes the end of the merged span.
     * Otherwise it returns one range in the newest record's transmitter seconds. The list must be
     * non-empty, and its last element is treated as the newest record.
     */
    public static TxTimeRange getBackfillRange(List<Glucose> glucoseList, long maxBackfillSeconds, TransmitterTime minStartTime) {
        // The newest record is read at index size-1 here and in every helper, so an empty list is
        // rejected up front.
        if (glucoseList.isEmpty())
            throw new IllegalArgumentException("Record list is empty.");
        // Gaps that end before this window start are still found, but the floor applied below
        // clips them.
        long startTime = getBackfillStartTime(maxBackfillSeconds, glucoseList.get(glucoseList.size() - 1));
        long endTime = -1;
        long startTimeRange = -1;
        final GapIterator iterator = new GapIterator(glucoseList, startTime);
        // Consecutive gaps are merged, not returned one by one. For example, gaps 6400–7000 and
        // 8000–8600 give startTimeRange 6400 and endTime 8600, which covers the valid data in
        // between as well.
        while (iterator.isGap()) {
            if (startTimeRange == -1)
                startTimeRange = iterator.getGapStart();
            endTime = iterator.getGapEnd();
            iterator.next();
        }
        if (startTimeRange != -1 && endTime != -1) {
            // The floor is at least startTime, so it also clips any gap start that fell before the
            // max-backfill window.
            long reversedStartTimeRange = getMinRequestStart(glucoseList, minStartTime, startTime);
            if (reversedStartTimeRange > startTimeRange)
                startTimeRange = reversedStartTimeRange;
            // If the floor lies past the end of the last gap, nothing is left to request. Both
            // bounds are reset so that null is returned.
            if (reversedStartTimeRange > endTime) {
                startTimeRange = -1;
                endTime = -1;
            }
        }
        if (startTimeRange != -1 && endTime != -1)
            return new TxTimeRange(startTimeRange, endTime);
        return null;
    }

    /**
     * Example: newest at 10000 s with a 3600 s limit gives 6400. Newest at 3000 s gives 0, so the
     * start never goes negative.
     */
    private static long getBackfillStartTime(long maxBackfillSeconds, Glucose lastGlucose) {
        long latestGlucoseTime = lastGlucose.getTransmitterTimeStamp().getTimeInSeconds();
        long startTime = 0;
        if (latestGlucoseTime > maxBackfillSeconds)
            startTime = latestGlucoseTime - maxBackfillSeconds;
        return startTime;
    }

    /**
     * Takes the later of the minimum start time and the window start, then lets the
     * other-transmitter check raise it further. An Unknown minimum falls back to the newest
     * record's session start time.
     */
    private static long getMinRequestStart(List<Glucose> glucoseList, TransmitterTime backFillMinStartTime, long startTime) {
        long minRequestStart;
        if (backFillMinStartTime.equals(TransmitterTime.Unknown)) {
            backFillMinStartTime = glucoseList.get(glucoseList.size() - 1).getSessionStartTime();
        }
        minRequestStart = backFillMinStartTime.getTimeInSeconds() > startTime ? backFillMinStartTime.getTimeInSeconds() : startTime;
        minRequestStart = getMinStartTimeBasedOnOtherTransmitter(glucoseList, minRequestStart);
        return minRequestStart;
    }

    /**
     * If any record comes from a transmitter other than the newest record's, the request must
     * start after that record's moment. Its system time is mapped onto the newest transmitter's
     * clock so the two can be compared.
     */
    private static long getMinStartTimeBasedOnOtherTransmitter(List<Glucose> glucoseList, long minRequestStart) {
        final Glucose lastGlucoseStored = glucoseList.get(glucoseList.size() - 1);
        Glucose lastGlucoseStoredFromOtherTransmitter = null;
        // The loop never breaks, so the last matching record in list order wins.
        for (final Glucose glucoseStored : glucoseList) {
            if (!lastGlucoseStored.getTransmitterID().equals(glucoseStored.getTransmitterID()))
                lastGlucoseStoredFromOtherTransmitter = glucoseStored;
        }
        if (lastGlucoseStoredFromOtherTransmitter != null) {
            // The newest record's system/transmitter timestamp pair serves as the sync point for
            // converting the other record's system time.
            final TransmitterTime systemToWrongTxTransmitterTime = TransmitterSyncTime.convertTransmitterTime(new TransmitterSyncTime(lastGlucoseStored.getSystemTimeStamp(), lastGlucoseStored.getTransmitterTimeStamp()), lastGlucoseStoredFromOtherTransmitter.getSystemTimeStamp());
            // Adding one second makes the request start strictly after the other transmitter's
            // record.
            final long systemToWrongTxMinTimeInSeconds = systemToWrongTxTransmitterTime.getTimeInSeconds() + 1;
            if (systemToWrongTxMinTimeInSeconds > minRequestStart)
                minRequestStart = systemToWrongTxMinTimeInSeconds;
        }
        return minRequestStart;
    }

    /**
     * Lazily finds gaps one at a time. The constructor and each next() call resume the same list
     * iterator, so records are consumed only once. m_previous and m_previousSequence carry over
     * between searches.
     */
    private static class GapIterator {
        private static final long INVALID_TIME = -1;

        private final Glucose m_latest;
        private final long MINIMUM_START_TIME;
        private final Iterator<Glucose> m_iterator;
        private Glucose m_previous = null;
        /**
         * Last accepted record with a non-zero sequence number. It is cleared by a zero-sequence
         * record whose zero is not expected, which switches gap detection to time steps.
         */
        private Glucose m_previousSequence = null;

        private long m_gapStart;
        private long m_gapEnd;

        public GapIterator(List<Glucose> recordList, long minStartTime) {
            MINIMUM_START_TIME = minStartTime;
            m_latest = recordList.get(recordList.size() - 1);
            m_iterator = recordList.iterator();
            // Seeks the first gap immediately, so isGap() is valid before any call to next().
            seekGap();
        }

        /**
         * A zero sequence number is normal when the algorithm is stopped, in sensor warmup, or
         * when the BG value was generated on the transmitter.
         */
        private static boolean isZeroSequenceNumberExpected(Glucose glucose) {
            final AlgorithmState algoState = glucose.getAlgorithmState();
            return AlgorithmState.isStopped(algoState) ||
                    algoState == AlgorithmState.SensorWarmup ||
                    glucose.isBgGeneratedOnTx();
        }

        private void seekGap() {
            long gapStart = INVALID_TIME;
            long gapEnd = INVALID_TIME;
            while (m_iterator.hasNext()) {
                final Glucose current = m_iterator.next();
                // Display-only and foreign-transmitter records are skipped without touching
                // m_previous, so they never open a gap or serve as a gap's base.
                if (current.isDisplayOnly())
                    continue;
                if (!current.getTransmitterID().equals(m_latest.getTransmitterID())) {
                    continue;
                }
                // Because of this, a record with sequence 1 never reports a gap, even after a long
                // time step or a jump from a high sequence number.
                if (current.getSequenceNumber() == 1) {
                    //  Sequence number 1 only updates the previous glucose.
                    setPreviousGlucose(current);
                    continue;
                }
                long currentTimeInSeconds = current.getTransmitterTimeStamp().getTimeInSeconds();
                // With no prior record, the window start acts as the base. A first record more
                // than six minutes after it is reported as a gap from the window start.
                long previousTimeInSeconds = m_previous != null ? m_previous.getTransmitterTimeStamp().getTimeInSeconds() : MINIMUM_START_TIME;
                if (current == m_latest && current.getSequenceNumber() == 0) {
                    //  If latest is zero check if previous sequence exists.
                    if (!AlgorithmState.isStopped(current.getAlgorithmState()) &&
                            isZeroSequenceNumberExpected(current)) {
                        // Stopped states are excluded above, so this branch runs only for warmup
                        // or transmitter-generated BG. It ends the search either way, with a gap
                        // or without one.
                        if (m_previousSequence != null) {
                            gapStart = m_previousSequence.getTransmitterTimeStamp().getTimeInSeconds();
                            gapEnd = current.getTransmitterTimeStamp().getTimeInSeconds();
                        } else if (currentTimeInSeconds - previousTimeInSeconds > 6 * 60) {
                            gapStart = previousTimeInSeconds;
                            gapEnd = currentTimeInSeconds;
                        }
                        setPreviousGlucose(current);
                        break;
                    }
                }
                //  If previous sequence exists and current has sequence check gap.
                if (current.getSequenceNumber() != 0 && m_previousSequence != null) {
                    // Example: previous sequence 6 and current sequence 9 give a difference of 3,
                    // so the gap runs from record 6's time to record 9's time. A drop in sequence
                    // number, such as 9 to 4, reports nothing.
                    if (current.getSequenceNumber() - m_previousSequence.getSequenceNumber() > 1) {
                        gapStart = m_previousSequence.getTransmitterTimeStamp().getTimeInSeconds();
                        gapEnd = current.getTransmitterTimeStamp().getTimeInSeconds();
                        setPreviousGlucose(current);
                        break;
                    }
                } else {   //  If previous sequence does not exists or current glucose does not have a sequence check gap.
                    //  Allow for GAP only if it is greater than 6 minutes
                    if (currentTimeInSeconds > previousTimeInSeconds &&
                            currentTimeInSeconds - previousTimeInSeconds > 6 * 60) {
                        // Example: previous at 1000 s and current at 1400 s is a 400 s step, which
                        // is over 360, so the gap is 1000–1400. A 300 s step or a backwards time
                        // reports nothing.
                        gapStart = previousTimeInSeconds;
                        gapEnd = currentTimeInSeconds;
                        setPreviousGlucose(current);
                        break;
                    }
                }
                // Even a record that reports a gap becomes the base before break, so the next
                // search measures from the end of this gap.
                setPreviousGlucose(current);
            }
            // Both bounds start at INVALID_TIME on each call, so running out of records without a
            // gap ends the caller's isGap() loop.
            m_gapStart = gapStart;
            m_gapEnd = gapEnd;
        }

        /**
         * Zero-sequence records where zero is expected keep the last sequenced record. That lets a
         * jump be measured across warmup or transmitter-BG records.
         */
        private void setPreviousGlucose(Glucose current) {
            if (current.getSequenceNumber() != 0) {
                m_previousSequence = current;
            } else if (!isZeroSequenceNumberExpected(current)) {
                m_previousSequence = null;
            }
            m_previous = current;
        }


        /**
         * Resumes from the current iterator position, not from the start of the list.
         */
        public void next() {
            seekGap();
        }

        public long getGapEnd() {
            return m_gapEnd;
        }

        public long getGapStart() {
            return m_gapStart;
        }

        /**
         * @return true If there is a gap.
         */
        public boolean isGap() {
            // seekGap sets both bounds together, so checking both is a guard against half-set
            // values.
            return m_gapStart != INVALID_TIME && m_gapEnd != INVALID_TIME;
        }
    }
}
