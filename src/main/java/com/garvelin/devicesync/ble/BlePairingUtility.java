/*
 * Pairs one BLE device and reports the outcome to a listener, and offers static checks over the
 * stored set of paired devices. Calling pairMeterSyncBlue first makes pair only record the
 * address; otherwise pair registers a bond-state receiver, starts bonding and schedules a timeout.
 * The receiver or the timeout task then calls publishResults, which unregisters the receiver,
 * timer and EventBus subscription, notifies the listener and logs an analytics event. The device
 * address, device type and MeterSync BLUE flag are shared fields that publishResults reads to
 * build its report.
 */
package com.garvelin.devicesync.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.preferences.AppPreferences;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.localpersistence.BleMeterStorageManager;
import com.garvelin.localpersistence.DeviceListManager;
import com.garvelin.localpersistence.StoredBleAddress;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BlePairingUtility {
  private final Logging logger = Logging.getLoggerForThisClass();

  /**
   * Delay in milliseconds, as Timer.schedule takes it, so the timeout fires 7 seconds after
   * bonding starts.
   */
  private static final int BOND_TIMEOUT = 7000;

  private final Context mContext;
  /**
   * Set to true when pair starts and back to false in publishResults.
   */
  private boolean mPairInProgress;
  private BluetoothAdapter mBluetoothAdapter;
  private String mBluetoothDeviceAddress;
  private SyncDeviceType mSyncDeviceType;
  private Timer mBondTimeoutTimer;
  private BondTimeoutTask mBondTimeoutTask;
  private Date mSyncStartDate;
  /**
   * Receives the pairing outcome; removeListener clears it, after which publishResults skips the
   * callback and the analytics event.
   */
  private BleScanner.BleScannerListener mListener;
  private boolean mIsMsbPairing;

  /**
   * Listens for bonding changes
   */
  private final BroadcastReceiver mBondingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Any bond-state change cancels the timeout, so once a NONE to BONDING broadcast arrives,
      // only a later broadcast can finish the pairing.
      if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        cancelBondTimeoutTimer();
        // A missing extra yields BluetoothDevice.ERROR, which matches neither branch below, so no
        // result is published.
        final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        // Only the BONDING to BONDED step counts as success; for example, NONE to BONDING just
        // cancels the timer and keeps waiting.
        if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
          // Records the address with its device type so the static helpers below can find this
          // device later.
          BleMeterStorageManager.putBleMeter(mContext, mBluetoothDeviceAddress, mSyncDeviceType);
          publishResults(true, BleSyncService.PairingResult.SUCCESS);
        } else if (bondState == BluetoothDevice.BOND_NONE && (previousBondState == BluetoothDevice.BOND_BONDED || previousBondState == BluetoothDevice.BOND_BONDING)) {
          logger.e("Bonding failed");
          publishResults(false, BleSyncService.PairingResult.DISCONNECTED);
        }
      }
    }
  };

  /**
   * Requires a context and a listener that receives the pairing results; throws if either is missing.
   */
  public BlePairingUtility(Context context, SyncDeviceType syncDeviceType,
                           BleScanner.BleScannerListener listener) {
    mContext = context;
    mSyncDeviceType = syncDeviceType;
    mListener = listener;
    // A null context or listener throws before the timer, adapter and EventBus registration are
    // set up.
    if (mContext == null || mListener == null) {
      throw new IllegalStateException("Please set context and bleConnectListener!");
    } else {
      mBondTimeoutTimer = new Timer();
      final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bluetoothManager.getAdapter();
      if (mBluetoothAdapter == null) {
        // With no adapter, the listener gets BLE_UNAVAILABLE during construction.
        publishResults(false, BleSyncService.PairingResult.BLE_UNAVAILABLE);
      }
    }

    EventBus.getDefault().register(this);
    logger.d("BLEREFACTOR registering BlePairingUtility eventbus");
  }

  private void cancelBondTimeoutTimer() {
    if (mBondTimeoutTask != null) {
      mBondTimeoutTask.cancel();
      mBondTimeoutTask = null;
    }
  }

  /**
   * Gets the first paired Accu-Chek meter.
   *
   * @return the paired BLE Accu-Chek type, or SyncDeviceType.NO_METER if there isn't a paired meter
   */
  public static SyncDeviceType getPairedAccuChekDevice(Context context) {
    // Returns the first Accu-Chek type in the order this set iterates; an empty set yields
    // NO_METER.
    Set<String> deviceAddresses = AppPreferences.getBleMeters(context);
    for (String deviceAddress : deviceAddresses) {
      SyncDeviceType syncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(context, deviceAddress);
      if (SyncDeviceType.isBleAccuChek(syncDeviceType)) {
        return syncDeviceType;
      }
    }
    return SyncDeviceType.NO_METER;
  }

  /**
   * Gets whether a BLE Accu-Chek meter is paired.
   */
  public static boolean isAccuChekPaired(Context context) {
    Set<String> deviceAddresses = AppPreferences.getBleMeters(context);
    for (String deviceAddress : deviceAddresses) {
      SyncDeviceType syncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(context, deviceAddress);
      if (SyncDeviceType.isBleAccuChek(syncDeviceType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a paired BLE device matching the given syncDeviceType exists.
   */
  public static boolean isBleSyncDeviceTypePaired(Context context, SyncDeviceType syncDeviceType) {
    Set<String> deviceAddresses = AppPreferences.getBleMeters(context);
    for (String deviceAddress : deviceAddresses) {
      SyncDeviceType pairedDevice = BleMeterStorageManager.getSyncDeviceForAddress(context, deviceAddress);
      // Compares the stored type and the argument by reference with ==.
      if (pairedDevice == syncDeviceType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether a Dexcom transmitter is among the paired BLE devices.
   */
  public static boolean isDexcomTransmitterPaired(Context context) {
    Set<String> deviceAddresses = AppPreferences.getBleMeters(context);
    for (String deviceAddress : deviceAddresses) {
      SyncDeviceType syncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(context, deviceAddress);
      if (syncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
        return true;
      }
    }
    return false;
  }

  public static boolean isMeterSyncBluePaired(Context context) {
    // A stored address counts as paired; pair stores it through setBluetoothAddress in MeterSync
    // BLUE mode.
    return ((AppPreferences.getBluetoothAddress(context)) != null);
  }

  /**
   * True if MeterSync BLUE is not paired and a stored meter uses a microcontroller transport that has not had its first sync.
   */
  public static boolean isMscUser(Context context) {
    // When MeterSync BLUE is paired, the meter table is not queried.
    if (isMeterSyncBluePaired(context)) {
      return false;
    }

    try {
      List<GKMeter> meters = DatabaseHelper.getHelper(context).getMeterDao().queryBuilder().query();

      for (GKMeter meter : meters) {
        SyncDeviceType meterSync = DeviceListManager.getByName(context, meter.name);

        // For example, one stored meter with a MICROCONTROLLER transport whose first sync is still
        // false makes this return true.
        if (meterSync.transportType.equals(TransportType.MICROCONTROLLER)) {
          if (!SyncDeviceStorageManager.getFirstSync(context, meterSync)) {
            return true;
          }
        }
      }
    } catch (SQLException e) {
      // A database error is printed and the method falls through to false.
      e.printStackTrace();
    }

    return false;
  }

  public static boolean isMultiBleCapableDevicePaired(Context context, SyncDeviceType checkSyncType) {
    // Types that don't support multiple BLE meters are never reported as paired.
    if (!checkSyncType.supportsMultipleBleMeter()) {
      return false;
    }
    Set<String> deviceAddresses = AppPreferences.getBleMeters(context);
    for (String deviceAddress : deviceAddresses) {
      SyncDeviceType pairedDevice = BleMeterStorageManager.getSyncDeviceForAddress(context, deviceAddress);
      // The GUID stored for the requested type is compared with the GUID stored for each address;
      // a match needs both the same type and equal, non-null GUIDs.
      String pairedGuid = BleMeterStorageManager.getBleGuid(context, checkSyncType);
      String checkGuid = new StoredBleAddress(context, deviceAddress).getGuid();
      if (pairedDevice == checkSyncType && pairedGuid != null && pairedGuid.equals(checkGuid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pairs the device with the given mac address. MeterSync BLUE pairing only stores the address;
   * other devices are bonded and the result arrives through the bonding receiver or the bond timeout.
   *
   * @param deviceAddress
   */
  private void pair(String deviceAddress) {
    mPairInProgress = true;
    logger.d("BLEREFACTOR BlePairingUtility.pair 1. mPairInProgress: " + mPairInProgress);
    // Returns without publishing a result, so the listener is not called for these cases.
    if (mBluetoothAdapter == null || deviceAddress == null) {
      logger.w("BluetoothAdapter not initialized or unspecified address.");
      return;
    }

    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
    if (device == null) {
      logger.w("Device not found. Unable to pair.");
      return;
    } else {
      logger.d("BLEREFACTOR BlePairingUtility.pair 2");
      // Stored before any result is published so publishResults can look up the device and the
      // receiver can save its address.
      mBluetoothDeviceAddress = deviceAddress;
      if (mIsMsbPairing) {
        //MeterSync BLUE is not bonded, its address is just recorded
        AppPreferences.setBluetoothAddress(mContext, deviceAddress);
        publishResults(true, BleSyncService.PairingResult.SUCCESS);
      } else {
        // Registered before createBond so a bond-state broadcast sent right after the call is not
        // missed.
        mContext.registerReceiver(mBondingReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        //Begin pairing
        boolean bondingFailedImmediately = !device.createBond();
        logger.d("BLEREFACTOR BlePairingUtility.pair bondingFailedImmediately: " + bondingFailedImmediately);
        if (bondingFailedImmediately) {
          //If false, the attempt to start bonding failed immediately.
          publishResults(false, BleSyncService.PairingResult.DISCONNECTED);
        } else {
          // The timeout is started only when createBond reported that bonding began.
          scheduleBondTimeoutTimer();
        }
      }
    }
  }

  private void publishResults(boolean result, BleSyncService.PairingResult pairingResult) {
    // Runs for every outcome, so teardown happens whether pairing succeeded or failed.
    mPairInProgress = false;
    logger.d("BLEREFACTOR unregisterReceivers called from publishResults with pairingResult: " + pairingResult.name());
    // Safe to reach when the receiver was never registered, since unregisterReceivers catches
    // IllegalArgumentException.
    unregisterReceivers();
    if (mListener != null) {
      BluetoothDevice bluetoothDevice = null;
      if (mBluetoothAdapter != null && mBluetoothDeviceAddress != null) {
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
      }
      mListener.onBleScanReceived(result, pairingResult, bluetoothDevice);
      // A null type is mapped to NO_METER so its uniqueName can be read for the event.
      SyncDeviceType syncDeviceType = (mSyncDeviceType == null) ? SyncDeviceType.NO_METER : mSyncDeviceType;
      String deviceNameParam = mIsMsbPairing ? "MSB" : syncDeviceType.uniqueName;
      EventLogging.ParamMap params = new EventLogging.ParamMap();
      params.put(EventLoggingConstants.EventProperty.PAIRING_SUCCESSFUL, result);
      // mSyncStartDate is assigned only in pairMeterSyncBlue, so for a bonded pairing it is still
      // null here.
      params.put(EventLoggingConstants.EventProperty.PAIRING_START_TIMESTAMP, DateUtil.formatDateAsExtendedISO8601String(mSyncStartDate));
      params.put(EventLoggingConstants.EventProperty.DEVICE_NAME, deviceNameParam);
      EventLogging.logEventWithParameters(EventLoggingConstants.AnalyticsEvent.BLE_PAIRING, params);
    }
  }

  private void scheduleBondTimeoutTimer() {
    // Cancelling first keeps at most one timeout task pending.
    cancelBondTimeoutTimer();
    mBondTimeoutTask = new BondTimeoutTask();
    mBondTimeoutTimer.schedule(mBondTimeoutTask, BOND_TIMEOUT);
  }

  /**
   * Runs on the Timer's background thread, so a timeout result and its listener callback arrive
   * off the calling thread.
   */
  private class BondTimeoutTask extends TimerTask {
    @Override
    public void run() {
      // Only Accu-Chek types fail on timeout; for other types the timeout does nothing and the
      // result waits for a bond broadcast.
      if (SyncDeviceType.isAccuChek(mSyncDeviceType)) {
        logger.e("Unable to bond to device.");
        publishResults(false, BleSyncService.PairingResult.DISCONNECTED);
      }
    }
  }

  /**
   * Sets up MeterSync BLUE mode and the start time used in the analytics event, but starts no
   * pairing itself.
   */
  public void pairMeterSyncBlue() {
    this.mSyncStartDate = new Date();
    mIsMsbPairing = true;
  }

  public void unregisterReceivers() {
    try {
      // Throws IllegalArgumentException when the receiver was not registered, such as in MeterSync
      // BLUE mode or after an earlier unregister.
      mContext.unregisterReceiver(mBondingReceiver);
    } catch (IllegalArgumentException e) {
      logger.w("Bonding completed receiver not registered");
    }
    // Timer.cancel discards the timer, so a later schedule call on this instance throws
    // IllegalStateException.
    mBondTimeoutTimer.cancel();

    EventBus.getDefault().unregister(this);
    logger.d("BLEREFACTOR UNregistering BlePairingUtility eventbus");
  }

  /**
   * Clears the listener so no further results are reported.
   */
  public void removeListener() {
    mListener = null;
  }
}
