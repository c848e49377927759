package com.garvelin.devicesync.metersync;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.GarvelinConstants;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.AuthenticationProtocolOutOfDateException;
import com.garvelin.util.exception.GarvelinProtocolException;
import com.garvelin.util.exception.MicrocontrollerTimeoutException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages microcontroller protocol.
 */
public class MicrocontrollerCommunicator {

  // Communication Timeouts
  private final Timer microcontrollerTimer = new Timer();
  /**
   * Five retries per step: the sixth timer expiry without a reply ends the sync with
   * MicrocontrollerTimeoutException. Port configuration mismatches count against the same budget.
   */
  private static final int MICROCONTROLLER_TIMEOUT_MAXIMUM_COUNT = 5;
  /**
   * Milliseconds to wait for each reply. Every retry uses this value.
   */
  public static final int MICROCONTROLLER_TIMEOUT = 1500;
  /**
   * Retries of device information use MICROCONTROLLER_TIMEOUT, not this value.
   */
  public static final int MICROCONTROLLER_TIMEOUT_INITIAL = 2500;
  /**
   * Set on the Timer thread. It is volatile so other threads see it without taking
   * MICROCONTROLLER_LOCK.
   */
  volatile boolean timedOut;
  /**
   * Counts consecutive timeouts or mismatches for the current step. It is reset to 0 whenever a
   * step gets a good reply.
   */
  private volatile int nFailures;
  /**
   * Guards retryTimerTask and the switch to timedOut plus onError.
   */
  final Object MICROCONTROLLER_LOCK = new Object();

  private final DeviceCommunication devComm;
  private final GarvelinProtocolMeterSyncManager syncManager;
  private final MeterSyncProtocol meterSyncProtocol;

  private static final Logging logger = Logging.getLoggerForThisClass();

  private static final int AES_BLOCK_SIZE = 16;
  /**
   * At most one retry task is pending at a time. It is null after cancelRetryTimer.
   */
  private MicrocontrollerRetryTimerTask retryTimerTask;
  private final Context mContext;
  private MeterSyncProtocol.DeviceInformationResponse microcontrollerInfo;

  public MicrocontrollerCommunicator(DeviceCommunication devComm, GarvelinProtocolMeterSyncManager syncManager, MeterSyncProtocol meterSyncProtocol) {
    this.devComm = devComm;
    this.syncManager = syncManager;
    this.meterSyncProtocol = meterSyncProtocol;
    mContext = syncManager.getContext();
  }

  /**
   * Contains a task for handling unresponsive microcontroller.
   */
  private class MicrocontrollerRetryTimerTask extends TimerTask {
    private final GarvelinProtocolMeterSyncManager syncManager;

    public MicrocontrollerRetryTimerTask(GarvelinProtocolMeterSyncManager syncManager) {
      this.syncManager = syncManager;
    }
    @Override
    public void run() {
      // With a maximum of 5, expiries 1 to 5 resend and expiry 6 gives up.
      int failures;
      synchronized (MICROCONTROLLER_LOCK) {
        // A reply that cancelled this task has already handled the step.
        if (retryTimerTask != this) {
          return;
        }
        failures = ++nFailures;
      }
      if (failures <= MICROCONTROLLER_TIMEOUT_MAXIMUM_COUNT) {
        // Retry the last command
        if (syncManager.inState(GarvelinProtocolMeterSyncManager.State.CHECK_DEVICE_INFO)) {
          logger.w(Logging.Tags.NONE, "Microcontroller timeout. Retrying device information (" + nFailures + ")");
          requestDeviceInformation(MICROCONTROLLER_TIMEOUT);
        } else if (syncManager.inState(GarvelinProtocolMeterSyncManager.State.CONFIGURE_METER_PORT)) {
          logger.w(Logging.Tags.NONE, "Microcontroller timeout. Retrying configure meter port (" + nFailures + ")");
          configureMeterPort(syncManager.getMeter());
        } else if (syncManager.inState(GarvelinProtocolMeterSyncManager.State.CHECK_PORT_STATUS)) {
          logger.w("Microcontroller timeout. Retrying port status (" + nFailures + ")");
          requestPortStatus();
        } else if (syncManager.inState(GarvelinProtocolMeterSyncManager.State.BEGIN_AUTHENTICATION)) {
          logger.w("Microcontroller timeout. Retrying authentication challenge (" + nFailures + ")");
          requestAuthenticationChallenge();
        } else if (syncManager.inState(GarvelinProtocolMeterSyncManager.State.AUTHENTICATION_RESPONSE)) {
          logger.w("Microcontroller timeout. Retrying authentication response (" + nFailures + ")");
          sendAuthenticationResponse();
        } else {
          logger.e("Microcontroller timeout. Unknown microcontroller state.");
        }
      } else {
        // terminate the communication
        synchronized (MICROCONTROLLER_LOCK) {
          timedOut = true;
          logger.w("Microcontroller timed out.");
          syncManager.onError(new MicrocontrollerTimeoutException());
        }
      }
    }
  }

