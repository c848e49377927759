/*
 * Drives a BLE connection through a fixed chain of strategies, using the connect step in
 * ConnectData to choose each successor. Each BLE callback goes to the current strategy, after
 * which startNextStrategyIfNecessary checks whether that strategy finished. If it did,
 * getNextStrategy supplies the successor, and strategies are started back to back until one has to
 * wait for a transmitter response. When no successor exists, the link is disconnected. The
 * callbacks call the current strategy without a null check, so they rely on start having installed
 * one.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;

public final class CgmConnectionStatechart {

    private final ConnectData m_data;
    /**
     * Null before start and after the chain has run out.
     */
    private ConnectStrategy m_connectStrategy = null;

    public CgmConnectionStatechart(ConnectData data) {
        m_data = data;
    }

    /**
     * Maps the step a strategy ended on to the strategy that follows; steps not listed return
     * null, which the caller treats as the end and disconnects.
     */
    private ConnectStrategy getNextStrategy(BleAdapter ble) {
        ConnectStep nextStep = m_data.getConnectStep();
        DexLog.i("DEXCOM_LOG", "CONNECT_STEP: " + nextStep.name());
        ConnectStrategy nextStrategy = null;
        switch(nextStep) {
            case ConnectStart:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.ServiceDiscoveryStart, m_data);
                break;
            case ServiceDiscoveryEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.AuthenticationStart, m_data);
                break;
            case AuthenticationEnd:
                // Already-bonded devices skip the pairing strategy.
                if ( !ble.isBonded() ) {
                    nextStrategy = ConnectStrategyFactory.create(ConnectStep.PairStart, m_data);
                } else {
                    nextStrategy =
                            ConnectStrategyFactory.create(ConnectStep.SecureLinkSubscribeStart, m_data);
                }
                break;
            case PairEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.SecureLinkSubscribeStart, m_data);
                break;
            case SecureLinkSubscribeEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.AdvertisingSyncStart, m_data);
                break;
            case AdvertisingSyncEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.AuthenticationExchangeStart, m_data);
                break;
            case AuthenticationExchangeEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.CgmTimeStart, m_data);
                break;
            case CgmTimeEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.TxInfoStart, m_data);
                break;
            case TxInfoEnd:
                // The command strategy runs only when commands are queued; in both branches the
                // query strategy runs afterwards.
                if ( !m_data.getCgmCommands().isEmpty() ) {
                    nextStrategy =
                            ConnectStrategyFactory.create(ConnectStep.CgmCommandStart, m_data);
                } else {
                    nextStrategy =
                            ConnectStrategyFactory.create(ConnectStep.CgmQueryStart, m_data);
                }
                break;
            case CgmCommandEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.CgmQueryStart, m_data);
                break;
            case CgmQueryEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.BackfillStart, m_data);
                break;
            // Three end steps converge on the battery read; a skipped backfill instead passes
            // through motion data, manifest, encryption info and private data, then reaches
            // PrivateDataEnd.
            case MotionDataEnd:
            case PrivateDataEnd:
            case BackfillEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.TxBatteryStart, m_data);
                break;
            case BackfillSkipEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.MotionDataStart, m_data);
                break;
            case MotionDataSkipEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.ManifestStart, m_data);
                break;
            case ManifestEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.EncryptionInfoStart, m_data);
                break;
            case EncryptionInfoEnd:
                nextStrategy =
                        ConnectStrategyFactory.create(ConnectStep.PrivateDataStart, m_data);
                break;
            case TxBatteryEnd:
                nextStrategy =
                    ConnectStrategyFactory.create(ConnectStep.DisconnectStart, m_data);
                break;
            case DisconnectEnd:
                // Sets ConnectEnd and returns null, so the caller disconnects.
                m_data.setConnectStep(ConnectStep.ConnectEnd);
                break;
        }

        return nextStrategy;
    }

    private void startNextStrategyIfNecessary(BleAdapter ble)
    {
        DexLog.i("DEXCOM_LOG", "startNextStrategyIfNecessary: \nm_connectStrategy: " + (m_connectStrategy == null ? "null" : m_connectStrategy.getClass().getSimpleName()) + "\ncompleted: " + (m_connectStrategy == null ? "null" : m_connectStrategy.isComplete()));
        // Leaves early while the current strategy is still waiting for the transmitter.
        if (m_connectStrategy != null && !m_connectStrategy.isComplete()) {
            return;
        }

        if (m_connectStrategy != null) {
            DexLog.v("TransmitterBLE", "[end]:" + m_connectStrategy.getClass().getSimpleName());
        }
        m_connectStrategy = getNextStrategy(ble);

        DexLog.i("DEXCOM_LOG", "getNextStrategy (1): " + (m_connectStrategy == null ? "null" : m_connectStrategy.getClass().getSimpleName()));

        // Strategies that complete inside start, with no round trip, chain at once; the loop stops
        // at the first strategy that needs a response, which later callbacks then drive.
        while (m_connectStrategy != null) {
            DexLog.v("TransmitterBLE", "[start]:" + m_connectStrategy.getClass().getSimpleName());
            m_connectStrategy.start(ble);
            if (!m_connectStrategy.isComplete()) { // Waiting for transmitter response.
                break;
            }
            DexLog.v("TransmitterBLE", "[end]: " + m_connectStrategy.getClass().getSimpleName());

            m_connectStrategy = getNextStrategy(ble);
            DexLog.i("DEXCOM_LOG", "getNextStrategy (2): " + (m_connectStrategy == null ? "null" : m_connectStrategy.getClass().getSimpleName()));
        }

        // Null means the current step had no successor, so the connection ends here.
        if (m_connectStrategy == null) {
            DexLog.i("DEXCOM_LOG", "ble.disconnect()");
            ble.disconnect();
        }
    }

    public void onBonded(BleAdapter ble) {
        m_connectStrategy.onBonded(ble);
        startNextStrategyIfNecessary(ble);
    }

    public void onCharacteristicChanged(BleAdapter ble, Handle handle, byte [] value) {
        m_connectStrategy.onCharacteristicChanged(ble, handle, value);
        startNextStrategyIfNecessary(ble);
    }

    public void onCharacteristicChangedDisabled(BleAdapter ble, Handle handle, int status) {
        m_connectStrategy.onCharacteristicChangedDisabled(ble, handle, status);
        startNextStrategyIfNecessary(ble);
    }

    public void onCharacteristicChangedEnabled(BleAdapter ble, Handle handle, int status) {
        m_connectStrategy.onCharacteristicChangedEnabled(ble, handle, status);
        startNextStrategyIfNecessary(ble);
    }

    public void onCharacteristicRead(
            BleAdapter ble, Handle handle, byte[] value, int status) {
        m_connectStrategy.onCharacteristicRead(ble, handle, value, status);
        startNextStrategyIfNecessary(ble);
    }

    public void onCharacteristicWrite(
            BleAdapter ble, Handle handle, byte[] value, int status) {
        m_connectStrategy.onCharacteristicWrite(ble, handle, value, status);
        startNextStrategyIfNecessary(ble);
    }

    /**
     * RSSI is only stored; it is not forwarded to the strategy and does not advance the chain.
     */
    public void onReadRemoteRssi(BleAdapter ble, int rssi, int status) {
        m_data.setRemoteRssi(rssi);
    }

    public void onServicesDiscovered(BleAdapter ble, int status) {
        m_connectStrategy.onServicesDiscovered(ble, status);
        startNextStrategyIfNecessary(ble);
    }

    public void start(BleAdapter ble) {
        // The RSSI read is requested before the first strategy starts; its result arrives through
        // onReadRemoteRssi.
        ble.readRemoteRssi();
        startNextStrategyIfNecessary(ble);
    }
}
