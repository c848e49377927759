/*
 * Catalogs the meter models the sync code knows as enum constants and narrows that catalog to what
 * the current phone or tablet can use. Each constant carries a lookup name, a transport, display
 * and image resources, a release flag, a numeric id, a tutorial video key and a support-link
 * resource. A static initializer keeps, in declaration order, the constants flagged as supported
 * this release. The public helpers then ask the hardware which transports it offers, with USB
 * offered only under host mode, and keep those supported constants whose transport is offered.
 * Enum helpers map names back to constants, pick a tutorial link, and group constants into
 * families by explicit membership checks.
 */
package com.garvelin.devicesync.meter;

import android.content.Context;
import android.net.Uri;

import com.garvelin.devicesync.R;
import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.syncdevicetypes.TransportType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeterConstants {
    /**
     * Keys stored in each constant's videoName field. Several constants share one key, so a key is
     * not unique to a single model.
     */
    private static final String VIDEO_ACCUCHEK = "accuchek";
    private static final String VIDEO_ARKRAY = "arkray";
    private static final String VIDEO_BAYER = "bayer";
    private static final String VIDEO_CARESENS = "caresens";
    private static final String VIDEO_FREESTYLE = "freestyle";
    private static final String VIDEO_GLUCOCARD = "glucocard";
    private static final String VIDEO_NIPRO = "nipro";
    private static final String VIDEO_ONETOUCH = "onetouch";
    private static final String VIDEO_RELION = "relion";
    private static final String VIDEO_TRUERESULT = "trueresult";

    /**
     * Filled once by the static block below and wrapped unmodifiable, so callers cannot add or
     * remove entries. It holds only constants whose supportedThisRelease is true, in enum
     * declaration order.
     */
    private final static List<MeterType> SUPPORTED_METER_TYPES_ALL_TRANSPORTS;

    static {
        // Calling MeterType.values() here initializes the nested enum first, so every constant
        // exists before the filtering runs.
        List<MeterType> supportedMetersAllTransports = new ArrayList<>();

        for (MeterType meterType : MeterType.values()) {
            // NO_METER, UNKNOWN_METER, TEST, LOOPBACK, SIMULATION and every constant named
            // NO_NAME_YET pass false here. They never reach this list or any list built from it.
            if (meterType.supportedThisRelease) {
                supportedMetersAllTransports.add(meterType);
            }
        }

        SUPPORTED_METER_TYPES_ALL_TRANSPORTS = Collections.unmodifiableList(supportedMetersAllTransports);
    }

    public TransportType trans;
    public TransportType transportType;

    /**
     * Returns the supported meter types whose transport is supported by this device
     *
     * @return List of meter types that can be used on this device
     */
    public static List<MeterType> getSupportedMetersForSupportedTransports(Context context) {
        // Chains the two helpers below: first the transports this hardware offers, then the
        // supported meters that use one of them. For example, on a device without USB host mode,
        // USB is left out, so every constant declared with TransportType.USB is dropped from the
        // result.
        return getSupportedMetersForSupportedTransports(getSupportedTransportTypes(context));
    }

    /**
     * Returns all transport types supported by the phone/tablet hardware
     *
     * @return List of transport types that are supported by the phone/tablet hardware
     */
    public static List<TransportType> getSupportedTransportTypes(Context context) {
        // A new mutable list is built on each call and nothing is cached, so host-mode support is
        // checked again every time.
        ArrayList<TransportType> supportedTypes = new ArrayList<>();

        for (TransportType transportType : TransportType.values()) {
            // Every transport other than USB is kept unconditionally. Because of short-circuit
            // evaluation, the host-mode query runs only for the USB entry.
            if (transportType != TransportType.USB || UsbHelper.deviceSupportsUsbHostMode(context)) {
                supportedTypes.add(transportType);
            }
        }

        return supportedTypes;
    }

    /**
     * Returns the supported meter types whose transport is in the given list
     *
     * @return List of supported meter types using one of the given transports
     */
    public static List<MeterType> getSupportedMetersForSupportedTransports(List<TransportType> supportedTransportTypes) {
        // The result follows the order of the supported list, which is enum declaration order. An
        // empty transport list gives an empty result, and a null list throws NullPointerException
        // at the first contains call.
        List<MeterType> supportedMeters = new ArrayList<>();

        for (MeterType meterType : SUPPORTED_METER_TYPES_ALL_TRANSPORTS) {
            // Matching uses List.contains, which compares with equals on the transport enum, so
            // duplicate entries in the given list change nothing.
            if (supportedTransportTypes.contains(meterType.transportType)) {
                supportedMeters.add(meterType);
            }
        }

        return supportedMeters;
    }

    /**
     * Each constant passes, in this order: a lookup name, its transport, a display-name string
     * resource, small-icon and large-image drawables, the release flag, a numeric id, a tutorial
     * video key, a support-link string resource and, optionally, a bluetooth flag. Constants
     * without their own name or images pass the ids from Defaults.
     */
    public enum MeterType {
        /**
         * NO_METER and UNKNOWN_METER have a null transport and a null video key, so code that
         * reads those fields from them gets null. Both also use id 0.
         */
        NO_METER("NO METER", null, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 0, null, 0),
        UNKNOWN_METER("Unknown meter", null, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 0, null, 0),

        TEST("TestMeter", TransportType.MICROCONTROLLER, R.string.meter_name_test_meter, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 4, VIDEO_ACCUCHEK, R.string.support_url_accuchek),

        ACCU_CHEK_AVIVA("AccuChekAviva", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_aviva, R.drawable.meter_aviva, R.drawable.meter_accuchek_aviva_large, true, 9, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        /**
         * This is the only constant that passes the tenth argument, so it is the only one whose
         * bluetooth flag is true. Every other constant gets false from the shorter constructor,
         * whatever its transportType is.
         */
        ACCU_CHEK_AVIVA_CONNECT("AccuChekAvivaConnect", TransportType.BLUETOOTH, R.string.meter_name_accu_chek_aviva_connect, R.drawable.meter_avivanano, R.drawable.meter_accuchek_avivanano_large, true, 9, VIDEO_ACCUCHEK, R.string.support_url_accuchek, true),
        ACCU_CHEK_AVIVA_NANO("AccuChekAvivaNano", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_aviva_nano,R.drawable.meter_avivanano, R.drawable.meter_accuchek_avivanano_large, true, 13, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        ACCU_CHEK_COMPACT_PLUS("AccuChekCompactPlus", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_compact_plus, R.drawable.meter_compactplus, R.drawable.meter_accuchek_compactplus_large, true, 10, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        ACCU_CHEK_GO("AccuChekGo", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_go, R.drawable.meter_accuchek_go, R.drawable.meter_accuchek_go_large, true, 39, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        ACCU_CHEK_NANO("AccuChekNano", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_nano, R.drawable.meter_nano, R.drawable.meter_accuchek_nano_large, true, 14, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        ACCU_CHEK_PERFORMA("AccuChekPerforma", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_performa, R.drawable.meter_accuchek_performa, R.drawable.meter_accuchek_performa_large, true, 40, VIDEO_ACCUCHEK, R.string.support_url_accuchek),
        ACCU_CHEK_PERFORMA_NANO("AccuChekPerformaNano", TransportType.MICROCONTROLLER, R.string.meter_name_accu_chek_performa_nano, R.drawable.meter_accuchek_performa_nano, R.drawable.meter_accuchek_performanano_large, true, 41, VIDEO_ACCUCHEK, R.string.support_url_accuchek),

        ASCENSIA_CONTOUR_NEXT_ONE_BT("AscensiaContourOne", TransportType.BLUETOOTH, R.string.meter_name_bayer_contour_next, R.drawable.meter_contour_next, R.drawable.meter_bayer_contour_next_large, true, 48, VIDEO_BAYER, R.string.support_url_bayer_usb),

        BAYER_BREEZE2("BayersBreeze2", TransportType.MICROCONTROLLER, R.string.meter_name_bayer_breeze2, R.drawable.meter_breeze, R.drawable.meter_bayer_breeze2_large, true, 11, VIDEO_BAYER, R.string.support_url_bayer),
        BAYER_CONTOUR("BayersContour", TransportType.MICROCONTROLLER, R.string.meter_name_bayer_contour, R.drawable.meter_contour, R.drawable.meter_bayer_contour_large, true, 3, VIDEO_BAYER, R.string.support_url_bayer),
        BAYER_CONTOUR_NEXT("BayersContourNext", TransportType.USB, R.string.meter_name_bayer_contour_next, R.drawable.meter_contour_next, R.drawable.meter_bayer_contour_next_large, true, 36, VIDEO_BAYER, R.string.support_url_bayer_usb),
        BAYER_CONTOUR_NEXT_EZ("BayersContourNextEZ", TransportType.MICROCONTROLLER, R.string.meter_name_bayer_contour_next_ez, R.drawable.meter_bayerez, R.drawable.meter_bayer_contournextez_large, true, 15, VIDEO_BAYER, R.string.support_url_bayer),
        BAYER_CONTOUR_NEXT_LINK("BayersContourNextLink", TransportType.USB, R.string.meter_name_bayer_contour_next_link, R.drawable.meter_contournextlink, R.drawable.meter_bayer_contournextlink_large, true, 38, VIDEO_BAYER, R.string.support_url_bayer_usb),
        BAYER_CONTOUR_NEXT_USB("BayersContourNextUsb", TransportType.USB, R.string.meter_name_bayer_contour_next_usb, R.drawable.meter_contournextusb, R.drawable.meter_bayer_contournextusb_large, true, 37, VIDEO_BAYER, R.string.support_url_bayer_usb),
        BAYER_CONTOUR_USB("BayersContourUsb", TransportType.USB, R.string.meter_name_bayer_contour_usb, R.drawable.meter_contourusb, R.drawable.meter_bayer_contourusb_large, true, 16, VIDEO_BAYER, R.string.support_url_bayer_usb),
        BAYER_CONTOUR_XT("BayersContourXT", TransportType.MICROCONTROLLER, R.string.meter_name_bayer_contour_xt, R.drawable.meter_bayerxt, R.drawable.meter_bayer_contourxt_large, true, 17, VIDEO_BAYER, R.string.support_url_bayer),

        CARELINK("CareLinkUsb", TransportType.USB, R.string.meter_name_carelink_usb, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, true, 53, VIDEO_BAYER, R.string.support_url_bayer_usb),

        /**
         * The constants named NO_NAME_YET use the Defaults ids and are flagged false. Several of
         * them pass 0 where the other constants pass a support-link resource id.
         */
        CVS_TRUERESULT("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 25, VIDEO_TRUERESULT, 0),
        CVS_TRUETRACK("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 26, VIDEO_NIPRO, R.string.support_url_nipro),

        FREESTYLE_FREEDOM_LITE("FreestyleFreedomLite", TransportType.MICROCONTROLLER, R.string.meter_name_freestyle_freedom_lite, R.drawable.meter_freestylefree, R.drawable.meter_freestyle_freedomlite_large, true, 5, VIDEO_FREESTYLE, R.string.support_url_freestyle),
        FREESTYLE_LITE("FreestyleLite", TransportType.MICROCONTROLLER, R.string.meter_name_freestyle_lite, R.drawable.meter_freestyle, R.drawable.meter_freestyle_lite_large, true, 6, VIDEO_FREESTYLE, R.string.support_url_freestyle),

        GLUCOCARD_VITAL("GlucocardVital", TransportType.MICROCONTROLLER, R.string.meter_name_glucocard_vital, R.drawable.meter_glucocardvital, R.drawable.meter_glucocard_vital_large, true, 12, VIDEO_RELION, R.string.support_url_glucocard_relion),
        GLUCOCARD_01("Glucocard01", TransportType.MICROCONTROLLER, R.string.meter_name_glucocard_01, R.drawable.meter_glucocard01, R.drawable.meter_glucocard_01_large, true, 18, VIDEO_RELION, R.string.support_url_glucocard_relion),

        ISENS_CARESENS_N("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 31, VIDEO_CARESENS, 0),
        ISENS_CARESENS_LINK("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 32, VIDEO_CARESENS, 0),
        ISENS_CARESENS_N_POP("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 33, VIDEO_CARESENS, 0),
        ISENS_CARESENS_II("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 34, VIDEO_CARESENS, 0),

        LOOPBACK("LOOPBACK METER", TransportType.MICROCONTROLLER, R.string.meter_name_loopback, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 8, VIDEO_ACCUCHEK, R.string.support_url_accuchek),

        ONETOUCH_ULTRA2("Ultra2", TransportType.MICROCONTROLLER, R.string.meter_name_onetouch_ultra2, R.drawable.meter_ultra2, R.drawable.meter_onetouch_ultra2_large, true, 1, VIDEO_ONETOUCH, R.string.support_url_onetouch),
        ONETOUCH_ULTRALINK("UltraLink", TransportType.MICROCONTROLLER, R.string.meter_name_onetouch_ultralink, R.drawable.meter_ultralink, R.drawable.meter_onetouch_ultralink_large, true, 7, VIDEO_ONETOUCH, R.string.support_url_onetouch),
        ONETOUCH_ULTRAMINI("UltraMini", TransportType.MICROCONTROLLER, R.string.meter_name_onetouch_ultramini, R.drawable.meter_ultramini, R.drawable.meter_onetouch_ultramini_large, true, 2, VIDEO_ONETOUCH, R.string.support_url_onetouch),

        RELION_CONFIRM("ReliOnConfirm", TransportType.MICROCONTROLLER, R.string.meter_name_relion_confirm, R.drawable.meter_relion_confirm, R.drawable.meter_relion_confirm_large, true, 19, VIDEO_RELION, R.string.support_url_glucocard_relion),
        RELION_PRIME("ReliOnPrime", TransportType.MICROCONTROLLER, R.string.meter_name_relion_prime, R.drawable.meter_relion_prime, R.drawable.relion_prime, true, 20, VIDEO_RELION, R.string.support_url_glucocard_relion),

        RITE_AID_TRUERESULT("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 27, VIDEO_TRUERESULT, 0),
        RITE_AID_TRUETRACK("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 28, VIDEO_NIPRO, R.string.support_url_nipro),

        NIPRO_TRUEBALANCE("NiproTrueBalance", TransportType.MICROCONTROLLER, R.string.meter_name_nipro_truebalance, R.drawable.meter_niprotruebalance, R.drawable.meter_nipro_truebalance_large, true, 21, VIDEO_NIPRO, R.string.support_url_nipro),
        NIPRO_TRUEREAD("NiproTrueRead", TransportType.MICROCONTROLLER, R.string.meter_name_nipro_trueread, R.drawable.meter_niprotrueread, R.drawable.meter_nipro_trueread_large, true, 22, VIDEO_NIPRO, R.string.support_url_nipro),
        NIPRO_TRUERESULT("NiproTrueResult", TransportType.MICROCONTROLLER, R.string.meter_name_nipro_trueresult, R.drawable.meter_niprotrueresult, R.drawable.meter_nipro_trueresult_large, true, 23, VIDEO_TRUERESULT, 0),
        NIPRO_TRUETRACK("NiproTrueTrack", TransportType.MICROCONTROLLER, R.string.meter_name_nipro_truetrack, R.drawable.meter_niprotruetrack, R.drawable.meter_nipro_truetrack_large, true, 24, VIDEO_NIPRO, R.string.support_url_nipro),

        WALGREENS_TRUERESULT("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 29, VIDEO_TRUERESULT, 0),
        WALGREENS_TRUETRACK("NO_NAME_YET", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 30, VIDEO_NIPRO, R.string.support_url_nipro),

        SIMULATION("SimulationMeter", TransportType.MICROCONTROLLER, Defaults.NO_NAME_ID, Defaults.NO_DRAWABLE_ID, Defaults.NO_DRAWABLE_ID, false, 35, VIDEO_ACCUCHEK, 0);


        /**
         * Matched by getByName. It is not unique across constants, because many of them share
         * NO_NAME_YET.
         */
        public final String uniqueName;
        public final TransportType transportType;
        /**
         * Read by the outer class's static initializer to decide which constants enter the
         * supported list.
         */
        public final boolean supportedThisRelease;

        public final int displayNameResourceId;
        public final int iconResourceId;
        public final int largeAssetResourceId;
        /**
         * Not unique across constants: NO_METER and UNKNOWN_METER both hold 0, and two other
         * constants share 9.
         */
        public final int meterTypeId;

        public final String videoName;
        /**
         * Either a string resource id for a support link or 0, which some constants pass instead.
         */
        public final int supportUrlRes;
        /**
         * Set independently of transportType. At least one constant declared with
         * TransportType.BLUETOOTH still has false here.
         */
        public final boolean bluetooth;

        MeterType(String uniqueName, TransportType transportType, int displayNameResourceId, int iconResourceId, int largeAssetResourceId, boolean supportedThisRelease, int meterTypeId, String videoName, int supportUrlRes) {
            // Forwards every argument to the full constructor and adds false for bluetooth.
            this(uniqueName, transportType, displayNameResourceId, iconResourceId, largeAssetResourceId, supportedThisRelease, meterTypeId, videoName, supportUrlRes, false);
        }

        MeterType(String uniqueName, TransportType transportType, int displayNameResourceId, int iconResourceId, int largeAssetResourceId, boolean supportedThisRelease, int meterTypeId, String videoName, int supportUrlRes, boolean bluetooth) {
            this.uniqueName = uniqueName;
            this.transportType = transportType;
            this.displayNameResourceId = displayNameResourceId;
            this.iconResourceId = iconResourceId;
            this.largeAssetResourceId = largeAssetResourceId;
            this.supportedThisRelease = supportedThisRelease;
            this.meterTypeId = meterTypeId;
            this.videoName = videoName;
            this.supportUrlRes = supportUrlRes;
            this.bluetooth = bluetooth;
        }

        /**
         * Scans in declaration order and returns the first match, so a name shared by several
         * constants, such as NO_NAME_YET, always resolves to the earliest one declared. An unknown
         * or null name returns NO_METER rather than null, because String.equals(null) is false.
         * For example, getByName("NO_METER") finds no match, since that constant's name is "NO
         * METER", and returns NO_METER through the fallback.
         */
        public static MeterType getByName(String name) {
            for (MeterType candidate : MeterType.values()) {
                if (candidate.uniqueName.equals(name)) {
                    return candidate;
                }
            }
            return NO_METER;
        }

        public static Uri getTutorialUrlForMeterType(Context context, MeterType meterType) {
            int tutorialLinkId;
            // The checks run in this order and the first true one decides. A constant that belongs
            // to neither family falls through to the general sync tutorial. A null meterType
            // throws NullPointerException inside isAccuChek.
            if (isAccuChek(meterType)) {
                tutorialLinkId = R.string.accuchek_tutorial_link;
            } else if (isUsbMeter(meterType)) {
                tutorialLinkId = R.string.usb_tutorial_link;
            } else {
                tutorialLinkId = R.string.meter_sync_tutorial_link;
            }
            // The resolved string is passed to Uri.parse, which does not validate its format.
            return Uri.parse(context.getString(tutorialLinkId));
        }

        public static boolean is5VMeter(MeterType meterType) {
            // Enum equals compares identity, so this is a membership test over four constants. A
            // null argument throws NullPointerException.
            return meterType.equals(NIPRO_TRUEBALANCE) ||
                    meterType.equals(NIPRO_TRUEREAD) ||
                    meterType.equals(NIPRO_TRUERESULT) ||
                    meterType.equals(NIPRO_TRUETRACK);
        }

        private static boolean isAccuChek(MeterType meterType) {
            // Private and used here only by getTutorialUrlForMeterType. The constant that carries
            // the bluetooth flag is not in this list, so it gets the general tutorial link.
            return meterType.equals(ACCU_CHEK_AVIVA) ||
                    meterType.equals(ACCU_CHEK_AVIVA_NANO) ||
                    meterType.equals(ACCU_CHEK_COMPACT_PLUS) ||
                    meterType.equals(ACCU_CHEK_NANO) ||
                    meterType.equals(ACCU_CHEK_GO) ||
                    meterType.equals(ACCU_CHEK_PERFORMA) ||
                    meterType.equals(ACCU_CHEK_PERFORMA_NANO);
        }

        /**
         * Membership is limited to the two constants listed; any other constant returns false.
         */
        public static boolean isFreestyle(MeterType meterType) {
            return meterType.equals(FREESTYLE_FREEDOM_LITE) || meterType.equals(FREESTYLE_LITE);
        }


        /**
         * Overlaps is5VMeter's set but does not equal it. It adds three constants that are flagged
         * unsupported and leaves out one member of that set.
         */
        public static boolean isNipro(MeterType meterType) {
            return meterType.equals(CVS_TRUETRACK) ||
                    meterType.equals(NIPRO_TRUEBALANCE) ||
                    meterType.equals(NIPRO_TRUEREAD) ||
                    meterType.equals(NIPRO_TRUETRACK) ||
                    meterType.equals(RITE_AID_TRUETRACK) ||
                    meterType.equals(WALGREENS_TRUETRACK);
        }

        /**
         * Lists four of the five constants declared with TransportType.USB. It names constants
         * explicitly instead of reading transportType, so the fifth USB constant gets the general
         * tutorial link.
         */
        private static boolean isUsbMeter(MeterType meterType) {
            return meterType.equals(BAYER_CONTOUR_NEXT) ||
                    meterType.equals(BAYER_CONTOUR_NEXT_LINK) ||
                    meterType.equals(BAYER_CONTOUR_NEXT_USB) ||
                    meterType.equals(BAYER_CONTOUR_USB);
        }

        /**
         * True for exactly the same four constants as is5VMeter, and it throws on null in the same
         * way.
         */
        public static boolean mustPromptMeterUnits(MeterType meterType) {
            return meterType.equals(NIPRO_TRUEBALANCE) ||
                    meterType.equals(NIPRO_TRUEREAD) ||
                    meterType.equals(NIPRO_TRUERESULT) ||
                    meterType.equals(NIPRO_TRUETRACK);
        }

        public static class Defaults {
            /**
             * Equals the literal lookup name passed by the unnamed constants, so
             * getByName(Defaults.NO_NAME) returns the first of them.
             */
            public static final String NO_NAME = "NO_NAME_YET";
            public static final int NO_NAME_ID = R.string.meter_name_no_name_yet;
            /**
             * Passed for both the icon and the large-image slots of constants that have no images
             * of their own.
             */
            public static final int NO_DRAWABLE_ID = R.drawable.history_beforemeal;
        }
    }
}
