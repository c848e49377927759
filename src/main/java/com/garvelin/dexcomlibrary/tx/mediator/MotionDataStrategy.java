/*
 * Handles the motion-data download stage with the same enable-notifications, write-request,
 * collect-stream flow as the other streamed data. Before any BLE traffic it passes three gates: a
 * support check, at least two minutes since the stored stream end, and a requested range of at
 * least thirty minutes. The range runs from one second after the stored motion stream end, or one
 * day before the sync time floored at zero, to one second before the synced transmitter time. A
 * verified stream is saved with the range bounds, and the next run measures from the saved end.
 * Because isMotionDataSupported returns false, start sets MotionDataSkipEnd without contacting the
 * adapter.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.DataStreamResponse;

import java.util.concurrent.TimeUnit;

final class MotionDataStrategy extends ConnectStrategy {
    private static final boolean TIME_RANGE_OVERRIDE = false;
    private final ConnectData m_data;
    private final DataStreamBuffer m_stream = new DataStreamBuffer(500);
    /**
     * 120 seconds; a start that comes sooner than this after the stored stream end is skipped.
     */
    private static final long MIN_SECONDS_REFRESH = TimeUnit.MINUTES.toSeconds(2);
    /**
     * 1800 seconds; shorter requested ranges are not worth downloading and are skipped.
     */
    private static final long MIN_SECONDS_RANGE = TimeUnit.MINUTES.toSeconds(30);
    /**
     * Range sent in the stream request; start sets it and onCharacteristicChangedEnabled reads it,
     * so start must run first.
     */
    private TxTimeRange m_motionDataTimeRange;

    /**
     * Bounds from the range calculation, kept so they can be stored with the stream once it is
     * verified.
     */
    private TransmitterTime m_startTime;
    private TransmitterTime m_endTime;

    public MotionDataStrategy(ConnectData data) {
        m_data = data;
    }

    @Override
    public boolean isComplete() {
        // Separate end steps tell a real download apart from a skip; isComplete accepts either of
        // them.
        return m_data.getConnectStep() == ConnectStep.MotionDataEnd ||
                m_data.getConnectStep() == ConnectStep.MotionDataSkipEnd;
    }

    @Override
    public void start(BleAdapter bleAdapter) {
        DexLog.v("TransmitterBLE", "MotionDataStrategy.start: ");
        m_data.setConnectStep(ConnectStep.MotionDataStart);
        if(!isMotionDataSupported()) {
            DexLog.v("TransmitterBLE", "start() isMotionDataSupported returned false, skipping");
            m_data.setConnectStep(ConnectStep.MotionDataSkipEnd);
        } else if(timeSinceLastDownload() < MIN_SECONDS_REFRESH) {
            // Not ready to refresh motion data
            long timeToGo = MIN_SECONDS_REFRESH - timeSinceLastDownload();
            // The remainder is logged as minutes:seconds without padding, e.g. 75 seconds left
            // logs "1:15" and 65 logs "1:5".
            DexLog.v("TransmitterBLE", "start() Pending data refresh for motion data. "+(timeToGo / 60)+":"+(timeToGo % 60)+" remaining.");
            m_data.setConnectStep(ConnectStep.MotionDataSkipEnd);
        } else {
            // Calculate time requested
            m_motionDataTimeRange = getMotionDataTimeRange();
            if(m_motionDataTimeRange == null) {
                DexLog.d("TransmitterBLE", "start() MotionData time range null.");
                m_data.setConnectStep(ConnectStep.MotionDataSkipEnd);
            } else {
                // e.g. stored end 10000 and sync time 20000 give the range 10001..19999, 9998
                // seconds, above the 1800-second minimum, so the download goes ahead.
                long motionTimeRangeSeconds = m_motionDataTimeRange.getEnd() - m_motionDataTimeRange.getStart();
                DexLog.d("TransmitterBLE", "start() Motion time range s: "+m_motionDataTimeRange.getStart()+" e: "+m_motionDataTimeRange.getEnd()+" d: "+motionTimeRangeSeconds);
                // Skip downloading if the range is too small to justify a download.
                if (motionTimeRangeSeconds < MIN_SECONDS_RANGE) {
                    DexLog.d("TransmitterBLE", "start() MotionData time range too small.");
                    m_data.setConnectStep(ConnectStep.MotionDataSkipEnd);
                } else {
                    m_data.setConnectStep(ConnectStep.MotionDataExchangeEnableNotifications);
                    bleAdapter.enableNotifications(Handle.Exchange);
                }
            }
        }
    }

    // Time since last download.
    private long timeSinceLastDownload() {
        // Difference in transmitter seconds between the synced clock and the stored motion stream
        // end; e.g. sync 5000 and stored end 4900 give 100, which is under the 120-second gap.
        return m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds() - m_data.getMotionDataStreamEnd().getTimeInSeconds();
    }

    // Start and end based on sync
    private TxTimeRange getMotionDataTimeRange() {
        final TransmitterTime existingLastTime;
        final long secondsNowTransmitter;
        if(m_data.getMotionDataStreamEnd() != null) {
            // Starting one second past the stored end keeps the new range from overlapping the one
            // already downloaded.
            existingLastTime = new TransmitterTime(m_data.getMotionDataStreamEnd().getTimeInSeconds() + 1);
        } else {
            // With no stored end the range reaches back one day (86400 seconds); e.g. sync 3600
            // gives -82800, which the check below clamps to 0.
            long oneDayAgo = m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds() - TimeUnit.DAYS.toSeconds(1);
            if(oneDayAgo < 0) { // Don't let transmitter time drop below 0 while calculating one day ago
                oneDayAgo = 0;
            }
            existingLastTime = new TransmitterTime(oneDayAgo);
        }
        DexLog.v("TransmitterBLE", "Motion Existing last measured end time is "+existingLastTime);
        secondsNowTransmitter = m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds();
        m_startTime = existingLastTime;
        // The end stops one second before the synced time and the next range starts one second
        // after this end, so consecutive downloads line up with no gap or overlap.
        m_endTime = new TransmitterTime(secondsNowTransmitter - 1);
        final long start = m_startTime.getTimeInSeconds(); // Start following last download
        final long end = m_endTime.getTimeInSeconds();
        return new TxTimeRange(start, end);
    }

    private boolean isMotionDataSupported() {
        // Motion data download is disabled.
        return false;
    }

    @Override
    public void onCharacteristicChangedEnabled(BleAdapter bleAdapter, Handle handle, int status) {
        DexLog.v("TransmitterBLE", "onCharacteristicChangedEnabled: ");
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Failed to enable notifications: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            m_data.setConnectStep(ConnectStep.MotionDataExchangeNotificationsEnabled);
            // Uses the range computed in start; the request is written only after the Exchange
            // notifications are confirmed.
            final byte[] request = CgmControlPoint.createMotionDataStreamRequest(m_motionDataTimeRange.getStart(), m_motionDataTimeRange.getEnd());
            bleAdapter.writeCharacteristic(Handle.CgmControlPoint, request);
            m_data.setConnectStep(ConnectStep.MotionDataStreamStart);
        }
    }

    @Override
    public void onCharacteristicWrite(BleAdapter bleAdapter, Handle handle, byte[] data, int status) {
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            // A successful write only records the acknowledgement; the stream ends on the
            // control-point notification.
            m_data.setConnectStep(ConnectStep.MotionDataStreamStartWriteAck);
        }
    }

    @Override
    public void onCharacteristicChanged(BleAdapter bleAdapter, Handle handle, byte[] value) {
        // Notifications on any other handle are ignored.
        switch (handle) {
            case Exchange:
                onCharacteristicChangedExchange(bleAdapter, value);
                break;
            case CgmControlPoint:
                onCharacteristicChangedCgmControlPoint(bleAdapter, value);
                break;
        }
    }

    private void onCharacteristicChangedExchange(BleAdapter bleAdapter, byte[] value) {
        try {
            m_data.setConnectStep(ConnectStep.MotionDataStreamPacketReceived);
            // A failed append ends the stage with a warning and a disconnect, so no partial stream
            // is stored.
            m_stream.append(value);
        } catch (DataStreamBuffer.DataStreamException e) {
            m_data.addWarning(e.getMessage());
            bleAdapter.disconnect();
        }
    }

    private void onCharacteristicChangedCgmControlPoint(BleAdapter bleAdapter, byte[] data) {
        DexLog.v("TransmitterBLE", "Motion onCharacteristicChangedCgmControlPoint()");
        final byte responseCode = CgmControlPoint.getResponseCode(data);
        // Other response codes are logged and ignored, leaving the strategy waiting for another
        // control-point notification.
        if (responseCode != 81) {
            m_data.addWarning("Unexpected response during stream: " + responseCode);
            return;
        }
        m_data.setConnectStep(ConnectStep.MotionDataStreamEnd);
        final DataStreamResponse response = new DataStreamResponse(data);
        if (response.getStreamStatusCode() != 1) {
            m_data.addWarning("Invalid stream status code: " + response.getStreamStatusCode());
            bleAdapter.disconnect();
            return;
        }

        // A total packet length of zero skips the ID and CRC checks.
        if (response.getTotalPacketLength() > 0) {
            // verify the stream ID and CRC match
            if (response.getStreamId() != m_stream.getStreamId()) {
                m_data.addWarning("Invalid stream ID: expected=" + response.getStreamId()
                        + " actual=" + m_stream.getStreamId());
                bleAdapter.disconnect();
                return;
            }

            if (response.getStreamCrc() != m_stream.getStreamCrc()) {
                m_data.addWarning("Invalid stream CRC: expected=" + response.getStreamCrc()
                        + " actual=" + m_stream.getStreamCrc());
                bleAdapter.disconnect();
                return;
            }
        }
        // The buffer and both range bounds are stored together; the stored end feeds
        // timeSinceLastDownload and getMotionDataTimeRange on the next run.
        m_data.setMotionDataStream(m_stream);
        m_data.setMotionDataStreamStart(m_startTime);
        m_data.setMotionDataStreamEnd(m_endTime);
        m_data.setConnectStep(ConnectStep.MotionDataEnd);
    }

}
