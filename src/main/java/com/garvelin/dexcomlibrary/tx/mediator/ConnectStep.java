/*
 * Names every step of the transmitter connection sequence, grouped into phases that each run from
 * a Start value to an End value. Strategies record progress by passing these values to
 * ConnectData.setConnectStep. A strategy's isComplete compares the current step with its phase's
 * end value, as DisconnectStrategy does with DisconnectEnd and EncryptionInfoStrategy does with
 * EncryptionInfoEnd. ConnectStrategyFactory turns phase-opening values into strategies.
 * ControlPointGuard stores one step to set when a write is acknowledged and another to set when an
 * indication arrives.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

/**
 * ConnectStrategyFactory.create accepts only ServiceDiscoveryStart and the later phase-opening
 * values up to DisconnectStart. Any other member makes create throw IllegalArgumentException, and
 * that includes every intermediate or End value.
 */
public enum ConnectStep {
    /**
     * ConnectStrategyFactory.create has no case for this value and throws if it is given it.
     */
    ConnectStart,
    
    ServiceDiscoveryStart,
    ServiceDiscoveryFailed,
    ServiceDiscoveryEnd,
    
    /**
     * Requests in this and later phases come in threes: the request, the acknowledgement of its
     * write, and the indication that answers it. Each WriteAck and Indicate pair matches the two
     * steps that ControlPointGuard.reset takes.
     */
    AuthenticationStart,
    AuthenticationControlPointEnableIndications,
    AuthenticationControlPointIndicationsEnabled,
    AuthenticationSendChallengeWithTxId,
    AuthenticationSendChallengeWithTxIdWriteAck,
    AuthenticationSendChallengeWithTxIdIndicate,
    AuthenticationSendChallengeWithAppKey,
    AuthenticationSendChallengeWithAppKeyWriteAck,
    AuthenticationSendChallengeWithAppKeyIndicate,
    AuthenticationReceiveReplyToChallenge,
    AuthenticationSendHashFromDisplay,
    AuthenticationSendHashFromDisplayWriteAck,
    AuthenticationSendHashFromDisplayIndicate,
    AuthenticationReceiveAuthenticationStatus,
    AuthenticationEnd,
    
    PairStart,
    PairRequestKeepConnectionAlive,
    PairRequestKeepConnectionAliveWriteAck,
    PairRequestKeepConnectionAliveIndicate,
    PairResponseKeepConnectionAlive,
    PairAuthenticationControlPointDisableIndications,
    PairAuthenticationControlPointIndicationsDisabled,
    PairCreateBond,
    PairBondCreated,
    PairEnd,

    SecureLinkSubscribeStart,
    SecureLinkSubscribeEnableIndications,
    SecureLinkSubscribeIndicationsEnabled,
    SecureLinkSubscribeEnd,
    
    AdvertisingSyncStart,
    AdvertisingSyncRead,
    AdvertisingSyncReadResponse,
    AdvertisingSyncConfigRequest,
    AdvertisingSyncConfigRequestWriteAck,
    AdvertisingSyncConfigRequestIndicate,
    AdvertisingSyncConfigResponse,
    AdvertisingSyncEnd,
    
    AuthenticationExchangeStart,
    AuthenticationExchangeRequest,
    AuthenticationExchangeRequestWriteAck,
    AuthenticationExchangeRequestIndicate,
    AuthenticationExchangeResponse,
    AuthenticationExchangeEnd,
    
    CgmTimeStart,
    CgmTimeRequestTxTimeAndSessionSignature,
    CgmTimeRequestTxTimeAndSessionSignatureWriteAck,
    CgmTimeRequestTxTimeAndSessionSignatureIndicate,
    CgmTimeResponseTxTimeAndSessionSignature,
    CgmTimeEnd,
    
    TxInfoStart,
    TxInfoTransmitterVersionRequest,
    TxInfoTransmitterVersionRequestWriteAck,
    TxInfoTransmitterVersionRequestIndicate,
    TxInfoTransmitterVersionResponse,
    TxInfoFirmwareVersionRequest,
    TxInfoFirmwareVersionRequestWriteAck,
    TxInfoFirmwareVersionRequestIndicate,
    TxInfoFirmwareVersionResponse,
    TxInfoTransmitterVersionExtendedRequest,
    TxInfoTransmitterVersionExtendedRequestWriteAck,
    TxInfoTransmitterVersionExtendedRequestIndicate,
    TxInfoTransmitterVersionExtendedResponse,
    TxInfoEnd,
    
