/*
 * Looks up attached USB devices in the shared deviceInfoList by vendor and product id, remembers
 * the chosen device in mDevice, and checks or requests permission for it through the UsbManager
 * passed to the constructor. detectAndSetSupportedDevice is the only step that sets mDevice, and
 * hasPermission reads that field, so the detection has to run first; requestDevicePermission runs
 * it itself. Every lookup reads deviceInfoList, which initUsbHelper loads, so that call must come
 * before any lookup.
 */
package com.garvelin.devicesync.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.Logging;
import com.garvelin.util.receiver.PermissionBroadcastReciever;

@TargetApi(12)
public class UsbHelperImpl extends UsbHelper {
    private static final Logging logger = Logging.getLoggerForThisClass();
    private final UsbManager mManager;
    private UsbDevice mDevice;

    public UsbHelperImpl(UsbManager manager) {
        mManager = manager;
    }

    @Override
    public SyncDeviceType getDeviceType(UsbDevice device) {
        logger.e("Finding " + device.getVendorId() + " " + device.getProductId());
        // The first entry whose ids match wins, so when two entries share a vendor and product id,
        // the one listed earlier in the XML is returned.
        for (VendorIdProductIdMeterTypeTriplet deviceType : deviceInfoList) {
            if (device.getVendorId() == deviceType.vendorId &&
                    device.getProductId() == deviceType.productId) {
                logger.d("Found USB device of type " + deviceType.syncDeviceType.uniqueName);
                return deviceType.syncDeviceType;
            }
        }
        logger.d("Did not find USB device " + device);
        return SyncDeviceType.NO_METER;
    }

    @Override
    public SyncDeviceType getDeviceTypeFromIntent(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        SyncDeviceType type = getDeviceType(device);
        return type;
    }

    @Override
    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    @Override
    public UsbManager getUsbManager() {
        return mManager;
    }

    @Override
    public boolean hasPermission() {
        boolean hasPermission = false;
        if (mDevice != null) {
            // This checks only the device stored by the last detection, not whatever device is
            // attached right now.
            hasPermission = mManager.hasPermission(mDevice);
        }
        return hasPermission;
    }

    @Override
    public void requestDevicePermission(Context context,
            final PermissionBroadcastReciever.PermissionResponseListener<Boolean> broadcastListener) {
        // Detection runs again here so that the check and the request apply to the device attached
        // now, not a stale mDevice.
        detectAndSetSupportedDevice();
        if (hasPermission()) {
            broadcastListener.onPermissionResponse(true, null);
        } else if (mDevice == null) {
            broadcastListener.onPermissionResponse(false, null);
        } else {
            // The listener fires once for the permission broadcast, and the answer comes from
            // asking the manager again through hasPermission rather than from the intent's
            // contents.
            PermissionBroadcastReciever.addOneTimeListenerAndBroadcast(context, USB_PERMISSION_ACTION,
                    intent -> broadcastListener.onPermissionResponse(hasPermission(), intent),
            pendingIntent -> mManager.requestPermission(mDevice, pendingIntent));
        }
    }

    @Override
    public SyncDeviceType detectAndSetSupportedDevice() {
        return detectAndSetSupportedDevice(SyncDeviceType.NO_METER);
    }

    /**
     * Prefers an entry whose type has the same meterTypeId as the current type, which matters when
     * one id pair is listed under several types. For example, if ids 10/20 map to types A then B
     * and B is current, B is returned; with NO_METER as current, or no such entry, the plain first
     * match is returned, which here is A.
     */
    public SyncDeviceType getDeviceType(UsbDevice device, SyncDeviceType currentSyncDeviceType) {
        if (currentSyncDeviceType != SyncDeviceType.NO_METER) {
            logger.e("Finding current USB device " + currentSyncDeviceType.uniqueName +
                    " with " + device.getVendorId() + " " + device.getProductId());
            for (VendorIdProductIdMeterTypeTriplet deviceType : deviceInfoList) {
                if (device.getVendorId() == deviceType.vendorId &&
                        device.getProductId() == deviceType.productId &&
                        deviceType.syncDeviceType.meterTypeId == currentSyncDeviceType.meterTypeId) {
                    logger.d("Found USB device of type " + deviceType.syncDeviceType.uniqueName);
                    return deviceType.syncDeviceType;
                }
            }
        }
        return getDeviceType(device);
    }

    @Override
    public SyncDeviceType detectAndSetSupportedDevice(SyncDeviceType currentSyncDeviceType) {
        if (mManager != null) {
            // The loop stops at the first supported device, so when several are attached the map's
            // iteration order decides which one is chosen.
            for (UsbDevice device : mManager.getDeviceList().values()) {
                SyncDeviceType deviceType = getDeviceType(device, currentSyncDeviceType);
                if (deviceType != SyncDeviceType.NO_METER) {
                    mDevice = device;
                    if (areSyncDeviceTypesEqual(deviceType, currentSyncDeviceType)) {
                        logger.d("Found USB meter of type " + deviceType + " but returning " +
                                currentSyncDeviceType);
                        return currentSyncDeviceType;
                    } else {
                        logger.d("Found USB meter of type " + deviceType);
                        return deviceType;
                    }
                }
            }
        }
        // Clearing mDevice makes hasPermission return false and makes requestDevicePermission
        // answer false at once when nothing supported is attached.
        mDevice = null;
        return SyncDeviceType.NO_METER;
    }

    @Override
    public boolean areSyncDeviceTypesEqual(SyncDeviceType a, SyncDeviceType b) {
        return a == b;
    }
}
