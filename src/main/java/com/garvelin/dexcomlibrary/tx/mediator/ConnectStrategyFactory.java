/*
 * Builds the strategy object for a connection phase from the step that opens it, giving each
 * strategy the shared ConnectData.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import java.security.SecureRandom;

final class ConnectStrategyFactory {
    /**
     * A single SecureRandom-backed generator, held in a static field, is passed to every
     * AuthenticationStrategy created here. nextBytes fills the caller's array in place.
     */
    private static RandomByteGenerator s_randomByteGenerator = new RandomByteGenerator() {
        private final SecureRandom m_random = new SecureRandom();

        public void nextBytes(byte[] bytes) {
            m_random.nextBytes(bytes);
        }
    };

    /**
     * Returns a new strategy on every call, even for the same step. Only the listed phase-opening
     * steps are accepted. ConnectStart, ConnectEnd, any intermediate step such as PairBondCreated,
     * and any End value fall to the default branch and throw IllegalArgumentException.
     */
    public static ConnectStrategy create(ConnectStep connectStep, ConnectData data) {
        switch (connectStep) {
            case ServiceDiscoveryStart:
                return new ServiceDiscoveryStrategy(data);
            case AuthenticationStart:
                return new AuthenticationStrategy(data, s_randomByteGenerator);
            case PairStart:
                return new PairingStrategy(data);
            case SecureLinkSubscribeStart:
                return new SecureLinkSubscriptionStrategy(data);
            case AdvertisingSyncStart:
                return new AdvertisingSyncStrategy(data);
            case AuthenticationExchangeStart:
                return new AuthenticationKeyExchangeStrategy(data);
            case CgmTimeStart:
                return new CgmTimeAndSignatureStrategy(data);
            case TxInfoStart:
                return new TransmitterInfoStrategy(data);
            case CgmCommandStart:
                return new CgmCommandStrategy(data);
            case CgmQueryStart:
                return new CgmQueryStrategy(data);
            case BackfillStart:
                return new BackfillStrategy(data);

            case ManifestStart:
                return new ManifestStrategy(data);

            case EncryptionInfoStart:
                return new EncryptionInfoStrategy(data);

            case PrivateDataStart:
                return new PrivateDataStrategy(data);
            case MotionDataStart:
                return new MotionDataStrategy(data);
            case TxBatteryStart:
                return new TransmitterBatteryStrategy(data);
            case DisconnectStart:
                return new DisconnectStrategy(data);
            default:
                throw new IllegalArgumentException("Unknown action: " + connectStep);
        }
    }

    /**
     * The private constructor stops instances being made outside the class; all use goes through
     * the static create method.
     */
    private ConnectStrategyFactory() {
    }
}
