/*
 * Fetches the transmitter's encryption info stream, but only when the feature flags report private
 * data support and ConnectData does not already hold the info. start enables notifications on the
 * Exchange handle. Once they are on, a request is written to the CGM control point, and packets
 * arriving on Exchange are appended to a DataStreamBuffer. The final control point response is
 * checked against the buffer's stream ID and CRC before the buffer is stored in ConnectData. A
 * failed notification enable, write, stream status, stream ID, CRC or packet sequence disconnects
 * the adapter and leaves the phase incomplete.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.DataStreamResponse;

final class EncryptionInfoStrategy extends ConnectStrategy {

    private final ConnectData m_data;
    /**
     * The 500 bytes only presize the buffer; longer streams still grow it.
     */
    private final DataStreamBuffer m_stream = new DataStreamBuffer(500);

    public EncryptionInfoStrategy(ConnectData data) {
        m_data = data;
    }

    // private data support is flagged by the lowest feature flag bit
    private boolean isPrivateDataSupported() {
        // Example: feature flags 0x03 pass this check and 0x02 fail it. Details must also be
        // available, otherwise the check fails.
        return m_data.isTransmitterInfoDetailsAvailable()
            && (m_data.getTransmitterInfo().getFeatureFlags() & 1) != 0;
    }


    private void onCharacteristicChangedCgmControlPoint(BleAdapter adapter, byte[] value) {
        byte responseCode = CgmControlPoint.getResponseCode(value);
        // Any other response code is logged and ignored without disconnecting. The step is left
        // unchanged, so the phase stays open.
        if (responseCode != 81) {
            m_data.addWarning("Unexpected response during backfill: " + responseCode);
            return;
        }

        m_data.setConnectStep(ConnectStep.EncryptionInfoStreamEnd);
        DataStreamResponse response = new DataStreamResponse(value);

        if (response.getStreamStatusCode() != 1) {
            m_data.addWarning("Invalid stream status code: " + (int) response.getStreamStatusCode());
            adapter.disconnect();
            return;
        }

        // A total length of zero skips the ID and CRC checks. With no packets appended, the buffer
        // still reports stream ID -1 and CRC 0, so those checks would otherwise fail.
        if (response.getTotalPacketLength() > 0L) {
            if (response.getStreamId() != m_stream.getStreamId()) {
                m_data.addWarning("Invalid stream ID: expected=" + (int) response.getStreamId() + " actual=" + (int) m_stream.getStreamId());
                adapter.disconnect();
                return;
            }

            if (response.getStreamCrc() != m_stream.getStreamCrc()) {
                m_data.addWarning("Invalid stream CRC: expected=" + response.getStreamCrc() + " actual=" + m_stream.getStreamCrc());
                adapter.disconnect();
                return;
            }
        }

        // The buffer is stored even when it is empty, and only then is the phase marked complete.
        m_data.setEncryptionInfoStream(m_stream);
        m_data.setConnectStep(ConnectStep.EncryptionInfoEnd);
    }

    private void onCharacteristicChangedExchange(BleAdapter adapter, byte[] value) {
        try {
            // The step is set before append, so it reads PacketReceived even when the packet is
            // rejected and the adapter disconnects.
            m_data.setConnectStep(ConnectStep.EncryptionInfoStreamPacketReceived);
            m_stream.append(value);
        } catch (DataStreamBuffer.DataStreamException e) {
            m_data.addWarning(e.getMessage());
            adapter.disconnect();
        }
    }

    @Override
    public boolean isComplete() {
        return m_data.getConnectStep() == ConnectStep.EncryptionInfoEnd;
    }

    @Override
    public void onCharacteristicChangedEnabled(BleAdapter adapter, Handle handle, int status) {

        DexLog.v("TransmitterBLE", "onCharacteristicChangedEnabled: ");
        if (!adapter.isSuccess(status)) {
            m_data.setFailure("Failed to enable notifications: 0x" + Integer.toHexString(status));
            adapter.disconnect();
            return;
        }

        // The request is written only after the enable callback reports success, so Exchange is
        // listening before the stream is requested.
        m_data.setConnectStep(ConnectStep.EncryptionInfoExchangeNotificationsEnabled);
        byte[] request = CgmControlPoint.createEncryptionInfoRequest();
        adapter.writeCharacteristic(Handle.CgmControlPoint, request);
        // The ack callback later moves the step on to StreamStartWriteAck.
        m_data.setConnectStep(ConnectStep.EncryptionInfoStreamStart);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] payload, int status) {
        if (!adapter.isSuccess(status)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
            adapter.disconnect();
            return;
        }
        m_data.setConnectStep(ConnectStep.EncryptionInfoStreamStartWriteAck);
    }

    @Override
    public void onCharacteristicChanged(BleAdapter adapter, Handle handle, byte[] value) {

        switch (handle) {
            case Exchange:
                onCharacteristicChangedExchange(adapter, value);
                break;
            case CgmControlPoint:
                onCharacteristicChangedCgmControlPoint(adapter, value);
                break;
            // Notifications on the other handles are ignored.
            default:
                break;
        }
    }

    @Override
    public void start(BleAdapter adapter) {
        DexLog.v("TransmitterBLE", "EncryptionInfoStrategy.start: ");
        m_data.setConnectStep(ConnectStep.EncryptionInfoStart);

        // If either condition fails, no BLE traffic happens and isComplete is true as soon as
        // start returns.
        if (isPrivateDataSupported() && !m_data.isEncryptionPopulated()) {
            m_data.setConnectStep(ConnectStep.EncryptionInfoExchangeEnableNotifications);
            adapter.enableNotifications(Handle.Exchange);
        } else {
            DexLog.v("TransmitterBLE", "isPrivateDataSupported returned false or was already loaded, skipping");
            m_data.setConnectStep(ConnectStep.EncryptionInfoEnd);
        }
    }
}
