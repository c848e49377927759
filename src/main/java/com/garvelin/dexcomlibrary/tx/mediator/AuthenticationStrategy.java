/*
 * Runs challenge-response authentication with the transmitter over the authentication control
 * point. start enables indications; once they are on, an 8-byte random challenge is sent, flagged
 * for the transmitter-ID key when both app keys are null and for the app keys otherwise. The
 * reply's hash is compared with that challenge encrypted under each candidate key. On a match, the
 * transmitter's own challenge is encrypted with the matching key and sent back. An authentication
 * status reply then either ends the step or disconnects. m_challenge carries the sent challenge
 * from the write to the reply.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.ByteFormatter;
import com.garvelin.dexcomlibrary.tx.profile.AuthenticationControlPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

final class AuthenticationStrategy extends ConnectStrategy {
  private final ConnectData m_data;
  private final RandomByteGenerator m_random;
  private final ControlPointGuard m_controlPointGuard;
  /**
   * Holds the challenge last sent; it is set just before each challenge write and read when the
   * reply arrives.
   */
  private byte[] m_challenge = null;

  public AuthenticationStrategy(final ConnectData data,
      final RandomByteGenerator random) {
    m_data = data;
    m_random = random;
    m_controlPointGuard = new ControlPointGuard(Handle.AuthenticationControlPoint, m_data, new ControlPointProcessor());
  }

  private String createKeyFromTransmitterId() {
    // Example: for ID "ABC123" the key is "00ABC12300ABC123", so a six-character ID gives 16
    // characters.
    return "00" + m_data.getTransmitterId() + "00" + m_data.getTransmitterId();
  }

  private byte[] encryptChallenge(final byte[] appKeyBytes, final byte[] challengeValue) throws GeneralSecurityException {
    // The 8-byte challenge is written twice to fill a 16-byte block, and only the first 8 bytes of
    // the encrypted output are kept. Byte order has no effect on byte-array puts.
    final ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(challengeValue);
    buffer.put(challengeValue);
    return Arrays.copyOf(Encryption.encrypt(appKeyBytes, buffer.array()), 8);
  }

  private byte[] generateChallenge() {
    final byte[] challengeValue = new byte[8];
    m_random.nextBytes(challengeValue);
    return challengeValue;
  }

  private boolean isValidReplyToChallenge(final String appKey, final byte[] challengeValue,
      final AuthenticationControlPoint.ReplyToChallenge reply) {
    // A null key counts as a mismatch, so validateWithAppKey can pass an empty slot and fall
    // through.
    if(appKey == null) {
      return false;
    }

    try {
      final byte[] hashBytes = encryptChallenge(appKey.getBytes(StandardCharsets.US_ASCII), challengeValue);
      final boolean result = Arrays.equals(hashBytes, reply.getHash());
      // The failure text is recorded on every mismatch, even when a later key may still pass.
      if (!result) {
        m_data.setFailure("Failed hash: calculated= " + ByteFormatter.toHexWithLength(hashBytes) + " tx=" + ByteFormatter.toHexWithLength(reply.getHash()));
      }
      return result;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  private void processAuthenticationStatus(final BleAdapter ble, final byte[] data) {
    final AuthenticationControlPoint.AuthenticationStatus status = new AuthenticationControlPoint.AuthenticationStatus(data);
    // Success sets AuthenticationEnd, which isComplete reports; a failed status disconnects.
    if (status.isAuthenticationSuccessful()) {
      m_data.setConnectStep(ConnectStep.AuthenticationEnd);
    } else {
      m_data.setFailure("Authentication was not successful: " + ByteFormatter.toHexWithLength(data));
      ble.disconnect();
    }
  }

  private void processReplyToChallenge(final BleAdapter ble, final byte[] data) {
    final AuthenticationControlPoint.ReplyToChallenge reply = new AuthenticationControlPoint.ReplyToChallenge(data);
    // Both keys null means the challenge was flagged for the transmitter-ID key, matching the
    // choice in requestChallengeBasedOnKeyAvailability.
    if(m_data.getAppAuthenticationPrimaryKey() == null && m_data.getAppAuthenticationSecondaryKey() == null) {
      final String appKeyFromTransmitterId = createKeyFromTransmitterId();
      if (!isValidReplyToChallenge(appKeyFromTransmitterId, m_challenge, reply)) {
        m_data.addWarning("Failed authentication with Tx ID.");
        ble.disconnect();
      }
      else {
        m_data.log("Authenticated with transmitter ID.");
        sendHashFromDisplay(ble, appKeyFromTransmitterId, reply.getChallenge());
      }
    }
    else {
      final String key = validateWithAppKey(reply);
      if (key == null) {
        m_data.addWarning("Failed authentication with app keys.");
        // validateWithAppKey has already cleared both keys, so this retry sends a challenge
        // flagged for the transmitter-ID key.
        requestChallengeBasedOnKeyAvailability(ble);
      } else {
        // The reply's own challenge is encrypted with the matching key and returned as proof.
        sendHashFromDisplay(ble, key, reply.getChallenge());
      }
    }
  }

  private void requestChallengeBasedOnKeyAvailability(BleAdapter ble) {
    m_challenge = generateChallenge();
    byte[] request;
    if (m_data.getAppAuthenticationPrimaryKey() == null &&
        m_data.getAppAuthenticationSecondaryKey() == null) {
      m_data.setConnectStep(ConnectStep.AuthenticationSendChallengeWithTxId);
      m_controlPointGuard.reset(ConnectStep.AuthenticationSendChallengeWithTxIdWriteAck,
          ConnectStep.AuthenticationSendChallengeWithTxIdIndicate);
      request = AuthenticationControlPoint.createChallengeFromDisplayUsingTxId(m_challenge);
    } else {
      m_data.setConnectStep(ConnectStep.AuthenticationSendChallengeWithAppKey);
      m_controlPointGuard.reset(ConnectStep.AuthenticationSendChallengeWithAppKeyWriteAck,
          ConnectStep.AuthenticationSendChallengeWithAppKeyIndicate);
      request = AuthenticationControlPoint.createChallengeFromDisplayUsingAppKey(m_challenge);
    }

    ble.writeCharacteristic(Handle.AuthenticationControlPoint, request);
  }

  private void sendHashFromDisplay(final BleAdapter ble, final String appKey, final byte[] challengeValue) {
    try {
      byte[] encryptedChallenge = encryptChallenge(appKey.getBytes(StandardCharsets.US_ASCII), challengeValue);
      final byte[] request = AuthenticationControlPoint.createHashFromDisplay(encryptedChallenge);
      m_data.setConnectStep(ConnectStep.AuthenticationSendHashFromDisplay);
      m_controlPointGuard.reset(ConnectStep.AuthenticationSendHashFromDisplayWriteAck,
          ConnectStep.AuthenticationSendHashFromDisplayIndicate);
      ble.writeCharacteristic(Handle.AuthenticationControlPoint, request);
    } catch (GeneralSecurityException e) {
      m_data.setFailure("Error encrypting challenge value: " + e.getMessage(), e);
      ble.disconnect();
    }
  }

  private String validateWithAppKey(final AuthenticationControlPoint.ReplyToChallenge reply) {
    String key = m_data.getAppAuthenticationPrimaryKey();
    if (isValidReplyToChallenge(key, m_challenge, reply)) {
      m_data.log("Authenticated with primary key.");
      return key;
    }

    key = m_data.getAppAuthenticationSecondaryKey();

    // Both slots are cleared once the primary fails, even if the secondary then passes; after a
    // full failure the next challenge therefore uses the transmitter-ID key.
    m_data.setAppAuthenticationPrimaryKey(null);
    m_data.setAppAuthenticationSecondaryKey(null);

    if (isValidReplyToChallenge(key, m_challenge, reply)) {
      m_data.log("Authenticated with secondary key.");
      return key;
    }

    return null;
  }

  @Override
  public boolean isComplete() {
    return m_data.getConnectStep() == ConnectStep.AuthenticationEnd;
  }

  @Override
  public void onCharacteristicChanged(final BleAdapter ble, final Handle handle, final byte[] data) {
    m_controlPointGuard.evIndication(handle, data);
    m_controlPointGuard.process(ble);
  }

  @Override
  public void onCharacteristicChangedEnabled(final BleAdapter ble, final Handle handle, final int status) {
    if (!ble.isSuccess(status)) {
      m_data.setFailure("Failed to enable indications: 0x" + Integer.toHexString(status));
      ble.disconnect();
      return;
    }

    // The first challenge is sent only after indications are on, because replies reach the guard
    // through onCharacteristicChanged.
    m_data.setConnectStep(ConnectStep.AuthenticationControlPointIndicationsEnabled);
    requestChallengeBasedOnKeyAvailability(ble);
  }

  @Override
  public void onCharacteristicWrite(BleAdapter ble, final Handle handle, final byte[] data, final int status) {
    if (!ble.isSuccess(status)) {
      m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
      ble.disconnect();
    }
    else {
      m_controlPointGuard.evWriteResponse(handle, data, status);
      m_controlPointGuard.process(ble);
    }
  }

  @Override
  public void start(final BleAdapter ble) {
    m_data.setConnectStep(ConnectStep.AuthenticationStart);
    m_data.setConnectStep(ConnectStep.AuthenticationControlPointEnableIndications);
    ble.enableIndications(Handle.AuthenticationControlPoint);
  }

  private class ControlPointProcessor implements ControlPointGuard.Processor {

    @Override
    public void process(final BleAdapter ble, final byte[] data) {
      // Replies are told apart by their content, not by the current step; anything else only adds
      // a warning and leaves the step waiting.
      if (AuthenticationControlPoint.isReplyToChallenge(data)) {
        m_data.setConnectStep(ConnectStep.AuthenticationReceiveReplyToChallenge);
        processReplyToChallenge(ble, data);
      } else if (AuthenticationControlPoint.isAuthenticationStatus(data)) {
        m_data.setConnectStep(ConnectStep.AuthenticationReceiveAuthenticationStatus);
        processAuthenticationStatus(ble, data);
      } else {
        m_data.addWarning("Received unexpected response: " + ByteFormatter.toHexWithLength(data));
      }
    }
  }
}
