package com.garvelin.library.tutorial;

import android.content.Context;
import com.garvelin.library.R;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.syncdevicetypes.SyncDeviceType;

/**
 * Static builders that fill a SyncTutorial with the ordered screens for one device family. Some
 * builders clear the list first and others append to it, so reusing a tutorial gives different
 * results per family.
 */
public class SyncTutorialFactory {
    /**
     * Always rebuilds the list from empty. The screens follow this order: pairing, sync, end, the
     * optional prime detection, then the error screen.
     */
    private static void buildLilly(SyncTutorial tutorial, SyncDeviceType type, boolean secondStep, boolean useGenericSync, boolean detectPrimes) {
        int largeSyncLillyFailIcon = R.drawable.lilly_tempo_error;
        int largeSyncLillySyncingAsset = R.drawable.lilly_tempo_prepare_device;
        int returnTextId = R.string.empty;

        tutorial.getScreens().clear();
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, 0, R.string.lilly_tempo_setup_for_pairing, R.drawable.insulin_pen_lilly_tempo_large, 0, R.string.next, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN), null, 0, R.string.lilly_tempo_release_button, largeSyncLillySyncingAsset, 0, returnTextId, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, null, 0, R.string.lilly_tempo_bg_sync, R.drawable.lilly_tempo_pairing_success, 0, R.string.done, type));

        // When enabled, the prime-detection screen lands between END and SYNC_ERROR in the list.
        if (detectPrimes) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE), null, R.string.prime_detection_title, R.string.empty, 0, 0, R.string.ok, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, R.string.insulin_pen_not_responding, R.string.lilly_tempo_setup_for_pairing, largeSyncLillyFailIcon, 0, R.string.try_again, type));
    }

    /**
     * Appends to the tutorial without clearing it, unlike the Lilly, NFC and Nipro trio builders.
     */
    public static void buildMsbAudioMeterTutorial(SyncTutorial tutorial, SyncDeviceType type, boolean useGenericSync) {
        int meterImageId;
        int stepOnePhotoId;
        int stepTwoPhotoId;
        int stepThreePhotoId;
        // Any type not listed gets 0 for every image id.
        switch (type) {
            case RELION_PREMIER_VOICE:
                meterImageId = R.drawable.reli_on_premier_voice;
                stepOnePhotoId = R.drawable.relion_premier_voice_cables;
                stepTwoPhotoId = R.drawable.relion_premier_voice_msb;
                stepThreePhotoId = R.drawable.relion_premier_voice_pluggedin;
                break;
            case RELION_PREMIER_CLASSIC:
                meterImageId = R.drawable.reli_on_premier_classic;
                stepOnePhotoId = R.drawable.relion_premier_classic_cables;
                stepTwoPhotoId = R.drawable.relion_premier_classic_msb;
                stepThreePhotoId = R.drawable.relion_premier_classic_pluggedin;
                break;
            case GLUCOCARD_SHINE_XL:
                meterImageId = R.drawable.glucocard_shine_xl;
                stepOnePhotoId = R.drawable.glucocard_shine_xl_cables;
                stepTwoPhotoId = R.drawable.glucocard_shine_xl_msb;
                stepThreePhotoId = R.drawable.glucocard_shine_xl_pluggedin;
                break;
            default:
                meterImageId = 0;
                stepOnePhotoId = 0;
                stepTwoPhotoId = 0;
                stepThreePhotoId = 0;
        }
        // Generic sync skips the intro and the three cable steps. Only the end screen is added,
        // still marked as step 4 of 4.
        if (!useGenericSync) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, 0, R.string.this_tutorial_will_help_you_sync_your_meter, meterImageId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 1), 0, R.string.attach_adapter_to_cable, stepOnePhotoId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 2), 0, R.string.plug_other_end_of_cable_in_msb, stepTwoPhotoId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 3), 0, R.string.push_center_button_wait_for_pc, stepThreePhotoId, 0, R.string.next, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(4, 4), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.sync, type));
    }

    /**
     * With secondStep set, the intro and cable screens are left out and only the later screens are
     * added.
     */
    private static void buildNewBayerTutorial(SyncTutorial tutorial, SyncDeviceType type, boolean secondStep, boolean useGenericSync, boolean isAutoMeterTimeEnabled) {
        // The generic screen is appended without clearing the existing list.
        if (useGenericSync) {
            tutorial.addScreen(getGenericSyncScreen(type));
        } else {
            int usbPhotoId;
            int usbCablePhotoId;
            int newBayerContourNextPhotoId;
            int meterCableArrowPhotoId;
            int tutorialTitleResId = R.string.following_tutorial_sync_help;
            int nextTextResId = R.string.tutorial_next_button;
            int syncTextResId = R.string.tutorial_sync;
            int cableTextResIdForMeter = R.string.plug_cable_in_meter;
            // The Breeze 2 is turned on with its power button. Every other type reaching this line
            // gets the M-button text.
            int meterOnTextId = type == SyncDeviceType.BAYER_BREEZE2 ? R.string.press_power_button_to_turn_on : R.string.press_m_button_to_turn_on;
            int cablePhotoIdForAndroid = R.drawable.plug_into_android;
            int cableTextResIdForAndroid = R.string.plug_cable_in_android_device;
            // Only these four types get the three-step dot indicator. The if already limits the
            // type, so the switch's default branch is never reached from here.
            if (type == SyncDeviceType.BAYER_BREEZE2 || type == SyncDeviceType.BAYER_CONTOUR || type == SyncDeviceType.BAYER_CONTOUR_NEXT_EZ || type == SyncDeviceType.BAYER_CONTOUR_XT) {
                switch (type) {
                    case BAYER_CONTOUR_NEXT_EZ:
                        newBayerContourNextPhotoId = R.drawable.contour_next_ez_blank;
                        usbCablePhotoId = R.drawable.contour_next_ez_plug_cable;
                        meterCableArrowPhotoId = R.drawable.contour_next_ez_arrow;
                        break;
                    case BAYER_BREEZE2:
                        newBayerContourNextPhotoId = R.drawable.bayer_breeze2_blank;
                        usbCablePhotoId = R.drawable.bayer_breeze_2_plug_cable;
                        meterCableArrowPhotoId = R.drawable.bayer_breeze2_arrow;
                        break;
                    case BAYER_CONTOUR:
                        newBayerContourNextPhotoId = R.drawable.bayer_contour_blank;
                        usbCablePhotoId = R.drawable.bayer_contour_plug_cable;
                        meterCableArrowPhotoId = R.drawable.bayer_contour_arrow;
                        break;
                    case BAYER_CONTOUR_XT:
                        newBayerContourNextPhotoId = R.drawable.bayer_contour_xt_blank;
                        usbCablePhotoId = R.drawable.bayer_contour_xt_plug_cable;
                        meterCableArrowPhotoId = R.drawable.bayer_contour_xt_arrow;
                        break;
                    default:
                        newBayerContourNextPhotoId = 0;
                        usbCablePhotoId = 0;
                        meterCableArrowPhotoId = 0;
                }
                // Only this group clears, so a second-step call leaves just the optional set-time
                // screen and the end screen. The USB group below appends to whatever the list
                // already holds.
                tutorial.getScreens().clear();
                if (!secondStep) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, 0, tutorialTitleResId, newBayerContourNextPhotoId, 0, nextTextResId, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.plug_cable_in_meter_and_msb, usbCablePhotoId, 0, nextTextResId, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, meterOnTextId, meterCableArrowPhotoId, 0, nextTextResId, type));
                }
                // The set-time screen sits before END and has no dot indicator, so the dots still
                // count three steps.
                if (isAutoMeterTimeEnabled) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
                }
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, syncTextResId, type));
            } else if (type == SyncDeviceType.BAYER_CONTOUR_NEXT_LINK || type == SyncDeviceType.BAYER_CONTOUR_NEXT || type == SyncDeviceType.BAYER_CONTOUR_NEXT_USB || type == SyncDeviceType.BAYER_CONTOUR_USB) {
                // The Contour USB and Contour Next USB share the same two images.
                switch (type) {
                    case BAYER_CONTOUR_USB:
                    case BAYER_CONTOUR_NEXT_USB:
                        usbPhotoId = R.drawable.bayer_contour_usb_blank;
                        usbCablePhotoId = R.drawable.bayer_contour_usb_plug_cable;
                        break;
                    case BAYER_CONTOUR_NEXT:
                        usbPhotoId = R.drawable.bayer_contour_next_blank;
                        usbCablePhotoId = R.drawable.bayer_contour_next_plug_cable;
                        break;
                    case BAYER_CONTOUR_NEXT_LINK:
                        usbPhotoId = R.drawable.contour_next_link_blank;
                        usbCablePhotoId = R.drawable.contour_next_link_plug_cable;
                        break;
                    default:
                        usbPhotoId = 0;
                        usbCablePhotoId = 0;
                }
                if (!secondStep) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, 0, tutorialTitleResId, usbPhotoId, 0, nextTextResId, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, null, 0, cableTextResIdForMeter, usbCablePhotoId, 0, nextTextResId, type));
                }
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, null, 0, cableTextResIdForAndroid, cablePhotoIdForAndroid, 0, syncTextResId, type));
            }
        }
    }

    /**
     * Clears the list first, so calling it again replaces the four screens instead of adding a
     * second set.
     */
    private static void buildNfc(Context context, SyncTutorial tutorial, SyncDeviceType type) {
        String deviceName = context.getString(type.displayNameResourceId);

        tutorial.getScreens().clear();
        // Title and subtitle are formatted with the device's display name, so this screen takes
        // ready strings instead of string resource ids.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN), null, context.getString(R.string.connect_to_format, deviceName), context.getString(R.string.areo_sync_subtitle_format, deviceName), type.largeAssetResourceId, 0, 0, type));
        // The help screen passes START_SCAN in both action slots.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.HELP, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.START_SCAN), null, R.string.how_to_enable_nfc, R.string.areo_nfc_help, 0, 0, 0, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE), null, R.string.novopen_sync_success, 0, type.largeAssetResourceId, R.drawable.overlay_success_icon_right, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, R.string.transfer_failed, R.string.novopen_connection_problem_desc, type.largeAssetResourceId, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
    }

    private static void buildNipro(SyncTutorial tutorial, SyncDeviceType type, boolean useGenericSync) {
        // Types not listed in this switch add no screens.
        switch (type) {
            case NIPRO_TRUEREAD:
            case NIPRO_TRUEBALANCE:
            case NIPRO_TRUETRACK:
                buildNiproTrio(tutorial, type, useGenericSync);
                break;
            // Unlike the trio path, this case appends without clearing the list first.
            case NIPRO_TRUERESULT:
                if (!useGenericSync) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.true_result, R.string.tutorial_next_button, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1),  0, R.string.place_meter_into_docking_station, R.drawable.true_result_docking, 0, R.string.tutorial_next_button, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2),  0, R.string.plug_cable_in_msb, R.drawable.msb_1_with_audio, 0, R.string.tutorial_next_button, type));
                }
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3),  0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, true, type));
                break;
            // These four screens are added whatever useGenericSync is, and no END screen follows
            // them.
            case NIPRO_TRUE_METRIX_DOCKING:
            case NIPRO_TRUE_METRIX_AIR_DOCKING:
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_1, R.drawable.nipro_true_metrix_tutorial_1, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_2, R.drawable.nipro_true_metrix_tutorial_2, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_3, R.drawable.nipro_true_metrix_tutorial_3, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_4, R.drawable.nipro_true_metrix_tutorial_4, R.string.tutorial_next_button, type));
                break;
            case NIPRO_4SURE_SMART:
            case NIPRO_4SURE_SMART_DUO:
                buildTidoc(tutorial, type, useGenericSync);
                break;
        }
    }

    /**
     * Clears the list before adding, so a repeat call does not duplicate screens. With generic
     * sync only the end screen remains.
     */
    private static void buildNiproTrio(SyncTutorial tutorial, SyncDeviceType type, boolean useGenericSync) {
        int meterImageId;
        int stepOnePhotoId;

        switch (type) {
            case NIPRO_TRUEREAD:
                meterImageId = R.drawable.true_read;
                stepOnePhotoId = R.drawable.true_read_cables;
                break;
            case NIPRO_TRUEBALANCE:
                meterImageId = R.drawable.true_balance;
                stepOnePhotoId = R.drawable.true_balance_cables;
                break;
            case NIPRO_TRUETRACK:
                meterImageId = R.drawable.true_track;
                stepOnePhotoId = R.drawable.true_track_cables;
                break;
            default:
                // The chained assignment sets both ids to 0 for any other type.
                meterImageId = stepOnePhotoId = 0;
        }

        tutorial.getScreens().clear();
        if (!useGenericSync) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, meterImageId, R.string.tutorial_next_button, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, 0, R.string.plug_cable_in_meter_and_msb, stepOnePhotoId, R.string.tutorial_next_button, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, 0, R.string.turn_msb_on, R.drawable.msb_on, R.string.tutorial_sync, type));
    }
}