  /**
   * Cancels a microcontroller timeout retry timer
   */
  public void cancelRetryTimer() {
    // Monitors are reentrant, so resetMicrocontrollerTimer can call this while holding the lock.
    synchronized (MICROCONTROLLER_LOCK) {
      if (retryTimerTask != null) {
        // cancel() stops only a run that has not started. A run already in progress continues.
        retryTimerTask.cancel();
        retryTimerTask = null;
      }
    }
  }

  /**
   * Calls onSyncStart to invoke the correct packet device handler
   * @param device the smart device whose sync was initiated
   */
  public void establishLink(SyncDevice device) {
    logger.d("link established. start sync...");
    // A new link starts with the full retry budget.
    nFailures = 0;
    syncManager.enterState(GarvelinProtocolMeterSyncManager.State.LINK_ESTABLISHED);
    device.onSyncStart();
  }

  /**
   * Handles microcontroller information and requests port configurations
   * @param message the received message
   * @param device the smart device associated with the message
   */
  void onResponse(MeterSyncProtocol.DeviceInformationResponse message, SyncDevice device) {
    // Cancel first, or the pending timeout would resend a request that has already been answered.
    cancelRetryTimer();
    nFailures = 0;
    // Kept for getInfo(). It stays null until the first device information reply.
    microcontrollerInfo = message;
    logger.i(Logging.Tags.COMM_RECEIVE, message.toString());
    configureMeterPort(device);
  }

  /**
   * Requests microcontroller communication parameters with timeout
   * @param timeout time to wait for message response
   */
  public void requestDeviceInformation(int timeout) {
    logger.d(Logging.Tags.COMM_SEND, "Sending get device information command");
    // The timer is armed before sending. If a reply arrived before the timer existed, the timer
    // would fire later and resend the request.
    resetMicrocontrollerTimer(timeout);
    sendMessage(MeterSyncProtocol.buildGetDeviceInformationCommand());
  }

  /**
   * Sends a message to the microcontroller
   * @param message the message to be sent
   */
  void sendMessage(byte[] message) {
    // When devComm is null or the transport is down, the message is dropped. The armed timer still
    // drives retries.
    if (devComm != null) {
      TransportType transportType = syncManager.getTransportType();
      // Bluetooth with a stored address sends even if the transport status says it is unavailable.
      if ((transportType == TransportType.BLUETOOTH && AppPreferences.getBluetoothAddress(mContext) != null) || TransportStatusReceiver.getInstance().isTransportAvailable(transportType, mContext, true)) {
        devComm.sendSignal(message);
      }
    }
  }

  /**
   * Handles port configuration messages and requests a port status check
   * @param message the received message
   * @param device the smart device associated with the message
   * @throws GarvelinProtocolException
   */
  public void onResponse(MeterSyncProtocol.PortConfigurationResponse message, SyncDevice device) throws GarvelinProtocolException {
    cancelRetryTimer();
    // The port echoes its configuration. A mismatch with the requested configuration resends both
    // set and get.
    if (!message.getMeterPortConfig().equals(((MicrocontrollerCommunicationParameters)device.communicationParameters).meterPortConfig)) {
      // Checked before incrementing. Five mismatches retry and the sixth throws.
      if (nFailures >= MICROCONTROLLER_TIMEOUT_MAXIMUM_COUNT) {
        throw new GarvelinProtocolException("Could not confirm meter port configuration.");
      }
      nFailures++;
      logger.w(Logging.Tags.NONE, "Microcontroller timeout. Retrying configure meter port (" + nFailures + ")");
      configureMeterPort(device);
      return;
    }
    nFailures = 0;
    logger.i(Logging.Tags.COMM_RECEIVE, message.toString());
    requestPortStatus();
  }

  /**
   * Configures the microcontroller port based on the port configuration from the device
   * @param device to have port configuration for
   */
  private void configureMeterPort(SyncDevice device) {
    // The state is entered first so a timeout retries this step.
    syncManager.enterState(GarvelinProtocolMeterSyncManager.State.CONFIGURE_METER_PORT);
    // device.communicationParameters must be a MicrocontrollerCommunicationParameters, or the cast
    // throws ClassCastException.
    byte[] message = MeterSyncProtocol.buildSetPortConfigurationCommand(((MicrocontrollerCommunicationParameters)device.communicationParameters).meterPortConfig);
    logger.d(Logging.Tags.COMM_SEND, "Sending set port configuration command");
    sendMessage(message);
    message = MeterSyncProtocol.buildGetPortConfigurationCommand();
    logger.d(Logging.Tags.COMM_SEND, "Sending get port configuration command");
    // Only the get command is timed. Its reply confirms the set command.
    resetMicrocontrollerTimer(MICROCONTROLLER_TIMEOUT);
    sendMessage(message);
  }

  /**
   * Handles port status message
   * @param message received message
   * @param device smart device associated with the device
   */
  public void onResponse(MeterSyncProtocol.PortStatusResponse message, SyncDevice device) {
    cancelRetryTimer();
    nFailures = 0;
    logger.i(Logging.Tags.COMM_RECEIVE, message.toString());
    requestAuthenticationChallenge();
  }

