/*
 * Downloads the private data stream with the shared pattern: enable Exchange notifications, write
 * a time-ranged stream request to the CGM control point, gather Exchange packets in a buffer, then
 * verify the closing control-point response. It runs only when the lowest feature-flag bit is set
 * and at least 480 minutes of transmitter time have passed since the stored stream end; with no
 * stored end a refresh counts as due. Each skip, like a finished download, sets PrivateDataEnd, so
 * isComplete does not tell them apart. On success the buffer and the range bounds go back to
 * ConnectData, and the stored end becomes the start point of the next range.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.DataStreamResponse;

import java.util.concurrent.TimeUnit;

final class PrivateDataStrategy extends ConnectStrategy {
    /**
     * 28800 seconds, i.e. eight hours of transmitter time between downloads.
     */
    private static final long MIN_SECONDS_REFRESH = TimeUnit.MINUTES.toSeconds(480);
    private final ConnectData m_data;
    private final DataStreamBuffer m_stream = new DataStreamBuffer(500);
    /**
     * Set by start and read when notifications come on, so start must run first.
     */
    private TxTimeRange m_privateDataTimeRange;

    /**
     * Bounds of the requested range, stored with the stream only after it is verified.
     */
    private TransmitterTime m_startTime;
    private TransmitterTime m_endTime;

    public PrivateDataStrategy(ConnectData data) {
        m_data = data;
    }

    @Override
    public boolean isComplete() {
        return m_data.getConnectStep() == ConnectStep.PrivateDataEnd;
    }

    @Override
    public void start(BleAdapter bleAdapter) {
        DexLog.v("TransmitterBLE", "PrivateDataStrategy.start: ");
        m_data.setConnectStep(ConnectStep.PrivateDataStart);
        if(!this.isPrivateDataSupported()) {
            DexLog.v("TransmitterBLE", "isPrivateDataSupported returned false, skipping");
            m_data.setConnectStep(ConnectStep.PrivateDataEnd);
        } else if(timeSinceLastDownload() < MIN_SECONDS_REFRESH) {
            // Not ready to refresh private data
            long timeToGo = MIN_SECONDS_REFRESH - timeSinceLastDownload();
            // e.g. 28000 seconds since the last download leaves 800, logged as "13:20".
            DexLog.v("TransmitterBLE", "Pending data refresh for private data. "+(timeToGo / 60)+":"+(timeToGo % 60)+" remaining.");
            m_data.setConnectStep(ConnectStep.PrivateDataEnd);
        } else {
            // Calculate time requested
            m_privateDataTimeRange = getPrivateDataTimeRange();
            if(m_privateDataTimeRange == null) {
                m_data.setConnectStep(ConnectStep.PrivateDataEnd);
            } else {
                // Have a valid range
                m_data.setConnectStep(ConnectStep.PrivateDataExchangeEnableNotifications);
                bleAdapter.enableNotifications(Handle.Exchange);
            }
        }
    }

    // Time since last download; with no previous download a refresh is due.
    private long timeSinceLastDownload() {
        if(m_data.getPrivateDataStreamEnd() != null) {
            return m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds() - m_data.getPrivateDataStreamEnd().getTimeInSeconds();
        }
        // Returning the threshold itself makes the check in start false, so a first download is
        // never held back.
        return MIN_SECONDS_REFRESH;
    }

    // Start and end based on sync
    private TxTimeRange getPrivateDataTimeRange() {
        DexLog.v("TransmitterBLE", "PrivateStreamStart: "+m_data.getTransmitterSyncTime().getTransmitterTime());
        DexLog.v("TransmitterBLE", "PrivateStreamEnd: "+m_data.getPrivateDataStreamEnd());

        final TransmitterTime existingLastTime;
            if(m_data.getPrivateDataStreamEnd() != null) {
                // One second past the stored end avoids downloading that last second a second
                // time.
                existingLastTime = new TransmitterTime(m_data.getPrivateDataStreamEnd().getTimeInSeconds() + 1);
            } else {
                // With no stored end the range begins one day (86400 seconds) before sync; e.g.
                // sync 100000 gives start 13600 and end 99999.
                existingLastTime = new TransmitterTime(m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds() - TimeUnit.DAYS.toSeconds(1));
            }
        DexLog.v("TransmitterBLE", "Existing last measured end time is "+existingLastTime);
        m_startTime = existingLastTime;
        // The end is one second before sync, and the next run starts one second after it, so
        // consecutive ranges line up.
        m_endTime = new TransmitterTime(m_data.getTransmitterSyncTime().getTransmitterTime().getTimeInSeconds() - 1);
        final long start = m_startTime.getTimeInSeconds(); // Start following last download
        final long end = m_endTime.getTimeInSeconds();
        return new TxTimeRange(start, end);
    }

    private boolean isPrivateDataSupported() {
        return m_data.isTransmitterInfoDetailsAvailable() &&
                ((m_data.getTransmitterInfo().getFeatureFlags() & 1) != 0);
    }

    @Override
    public void onCharacteristicChangedEnabled(BleAdapter bleAdapter, Handle handle, int status) {
        DexLog.v("TransmitterBLE", "onCharacteristicChangedEnabled: ");
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Failed to enable notifications: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            m_data.setConnectStep(ConnectStep.PrivateDataExchangeNotificationsEnabled);
            // Uses the range computed in start; the request is sent only once Exchange
            // notifications are confirmed.
            final byte[] request = CgmControlPoint.createPrivateStreamRequest(m_privateDataTimeRange.getStart(), m_privateDataTimeRange.getEnd());
            bleAdapter.writeCharacteristic(Handle.CgmControlPoint, request);
            m_data.setConnectStep(ConnectStep.PrivateDataStreamStart);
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
            m_data.setConnectStep(ConnectStep.PrivateDataStreamStartWriteAck);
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
            m_data.setConnectStep(ConnectStep.PrivateDataStreamPacketReceived);
            // A failed append ends the stage with a warning and a disconnect, so no partial stream
            // is stored.
            m_stream.append(value);
        } catch (DataStreamBuffer.DataStreamException e) {
            m_data.addWarning(e.getMessage());
            bleAdapter.disconnect();
        }
    }

    private void onCharacteristicChangedCgmControlPoint(BleAdapter bleAdapter, byte[] data) {
        final byte responseCode = CgmControlPoint.getResponseCode(data);
        // Other response codes are logged and ignored, and the strategy keeps waiting for another
        // control-point notification.
        if (responseCode != 81) {
            m_data.addWarning("Unexpected response during backfill: " + responseCode);
            return;
        }
        m_data.setConnectStep(ConnectStep.PrivateDataStreamEnd);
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
        // The buffer and both bounds are stored before PrivateDataEnd; the stored end drives
        // timeSinceLastDownload and the next range.
        m_data.setPrivateDataStream(m_stream);
        m_data.setPrivateDataStreamStart(m_startTime);
        m_data.setPrivateDataStreamEnd(m_endTime);
        m_data.setConnectStep(ConnectStep.PrivateDataEnd);
    }

}
