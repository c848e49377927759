/*
 * Gets an IBF file from an Insulet device on a worker thread and passes its raw bytes to the
 * listener. initializeCommunication must run first: it stores the context and sync manager, and
 * the meter type's test-device flag decides between a bundled raw resource and a real transfer. In
 * a real transfer, the INSULET_OMNIPOD type reads the file from local storage, and every other
 * type pulls it over USB MTP from the first storage. Failures are reported through the sync
 * manager's onError rather than thrown. Outbound signals are ignored, and stopping only stops the
 * native engine.
 */
package com.garvelin.devicesync.metersync.insulet;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.util.Log;

import com.garvelin.devicesync.R;
import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.devicesync.util.StorageUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.OmniPodException;
import com.garvelin.util.exception.UsbCableUnpluggedException;
import com.fenlevio.fensalor.jni.INativeEngine;
import com.fenlevio.fensalor.jni.StandInNativeEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class InsuletDeviceCommunication extends ThreadedDeviceCommunication {
    public static final String TAG = "InsuletDeviceCom";

    private static final String IBF_FILE_EXTENSION = ".ibf";

    /**
     * In this class the engine is used only in stopCommunication.
     */
    private final INativeEngine nativeEngine = new StandInNativeEngine();

    private Context context;
    private SyncManager mSyncManager;
    /**
     * This is set in initializeCommunication and read in run to choose the data source.
     */
    private boolean mUseLocalIbf;

    public InsuletDeviceCommunication(DeviceCommunicationListener deviceCommunicationListener) {
        super(deviceCommunicationListener);
    }

    private void getIbfData() {
        try {
            SyncDeviceType deviceType = mSyncManager.getMeter().syncDeviceType;
            // OMNIPOD files come from local storage; every other non-test type goes through USB
            // MTP.
            if (deviceType.equals(SyncDeviceType.INSULET_OMNIPOD)) {
                ByteBuffer ibfFile = StorageUtility.getIBFFile(context);
                deviceCommunicationListener.onBytesReceived(ibfFile.array());
            } else {
                // The helper is initialized with the activity on every fetch, before any device is
                // detected.
                UsbHelper.initUsbHelper(mSyncManager.getActivity());
                UsbHelper.getInstance().detectAndSetSupportedDevice();
                UsbDevice usbDevice = UsbHelper.getInstance().getUsbDevice();
                // The device is opened only if one was detected; a missing device or a failed open
                // both end in UsbCableUnpluggedException.
                UsbDeviceConnection connection = usbDevice == null ? null :
                        UsbHelper.getInstance().getUsbManager().openDevice(usbDevice);
                if (connection != null && usbDevice != null) {
                    MtpDevice mtpDevice = new MtpDevice(usbDevice);
                    // The finally block closes the MTP device on every path after it is created,
                    // including the error paths.
                    try {
                    if (mtpDevice.open(connection)) {
                        int[] storageIds = mtpDevice.getStorageIds();
                        if (storageIds != null && storageIds.length > 0) {
                            // Only the first storage is searched, and a parent handle of 0 lists
                            // only the root objects.
                            List<MtpObjectInfo> infoList = this.getObjectList(mtpDevice, storageIds[0], 0);
                            // The last IBF file in the list is the one that gets synced.
                            MtpObjectInfo info = this.getLastIbfFile(infoList);
                            if (info != null) {
                                // The object is read using its compressed size as the length.
                                byte[] fileBytes = mtpDevice.getObject(info.getObjectHandle(),
                                        info.getCompressedSize());
                                if (fileBytes != null && fileBytes.length > 0) {
                                    SignalUtility.byteArrayToString(fileBytes);
                                    deviceCommunicationListener.onBytesReceived(fileBytes);
                                } else {
                                    mSyncManager.onError(new OmniPodException("Corrupted IBF file."));
                                }
                            } else {
                                mSyncManager.onError(new OmniPodException("There is no IBF file on the device."));
                            }
                        } else {
                            mSyncManager.onError(new OmniPodException("Can't fetch storageIds"));
                        }
                    } else {
                        Log.e(TAG, "Not able to open MTP device");
                        mSyncManager.onError(new OmniPodException("Not able to open MTP device"));
                    }
                    } finally {
                        mtpDevice.close();
                    }
                } else {
                    mSyncManager.onError(new UsbCableUnpluggedException());
                }
            }
        } catch (OmniPodException | UsbCableUnpluggedException e) {
            e.printStackTrace();
            mSyncManager.onError(e);
        } catch (IOException e) {
            e.printStackTrace();
            mSyncManager.onError(new OmniPodException());
        }
    }

    private MtpObjectInfo getLastIbfFile(List<MtpObjectInfo> objectList) {
        // The scan runs from the end, so the last match wins: for [a.ibf, log.txt, b.ibf] it
        // returns b.ibf. The match uses contains, so a name like x.ibf.bak also matches.
        for (int i = objectList.size()-1; i > -1; i--) {
            if (objectList.get(i).getName().contains(IBF_FILE_EXTENSION)) {
                return objectList.get(i);
            }
        }
        return null;
    }

    private void getLocalIbf() {
        InputStream inputStream = null;

        int file = 0;

        // TEST_DASH maps to the dash resource and TEST_OMNIPOD_MGDL to mgdl_new; any other test
        // type falls back to mmol_new.
        if (mSyncManager.getMeter().syncDeviceType == SyncDeviceType.TEST_DASH) {
            file = R.raw.dash;
        } else if (mSyncManager.getMeter().syncDeviceType == SyncDeviceType.TEST_OMNIPOD_MGDL) {
            file = R.raw.mgdl_new;
        } else {
            file = R.raw.mmol_new;
        }

        try {
            inputStream = context.getResources().openRawResource(file);
            // The whole resource is read into memory and delivered in a single onBytesReceived
            // call.
            deviceCommunicationListener.onBytesReceived(IOUtils.toByteArray(inputStream));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mSyncManager.onError(new OmniPodException());
        } catch (IOException e) {
            e.printStackTrace();
            mSyncManager.onError(new OmniPodException());
        } finally {
            // A failure to close is only printed, since the bytes have already been delivered or
            // the error reported.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private List<MtpObjectInfo> getObjectList(MtpDevice device, int storageId, int parentHandle) {
        if (device == null) return Collections.emptyList();
        // Format 0 asks for all formats, and parent 0 is mapped to -1 (0xFFFFFFFF), which MTP
        // treats as the storage root.
        int[] handles = device.getObjectHandles(storageId, 0, parentHandle==0?-1:parentHandle);
        if (handles == null) return Collections.emptyList();
        List<MtpObjectInfo> list = new ArrayList<>(handles.length);
        for (int h : handles) {
            MtpObjectInfo info = device.getObjectInfo(h);
            // Objects whose info cannot be read are skipped, so the list can be shorter than the
            // handle array.
            if (info == null) {
                Log.w(TAG, "getObjectInfo failed");
            } else {
                list.add(info);
            }
        }
        return list;
    }

    @Override
    public int getMaxParsedByteCount() {
        return 0;
    }

    @Override
    public void initializeCommunication(Context context, SyncManager syncManager) {
        this.context = context;
        this.mSyncManager = syncManager;
        // Test device types read bundled resources instead of talking to hardware.
        mUseLocalIbf = syncManager.getMeter().syncDeviceType.isTestDevice();
    }

    @Override
    public void run() {
        // With no listener the thread exits without reporting an error.
        if (deviceCommunicationListener == null) {
            return;
        }

        if (mUseLocalIbf) {
            getLocalIbf();
        } else {
            getIbfData();
        }
    }

    @Override
    public void sendSignal(byte[] bytes) {}

    @Override
    public void stopCommunication() {
        nativeEngine.stop();
    }
}
