package com.garvelin.devicesync.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garvelin.devicesync.R;
import com.garvelin.localpersistence.DeviceListManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.receiver.PermissionBroadcastReciever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class UsbHelper {
    private static final Logging logger = Logging.getLoggerForThisClass();

    static Logging getLogger() {
        return logger;
    }

    /**
     * The broadcast action used for the USB permission request and its one-time listener. The
     * sender and the receiver must use the same string.
     */
    static final String USB_PERMISSION_ACTION = "com.android.example.USB_PERMISSION";
    private static final String USB_HOST_FEATURE = "android.hardware.usb.host";
    private static UsbHelper instance = null;

    /** List containing (vendorId, productId, meterName) for all of the their respective USB device */
    static List<VendorIdProductIdMeterTypeTriplet> deviceInfoList;

    /**
     * @return true if device supports the Usb Host feature, false otherwise.
     */
    public static boolean deviceSupportsUsbHostMode(Context context) {
        return context.getPackageManager().hasSystemFeature(USB_HOST_FEATURE);
    }

    /**
     * Returns an instance of this class.  Should check that a valid
     * class is initialized in this class before calling this method by
     * calling {@link #initUsbHelper(Context)}
     * During testing, returns a UsbHelperImpl without a UsbManager if none was initialized.
     * @return Default instance of this class.
     */
    public static UsbHelper getInstance() {
        // Outside tests this returns null until initUsbHelper has run. Under test, a lazily built
        // UsbHelperImpl with a null manager is returned so callers get a usable object.
        if (MockUtil.isRunningTest() && instance == null) {
            instance = new UsbHelperImpl(null);
        }
        return instance;
    }

    /**
     * Initializes this class with an implementation suited to whether the device
     * supports USB host mode, and loads the USB device list.  All subsequent calls
     * to {@link #getInstance()} will return this instance.
     * @param context Application context to help us with our checking
     */
    @TargetApi(12)
    public static void initUsbHelper(Context context) {
        // The implementation is chosen only once. Later calls keep the first instance even if
        // given a different context.
        if (instance == null) {
            if (deviceSupportsUsbHostMode(context)) {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                instance = new UsbHelperImpl(manager);
            } else {
                instance = new UsbHelperStub();
            }
        }
        // The device list is loaded once and wrapped unmodifiable, so later changes must replace
        // the reference rather than mutate it.
        if (deviceInfoList == null) {
            deviceInfoList = Collections.unmodifiableList(parseDeviceInfo(context,
                    context.getResources().getXml(R.xml.device_list)));
        }
    }

    private static List<VendorIdProductIdMeterTypeTriplet> parseDeviceInfo(Context context,
                XmlResourceParser parser) {
        final List<VendorIdProductIdMeterTypeTriplet> list = new ArrayList<>();
        try {
            // Entries are added as they are parsed. If parsing fails midway, the list keeps
            // everything read so far, and the exception is logged below rather than thrown.
            XmlParsing.parseAllTags("usb-device", "resources", parser, (XmlResourceParser innerParser) -> {
                // A missing vendor-id or product-id attribute becomes -1. The triplet constructor
                // only warns about it, so the entry is still added.
                final int vendorId = innerParser.getAttributeIntValue(null,
                        "vendor-id", -1);
                final int productId = innerParser.getAttributeIntValue(null,
                        "product-id", -1);
                // Each uniqueName element inside a usb-device adds its own triplet, reusing that
                // element's vendor and product ids.
                XmlParsing.parseTag("uniqueName", innerParser, (XmlResourceParser innestParser) -> {
                    String uniqueName = innestParser.nextText();
                    list.add(new VendorIdProductIdMeterTypeTriplet(context, vendorId, productId,
                            uniqueName));
                });
            });
        } catch (XmlPullParserException e) {
            logger.e("Device list XML is not readable or is not formatted correctly. May not be "
                    + "able to communicate with all USB devices", e);
        } catch (IOException e) {
            logger.e("Problem reading device list XML. May not be able to communicate with all USB devices.", e);
        }
        return list;
    }

    /**
     * Maps one vendor/product id pair to a device type resolved by name from DeviceListManager.
     * Several entries may share the same ids.
     */
    public static class VendorIdProductIdMeterTypeTriplet {
        public VendorIdProductIdMeterTypeTriplet(Context context, int vendorId, int productId,
                                                 String uniqueName) {
            this.vendorId = vendorId;
            this.productId = productId;
            syncDeviceType = DeviceListManager.getByName(context, uniqueName);
            // A suspect entry is only logged. It is still built and kept, so lookups may match it.
            if (vendorId < 0 || productId <0
                    || syncDeviceType == SyncDeviceType.NO_METER
                    || syncDeviceType.transportType != TransportType.USB) {
                logger.w("Device list XML entry with vendorId = " + vendorId + ", productId = " +
                    productId + ", and uniqueName = " + uniqueName + " is probably invalid");
            }
        }
        public final int vendorId;
        public final int productId;
        public final SyncDeviceType syncDeviceType;

        @Override
        public boolean equals(Object obj) {
            // Instances of any other type fall back to identity comparison, so they compare
            // unequal.
            if (obj instanceof VendorIdProductIdMeterTypeTriplet) {
                VendorIdProductIdMeterTypeTriplet other = (VendorIdProductIdMeterTypeTriplet)obj;
                return other.syncDeviceType == this.syncDeviceType && other.vendorId == this.vendorId &&
                        other.productId == this.productId;
            }
            return super.equals(obj);
        }
    }

    /**
     * Returns the device type of the given device based off of the VendorId and ProductId
     * This can return NO_METER if we can't find a matching device type.
     */
    public abstract SyncDeviceType getDeviceType(UsbDevice device);

    /**
     * Returns the device type of the device in the given intent based off of the VendorId and ProductId
     * This can return NO_METER if we can't find a matching device type.
     */
    public abstract SyncDeviceType getDeviceTypeFromIntent(Intent intent);

    /**
     * Requests that the user permits our app to talk to the device, if we don't already have
     * permission.  When done, we'll call the broadcastListener with whether we have
     * permission or not.
     * @param context Application context
     * @param broadcastListener BroadcastListener to call when permission is granted or rejected.
     */
    public abstract void requestDevicePermission(Context context,
            PermissionBroadcastReciever.PermissionResponseListener<Boolean> broadcastListener);

    /**
     * Iterates through all available USB devices and selects the device if it is a USB meters
     * @return The device type of the selected device or NO_METER if can't find a supported device.
     */
    public abstract SyncDeviceType detectAndSetSupportedDevice();

    /**
     * Iterates through all available USB devices and selects the device if it's the currentSyncDeviceType.
     * If it cannot find a match, it will return a different supported device
     * @param currentSyncDeviceType currentSyncDeviceType for the meter with meterTypeId that is preffered to connect to
     * @return The device type of the selected device or NO_METER if can't find a supported device.
     */
    public abstract SyncDeviceType detectAndSetSupportedDevice(SyncDeviceType currentSyncDeviceType);

    /**
     * Returns whether we have permission to talk to the currently detected device in the
     * supported device list
     * @return true if we have permission, false otherwise
     */
    public abstract boolean hasPermission();

    /**
     * @return A reference to the detected USB Device
     */
    public abstract UsbDevice getUsbDevice();

    /**
     * @return A reference to the Android UsbManager in use.
     */
    public abstract UsbManager getUsbManager();

    /**
     * Returns whether the two device types are treated as the same.
     * @return true if matches
     */
    public abstract boolean areSyncDeviceTypesEqual(SyncDeviceType a, SyncDeviceType b);

    public static class UsbHelperStub extends UsbHelper {
        @Override
        public SyncDeviceType getDeviceType(UsbDevice device) {
            return SyncDeviceType.NO_METER;
        }

        @Override
        public SyncDeviceType getDeviceTypeFromIntent(Intent intent) {
            return SyncDeviceType.NO_METER;
        }

        @Override
        public void requestDevicePermission(Context context,
                                            PermissionBroadcastReciever.PermissionResponseListener<Boolean> broadcastListener) {
            // With no USB host support, permission is reported as denied at once, with no intent.
            // A null listener is skipped.
            if (broadcastListener != null) {
                broadcastListener.onPermissionResponse(false, null);
            }
        }

        @Override
        public SyncDeviceType detectAndSetSupportedDevice(SyncDeviceType currentSyncDeviceType) {
            return SyncDeviceType.NO_METER;
        }

        @Override
        public boolean hasPermission() {
            return false;
        }

        @Override
        public SyncDeviceType detectAndSetSupportedDevice() {
            return SyncDeviceType.NO_METER;
        }

        @Override
        public boolean areSyncDeviceTypesEqual(SyncDeviceType a, SyncDeviceType b) {
            return false;
        }

        @Override
        public UsbDevice getUsbDevice() {
            return null;
        }

        @Override
        public UsbManager getUsbManager() {
            return null;
        }
    }

    public static class XmlParsing {
        public interface ElementParser {
            void parseElement(XmlResourceParser xmlParser) throws XmlPullParserException, IOException;
        }

        public static void parseAllTags(String tag, String endTag, XmlResourceParser xmlParser,
                                        ElementParser elementParser)
                throws XmlPullParserException, IOException {
            // When tag and endTag differ, as for usb-device inside resources, the loop only ends
            // at END_DOCUMENT. When they are equal, as parseTag passes them, it ends at the first
            // END_TAG reached after advancing.
            while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG &&
                        tag.equals(xmlParser.getName())) {
                    // The element parser runs with the cursor on the start tag. It may advance the
                    // cursor, for example through nextText, before next() is called.
                    elementParser.parseElement(xmlParser);
                }
                xmlParser.next();
                if (xmlParser.getEventType() == XmlPullParser.END_TAG &&
                        tag.equals(endTag)) {
                    break;
                }
            }
        }

        public static void parseTag(String tag, XmlResourceParser xmlParser,
                                    ElementParser elementParser)
                throws XmlPullParserException, IOException {
            parseAllTags(tag, tag, xmlParser, elementParser);
        }
    }

    public interface UsbHelperListener {
        void onDeviceDetect(String modelName);
    }

    private UsbHelperListener mListener;

    public void setListener(UsbHelperListener listener) {
        mListener = listener;
    }
}
