/*
 * Runs the manifest download stage as a callback-driven state machine whose progress lives in the
 * shared ConnectData step. start decides whether to run at all; if it runs, enabling Exchange
 * notifications leads to a manifest request written to the CGM control point. Exchange
 * notifications are then appended to a stream buffer until a control-point notification closes the
 * stream. That closing response is checked for status, stream ID and CRC before the buffer is
 * stored as the manifest and the step becomes ManifestEnd, which is the step isComplete looks for.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.DataStreamResponse;

final class ManifestStrategy extends ConnectStrategy {
    private final ConnectData m_data;
    /**
     * Accumulates every Exchange packet of one manifest stream; its ID and CRC are later compared
     * against the closing control-point response.
     */
    private final DataStreamBuffer m_stream = new DataStreamBuffer(500);

    public ManifestStrategy(ConnectData data) {
        m_data = data;
    }

    @Override
    public boolean isComplete() {
        return m_data.getConnectStep() == ConnectStep.ManifestEnd;
    }

    @Override
    public void start(BleAdapter bleAdapter) {
        DexLog.v("TransmitterBLE", "ManifestStrategy.start: ");
        m_data.setConnectStep(ConnectStep.ManifestStart);
        // The stage is skipped when the lowest feature-flag bit is clear or a manifest is already
        // populated, so an existing manifest is not fetched again; in both cases the step reaches
        // ManifestEnd and isComplete is true straight away.
        if (this.isPrivateDataSupported() && !m_data.isManifestPopulated()) {
            m_data.setConnectStep(ConnectStep.ManifestExchangeEnableNotifications);
            bleAdapter.enableNotifications(Handle.Exchange);
        } else {
            DexLog.v("TransmitterBLE", "isPrivateDataSupported returned false or was already loaded, skipping");
            m_data.setConnectStep(ConnectStep.ManifestEnd);
        }
    }

    @Override
    public void onCharacteristicChangedEnabled(BleAdapter bleAdapter, Handle handle, int status) {
        DexLog.v("TransmitterBLE", "onCharacteristicChangedEnabled: ");
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Failed to enable notifications: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            m_data.setConnectStep(ConnectStep.ManifestExchangeNotificationsEnabled);
            // Sending the request only after notifications are enabled keeps the order the stream
            // needs: listen on Exchange first, then ask for data.
            final byte[] request = CgmControlPoint.createManifestRequest();
            bleAdapter.writeCharacteristic(Handle.CgmControlPoint, request);
            m_data.setConnectStep(ConnectStep.ManifestStreamStart);
        }
    }

    @Override
    public void onCharacteristicWrite(BleAdapter bleAdapter, Handle handle, byte[] data, int status) {
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            // A successful write only records the acknowledgement; the stage finishes on the
            // control-point notification, not here.
            m_data.setConnectStep(ConnectStep.ManifestStreamStartWriteAck);
        }
    }

    @Override
    public void onCharacteristicChanged(BleAdapter bleAdapter, Handle handle, byte[] value) {
        // Notifications on any other handle fall through the switch and are ignored.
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
            m_data.setConnectStep(ConnectStep.ManifestStreamPacketReceived);
            // A failed append ends the stage with a warning and a disconnect instead of storing a
            // partial manifest.
            m_stream.append(value);
        } catch (DataStreamBuffer.DataStreamException e) {
            m_data.addWarning(e.getMessage());
            bleAdapter.disconnect();
        }
    }

    private void onCharacteristicChangedCgmControlPoint(BleAdapter bleAdapter, byte[] data) {
        final byte responseCode = CgmControlPoint.getResponseCode(data);
        // Any other response code is logged as a warning and otherwise ignored, so the strategy
        // keeps waiting for another control-point notification.
        if (responseCode != 81) {
            m_data.addWarning("Unexpected response during backfill: " + responseCode);
            return;
        }
        m_data.setConnectStep(ConnectStep.ManifestStreamEnd);
        final DataStreamResponse response = new DataStreamResponse(data);
        if (response.getStreamStatusCode() != 1) {
            m_data.addWarning("Invalid stream status code: " + response.getStreamStatusCode());
            bleAdapter.disconnect();
            return;
        }

        // When the response reports a total packet length of zero, the ID and CRC checks are
        // skipped and the buffer is stored without verification.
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

        // The buffer is stored before ManifestEnd is set, so ConnectData already holds the
        // manifest once isComplete turns true.
        m_data.setManifest(m_stream);
        m_data.setConnectStep(ConnectStep.ManifestEnd);
    }

    private boolean isPrivateDataSupported() {
        // The && means getTransmitterInfo is consulted only when transmitter details are
        // available.
        return m_data.isTransmitterInfoDetailsAvailable() &&
                ((m_data.getTransmitterInfo().getFeatureFlags() & 1) != 0);
    }


}