    CgmCommandStart,
    CgmCommandRequestStartSession,
    CgmCommandRequestStartSessionWriteAck,
    CgmCommandRequestStartSessionIndicate,
    CgmCommandResponseStartSession,
    CgmCommandRequestStopSession,
    CgmCommandRequestStopSessionWriteAck,
    CgmCommandRequestStopSessionIndicate,
    CgmCommandResponseStopSession,
    CgmCommandRequestCalibrate,
    CgmCommandRequestCalibrateWriteAck,
    CgmCommandRequestCalibrateIndicate,
    CgmCommandResponseCalibrate,
    CgmCommandRequestTxTimeAndSessionSignature,
    CgmCommandRequestTxTimeAndSessionSignatureWriteAck,
    CgmCommandRequestTxTimeAndSessionSignatureIndicate,
    CgmCommandResponseTxTimeAndSessionSignature,
    CgmCommandEnd,
    
    CgmQueryStart,
    CgmQueryRequestEgv,
    CgmQueryRequestEgvWriteAck,
    CgmQueryRequestEgvIndicate,
    CgmQueryResponseEgv,
    CgmQueryRequestCalBounds,
    CgmQueryRequestCalBoundsWriteAck,
    CgmQueryRequestCalBoundsIndicate,
    CgmQueryResponseCalBounds,
    CgmQueryEnd,
    
    /**
     * The stream phases (Backfill, Manifest, EncryptionInfo, MotionData, PrivateData) share one
     * shape. Each enables notifications on an exchange characteristic, requests the stream, gets
     * the write acknowledged, receives packets and then ends. EncryptionInfoStrategy steps through
     * its own copy of this shape in the listed order.
     */
    BackfillStart,
    BackfillExchangeEnableNotifications,
    BackfillExchangeNotificationsEnabled,
    BackfillStreamStart,
    BackfillStreamStartWriteAck,
    BackfillStreamPacketReceived,
    BackfillStreamEnd,
    BackfillEnd,
    
    ManifestStart,
    ManifestExchangeEnableNotifications,
    ManifestExchangeNotificationsEnabled,
    ManifestStreamStart,
    ManifestStreamStartWriteAck,
    ManifestStreamPacketReceived,
    ManifestStreamEnd,
    ManifestEnd,

    EncryptionInfoStart,
    EncryptionInfoExchangeEnableNotifications,
    EncryptionInfoExchangeNotificationsEnabled,
    /**
     * EncryptionInfoStrategy sets this just after it issues the request write. It is therefore the
     * step in force while the write acknowledgement is still pending.
     */
    EncryptionInfoStreamStart,
    EncryptionInfoStreamStartWriteAck,
    /**
     * Set again for every incoming packet, so it repeats for as long as the stream runs. It is set
     * even when the packet is then rejected.
     */
    EncryptionInfoStreamPacketReceived,
    EncryptionInfoStreamEnd,
    /**
     * EncryptionInfoStrategy.isComplete checks for this value. It is also set straight from
     * EncryptionInfoStart when the phase is skipped.
     */
    EncryptionInfoEnd,
    
    MotionDataStart,
    MotionDataExchangeEnableNotifications,
    MotionDataExchangeNotificationsEnabled,
    MotionDataStreamStart,
    MotionDataStreamStartWriteAck,
    MotionDataStreamPacketReceived,
    MotionDataStreamEnd,
    MotionDataEnd,
    
    BackfillSkipEnd,
    MotionDataSkipEnd,
    
    PrivateDataStart,
    PrivateDataExchangeEnableNotifications,
    PrivateDataExchangeNotificationsEnabled,
    PrivateDataStreamStart,
    PrivateDataStreamStartWriteAck,
    PrivateDataStreamPacketReceived,
    PrivateDataStreamEnd,
    PrivateDataEnd,
    
    TxBatteryStart,
    TxBatteryStatusRequest,
    TxBatteryStatusRequestWriteAck,
    TxBatteryStatusRequestIndicate,
    TxBatteryStatusResponse,
    TxBatteryEnd,

    /**
     * DisconnectStrategy sets DisconnectStart before writing the disconnect request. It sets
     * DisconnectEnd on the next write callback.
     */
    DisconnectStart,
    DisconnectEnd,
    ConnectEnd,
}