  /**
   * Request the microcontroller to begin the authentication process
   */
  private void requestAuthenticationChallenge() {
    syncManager.enterState(GarvelinProtocolMeterSyncManager.State.BEGIN_AUTHENTICATION);
    logger.d(Logging.Tags.COMM_SEND, "Sending begin authentication command");
    resetMicrocontrollerTimer(MICROCONTROLLER_TIMEOUT);
    sendMessage(MeterSyncProtocol.buildBeginAuthenticationCommand());
  }

  /**
   * Requests the microcontroller port status
   */
  private void requestPortStatus() {
    syncManager.enterState(GarvelinProtocolMeterSyncManager.State.CHECK_PORT_STATUS);
    logger.d(Logging.Tags.COMM_SEND, "Sending get port status command");
    resetMicrocontrollerTimer(MICROCONTROLLER_TIMEOUT);
    sendMessage(MeterSyncProtocol.buildGetPortStatusCommand());
  }

  /**
   * Handles authentication challenge response
   * @param message the received message
   * @throws GarvelinProtocolException
   */
  public void onResponse(MeterSyncProtocol.ReturnAuthenticationChallenge message) throws GarvelinProtocolException {
    cancelRetryTimer();
    // Only authentication versions up to 1 are handled.
    if (message.getAuthenticationVersion() > 1) {
      throw new AuthenticationProtocolOutOfDateException();
    }

    byte[] challenge = message.getAuthenticationChallenge();
    // Key and IV both come from the challenge, so both ends derive the same values.
    SecretKey key = computeAesKey(challenge);
    IvParameterSpec iv = computeInitializationVector(challenge);
    // Null means a JCA algorithm lookup or initialisation failed.
    if (key == null || iv == null) {
      throw new GarvelinProtocolException("Authentication error.");
    }

    try {
      Cipher decryptionEngine = Cipher.getInstance("AES/CBC/NoPadding");
      decryptionEngine.init(Cipher.DECRYPT_MODE, key, iv);
      meterSyncProtocol.setDecryptionEngine(decryptionEngine);
      // update() leaves the CBC chain open. The installed decryption engine therefore continues
      // from the device authentication block.
      if (!MeterSyncProtocol.authenticationMagicIsValid(decryptionEngine.update(message.getDeviceAuthentication()))) {
        throw new GarvelinProtocolException("Authentication error.");
      }

      // A separate cipher with the same key and IV, so its chain starts fresh.
      Cipher encryptionEngine = Cipher.getInstance("AES/CBC/NoPadding");
      encryptionEngine.init(Cipher.ENCRYPT_MODE, key, iv);
      meterSyncProtocol.setEncryptionEngine(encryptionEngine);
      nFailures = 0;
      sendAuthenticationResponse();
    } catch (GeneralSecurityException e) {
      throw new GarvelinProtocolException(e);
    }
  }

  /**
   * Sends authentication response
   */
  private void sendAuthenticationResponse() {
    syncManager.enterState(GarvelinProtocolMeterSyncManager.State.AUTHENTICATION_RESPONSE);
    logger.d(Logging.Tags.COMM_SEND, "Sending authentication response");
    resetMicrocontrollerTimer(MICROCONTROLLER_TIMEOUT);
    sendMessage(meterSyncProtocol.buildAuthenticationResponse());
  }

  /**
   * Sets microcontroller timeout
   * @param timeout the timeout in ms
   */
  private void resetMicrocontrollerTimer(int timeout) {
    synchronized (MICROCONTROLLER_LOCK) {
      // Only one timeout stays pending.
      cancelRetryTimer();
      // A new task every time, because a TimerTask that has been scheduled or cancelled cannot be
      // scheduled again.
      retryTimerTask = new MicrocontrollerRetryTimerTask(syncManager);
      microcontrollerTimer.schedule(retryTimerTask, timeout);
    }
  }

  /**
   * Creates AES encryption key
   * @param challenge bytes used as basis for the AES key
   * @return the SecretKey
   */
  private static SecretKey computeAesKey(byte[] challenge) {
    byte[] hash;
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(GarvelinConstants.MICROCONTROLLER_KEY, "HmacSHA1"));
      hash = mac.doFinal(challenge);
    } catch (Exception e) {
      return null;
    }
    // HMAC-SHA1 gives 20 bytes. The first 128/8 = 16 bytes form an AES-128 key.
    return new SecretKeySpec(hash, 0, 128/8, "AES");
  }

  /**
   * Computes AES initialization vector
   * @param challenge bytes used as basis for the IV
   * @return the initialization vector
   */
  private static IvParameterSpec computeInitializationVector(byte[] challenge) {
    byte[] hash;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA1");
      digest.update(challenge);
      hash = digest.digest();
    } catch (Exception e) {
      return null;
    }
    // SHA-1 gives 20 bytes. The first 16 bytes form one AES block of IV.
    return new IvParameterSpec(hash, 0, AES_BLOCK_SIZE);
  }

  /**
   * Null until a device information reply has been handled.
   */
  public MeterSyncProtocol.DeviceInformationResponse getInfo() {
    return microcontrollerInfo;
  }

  public MeterSyncProtocol getMeterSyncProtocol() {
    return meterSyncProtocol;
  }
}
