/*
 * Runs the backfill phase of a transmitter connection as a chain of BLE callbacks, recording each
 * stage as a ConnectStep in the shared ConnectData. start() checks bit 0x04 of the feature flags
 * and computes a time range. It then enables Exchange notifications, and the enable callback
 * writes a backfill stream request to the CGM control point. Exchange notifications append packets
 * to a buffer. A 0x51 control-point response then checks the stream status, ID and CRC, stores the
 * buffer, and sets the next backfill minimum start time. Completion is signalled by BackfillEnd,
 * or by BackfillSkipEnd when backfill is unsupported or there is no range.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.BackfillCriteria;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.mediator.profile.GlucoseConverter;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.DataStreamResponse;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.PredictiveEgvResponse;

import java.util.ArrayList;
import java.util.List;

final class BackfillStrategy extends ConnectStrategy {
    /**
     * Shared connection state. It is read for criteria and EGV responses, and written with steps,
     * warnings, failures and results.
     */
    private final ConnectData m_data;
    /**
     * Collects Exchange packets across callbacks. The same instance is passed to m_data once the
     * stream ends.
     */
    private final DataStreamBuffer m_stream = new DataStreamBuffer(500);
    /**
     * Set only in start(). The enable callback reads it.
     */
    private TxTimeRange m_backfillTimeRange;

    public BackfillStrategy(ConnectData data) {
        m_data = data;
    }

    /**
     * Builds the record list the algorithm sees. The stored criteria records come first, followed
     * by a glucose made from the current predictive EGV or EGV response, which becomes the newest
     * record that gaps are measured against.
     */
    private TxTimeRange getBackfillTimeRange() {
        final BackfillCriteria criteria = m_data.getBackfillCriteria();
        List<Glucose> glucoseRecords = criteria.getRecords();
        // The criteria records are copied into a new list so that appending the current glucose
        // leaves the criteria list unchanged.
        List<Glucose> records = new ArrayList<>(glucoseRecords);
        final Glucose glucose;
        if(TransmitterVersionExtendedInfoUtil.isPredictiveEgvSupported(m_data)) {
            glucose = GlucoseConverter.createWithPredictiveEgvResponse(m_data.getTransmitterId(), m_data.getTransmitterSyncTime(), m_data.getSessionSignature(), m_data.getPredictiveEgvResponse());
        } else {
            glucose = GlucoseConverter.createWithEgvResponse(m_data.getTransmitterId(), m_data.getTransmitterSyncTime(), m_data.getSessionSignature(), m_data.getEgvResponse());
        }
        // With this record appended, the list is never empty, so getBackfillRange's empty-list
        // check cannot fire from here.
        records.add(glucose);
        long backFillStart = criteria.getMinStartTime().getTimeInSeconds();
        long latestGlucoseTime = records.get(records.size() - 1).getTransmitterTimeStamp().getTimeInSeconds();
        DexLog.i("DEXCOM_LOG","BackFillStrategy backFillStart: " + backFillStart);
        DexLog.i("DEXCOM_LOG","BackFillStrategy latest glucose transmitter time: " + latestGlucoseTime);
        TxTimeRange range = BackfillAlgorithm.getBackfillRange(records, criteria.getMaxBackfillSeconds(), criteria.getMinStartTime());
        if (range != null) {
            // A range whose start is after its end is logged as a warning and treated as no range.
            if (range.getStart() > range.getEnd()) {
                m_data.addWarning("Reversed backfill range " + range.getStart() + " to " + range.getEnd());
                range = null;
            }
        }
        return range;
    }

    /**
     * Backfill runs only when transmitter info details are available and bit 0x04 of the feature
     * flags is set.
     */
    private boolean isBackfillSupported() {
        return m_data.isTransmitterInfoDetailsAvailable() &&
                (m_data.getTransmitterInfo().getFeatureFlags() & 0x04) != 0;
    }

    private void onCharacteristicChangedCgmControlPoint(BleAdapter adapter, byte[] value) {
        final byte opCode = CgmControlPoint.getResponseCode(value);
        // Any response code other than 0x51 is only warned about. The step stays unchanged, so the
        // strategy keeps waiting.
        if (opCode != 0x51) {
            m_data.addWarning("Unexpected response during backfill: " + opCode);
            return;
        }
        m_data.setConnectStep(ConnectStep.BackfillStreamEnd);
        final DataStreamResponse response = new DataStreamResponse(value);
        // A status other than 1 warns and disconnects, but execution continues. The false flag
        // then makes the next minimum start come from the EGV time, not from the range end.
        final boolean streamSuccess = response.getStreamStatusCode() == 1;
        if (!streamSuccess) {
            m_data.addWarning("Invalid stream status code: " + response.getStreamStatusCode());
            adapter.disconnect();
        }
        // ID and CRC are checked only when the response reports packet data. An empty stream skips
        // both checks.
        if (response.getTotalPacketLength() > 0) {
            if (response.getStreamId() != m_stream.getStreamId()) {
                m_data.addWarning("Invalid stream ID: expected=" + response.getStreamId() + " actual=" + m_stream.getStreamId());
                adapter.disconnect();
                return;
            }
            if (response.getStreamCrc() != m_stream.getStreamCrc()) {
                m_data.addWarning("Invalid stream CRC: expected=" + response.getStreamCrc() + " actual=" + m_stream.getStreamCrc());
                adapter.disconnect();
                return;
            }
        }
        // Stored before the minimum start time is set, and before BackfillEnd is reported to
        // isComplete().
        m_data.setBackfillStream(m_stream);
        // The next backfill starts 1 second after the range end.
        setBackfillMinStartTimeOnCompletion(streamSuccess, response.getTimeRangeEnd());
        m_data.setConnectStep(ConnectStep.BackfillEnd);
    }

    /**
     * Every Exchange notification is one stream packet. A buffer exception is turned into a
     * warning and a disconnect.
     */
    private void onCharacteristicChangedExchange(BleAdapter adapter, byte[] value) {
        try {
            m_data.setConnectStep(ConnectStep.BackfillStreamPacketReceived);
            m_stream.append(value);
        } catch (DataStreamBuffer.DataStreamException e) {
            m_data.addWarning(e.getMessage());
            adapter.disconnect();
        }
    }

    /**
     * Sets where the next backfill may start: one second after the last covered transmitter time.
     * Example: a successful range ending at 50000 gives 50001. On failure, timeRangeEnd is
     * ignored.
     */
    private void setBackfillMinStartTimeOnCompletion(boolean streamSuccess,long timeRangeEnd) {
        if(!streamSuccess) {
            //if backfill is not successful start from the last available time
            //of the predictive egv or egv response
            final EgvResponse egvResponse = m_data.getEgvResponse();
            final PredictiveEgvResponse predictiveEgvResponse = m_data.getPredictiveEgvResponse();

            long lastTransmitterTime;
            // A predictive EGV response takes precedence whenever one exists; otherwise the plain
            // EGV response time is used.
            if(predictiveEgvResponse != null) {
                lastTransmitterTime = predictiveEgvResponse.getTransmitterTime();
            } else {
                lastTransmitterTime = egvResponse.getTransmitterTime();
            }

            TransmitterTime oldTransmitterTimeStamp = new TransmitterTime(lastTransmitterTime + 1);
            m_data.setBackfillMinStartTime(oldTransmitterTimeStamp);

        } else {
            TransmitterTime transmitterTimeStamp = new TransmitterTime(timeRangeEnd + 1);
            m_data.setBackfillMinStartTime(transmitterTimeStamp);
        }
    }

    @Override
    public boolean isComplete() {
        // Both the normal end and the skip path count as complete.
        return m_data.getConnectStep() == ConnectStep.BackfillEnd ||
                m_data.getConnectStep() == ConnectStep.BackfillSkipEnd;
    }

    @Override
    public void onCharacteristicChanged(BleAdapter adapter, Handle handle, byte[] value) {
        // Notifications on other handles are ignored.
        switch (handle) {
            case Exchange:
                onCharacteristicChangedExchange(adapter, value);
                break;
            case CgmControlPoint:
                onCharacteristicChangedCgmControlPoint(adapter, value);
                break;
        }
    }

    @Override
    public void onCharacteristicChangedEnabled(BleAdapter adapter, Handle handle, int result) {
        // A failed enable aborts with a failure and a disconnect, and no stream request is sent.
        if (!adapter.isSuccess(result)) {
            m_data.setFailure("Failed to enable notifications: 0x" + Integer.toHexString(result));
            adapter.disconnect();
            return;
        }
        m_data.setConnectStep(ConnectStep.BackfillExchangeNotificationsEnabled);
        // Notifications are enabled only from start() when a range exists, so the range is set
        // whenever this callback runs after that path.
        long start = m_backfillTimeRange.getStart();
        long end = m_backfillTimeRange.getEnd();
        DexLog.v("TransmitterBLE","Backfill range: " + start + " to " + end + " (" + (end-start) + ")");
        final byte[] request = CgmControlPoint.createBackfillStreamRequest(m_backfillTimeRange.getStart(), m_backfillTimeRange.getEnd());
        adapter.writeCharacteristic(Handle.CgmControlPoint, request);
        m_data.setConnectStep(ConnectStep.BackfillStreamStart);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] value, int result) {
        if (!adapter.isSuccess(result)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(result));
            adapter.disconnect();
            return;
        }
        // Only records the acknowledgement. The stream itself then arrives through Exchange
        // notifications.
        m_data.setConnectStep(ConnectStep.BackfillStreamStartWriteAck);
    }

    @Override
    public void start(BleAdapter adapter) {
        // Marked first, so that even the skip paths pass through BackfillStart.
        m_data.setConnectStep(ConnectStep.BackfillStart);
        final boolean backfillSupported = isBackfillSupported();
        if (!backfillSupported) {
            DexLog.d("TransmitterBLE", "start() Backfill not supported BackfillSkipEnd");
            m_data.setConnectStep(ConnectStep.BackfillSkipEnd);
            return;
        }
        m_backfillTimeRange = getBackfillTimeRange();
        if (m_backfillTimeRange != null) {
            DexLog.d("TransmitterBLE", "start() Backfill time range s: " + m_backfillTimeRange.getStart() + " e: " + m_backfillTimeRange.getEnd() + " d: " + (m_backfillTimeRange.getEnd() - m_backfillTimeRange.getStart()));
            m_data.setConnectStep(ConnectStep.BackfillExchangeEnableNotifications);
            adapter.enableNotifications(Handle.Exchange);
        } else {
            DexLog.d("TransmitterBLE", "start() Backfill time range null BackfillSkipEnd ");
            // With no range, the minimum start still advances to one second past the latest EGV
            // time, so the next connection does not cover the same time again.
            setBackfillMinStartTimeOnCompletion(false, 0);
            m_data.setConnectStep(ConnectStep.BackfillSkipEnd);
        }
    }
}
