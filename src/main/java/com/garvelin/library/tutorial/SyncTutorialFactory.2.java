package com.garvelin.library.tutorial;

import android.content.Context;
import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.library.R;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.library.utilities.ConsentsManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.GKConfig;

/**
 * Static builders that fill a SyncTutorial with the screens for one device family. Each builder
 * adds screens in a fixed order, so moving an addScreen call changes the order the tutorial holds
 * them in.
 */
public class SyncTutorialFactory {

    public static void buildGenericBleTutorial(SyncTutorial tutorial, boolean omitBeginScreen, final SyncDeviceType syncDeviceType,
                                               int meterDescription,
                                               int manualSyncDescription,
                                               int meterImageRes, int tryImageRes,
                                               boolean showHelp, boolean omitPrivacyPolicy) {
        // Screens are cleared first, so calling this again rebuilds the tutorial instead of
        // appending a second set.
        tutorial.getScreens().clear();

        // With omitBeginScreen, the START_PAIRING screen is replaced by a manual-sync screen. That
        // screen is preceded by a BACKGROUND_SYNC screen only when omitPrivacyPolicy is false.
        if (omitBeginScreen) {
            if (!omitPrivacyPolicy) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.MANUAL_SYNC,
                        TutorialScreenActions.Action.NONE), null,
                        R.string.background_sync, R.string.generic_ble_background_syncing_battery_warning, 0, 0, R.string.done, syncDeviceType));
            }
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                    TutorialScreenActions.Action.NONE), null, R.string.generic_ble_start_manual_sync, manualSyncDescription,
                    meterImageRes, 0, R.string.next, syncDeviceType));
        } else {
            // showHelp only adds HELP_START as a third action. Text, image and button are the same
            // in both branches.
            if (showHelp) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                        TutorialScreenActions.Action.NONE,
                        TutorialScreenActions.Action.HELP_START), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
            } else {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                        TutorialScreenActions.Action.NONE), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
            }
        }
        // The search, success, background-sync-end and two error screens are added on every path,
        // after whichever opening screens the branch above chose.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.METER_SEARCH, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SCAN), null,
                R.string.searching, R.string.empty, meterImageRes, 0, R.string.empty, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SYNC), null,
                R.string.sync_successful, 0, meterImageRes, 0, R.string.empty, syncDeviceType));

        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync, R.string.generic_ble_background_syncing_battery_warning, 0, 0, R.string.done, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, null, R.string.generic_ble_scan_error_title,
                R.string.generic_ble_scan_error_message, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, null, R.string.generic_ble_sync_error_title,
                R.string.generic_ble_sync_error_message, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
    }

    public static void buildGenericNfcTutorial(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, int meterDescription,
                                               int meterImageRes, int tryImageRes,
                                               int nfcCircleImageRes) {
        // Same clearing rule as the BLE builder. The NFC flow always holds exactly these four
        // screens.
        tutorial.getScreens().clear();

        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.NONE), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SCAN), null,
                R.string.ready_to_scan_title, R.string.ready_to_scan_instructions, nfcCircleImageRes, 0, R.string.empty, syncDeviceType));
        // This error screen passes 0 as its button text, while the other error screens use a
        // string id.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.STOP_SCAN), null, R.string.connection_lost, R.string.connection_lost_nfc_instructions, nfcCircleImageRes, 0, 0, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.NONE), null, R.string.generic_ble_sync_error_title,
                R.string.generic_nfc_sync_failed, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
    }

    private static void buildGlucocard(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual, boolean hasAudio) {
        int audioImageRes = 0;
        int noAudioImageRes = 0;
        // Only GLUCOCARD_VITAL and GLUCOCARD_01 set images. Any other type keeps both ids at 0,
        // and a null type makes the enum switch throw NullPointerException.
        switch (syncDeviceType) {
            case GLUCOCARD_VITAL:
                audioImageRes = R.drawable.glucocard_vital_with_audio;
                noAudioImageRes = R.drawable.glucocard_vital;
                break;
            case GLUCOCARD_01:
                audioImageRes = R.drawable.glucocard_01_cable;
                noAudioImageRes = R.drawable.glucocard_01;
                break;
        }
        // The list is cleared before any screen is added, so a rebuild replaces the old screens
        // instead of appending to them.
        tutorial.getScreens().clear();
        // A manual run skips the begin and setup screens and gets only the END screen, which still
        // shows dot 3 of 3.
        if (!manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, noAudioImageRes, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.attach_adapter_to_cable, audioImageRes, 0, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.plug_cable_in_msb, R.drawable.msb_1_with_audio, 0, R.string.next, syncDeviceType));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, true, syncDeviceType));
    }

    private static void buildGlucocardUsb(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual) {
        tutorial.getScreens().clear();
        // As in buildGlucocard, a manual run keeps only the END screen, which still shows dot 3 of
        // 3.
        if (!manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.this_tutorial_will_help_you_sync, R.drawable.glucocard_shine_express_large, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.plug_cable_in_meter, R.drawable.glucocard_shine_express_plug_in, 0, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.plug_cable_in_android_device, R.drawable.plug_into_android, 0, R.string.next, syncDeviceType));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.sync_glucocard_shine_express, R.drawable.glucocard_shine_express_plugged_in, 0, R.string.tutorial_sync, syncDeviceType));
    }

    private static void buildGlucocardReliOn(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual) {
        tutorial.getScreens().clear();
        int relionImageRes;
        int relionImageResSet;
        int relionImageResBluetooth;
        int relionImageResReadyPair;
        int relionImageResConfirm;
        int relionImageResError;
        // Only GLUCOCARD_SHINE_CONNEX gets its own images. Every other type falls through to the
        // relion_premier set.
        if (syncDeviceType == SyncDeviceType.GLUCOCARD_SHINE_CONNEX) {
            relionImageRes = R.drawable.glucocard_shine_connex;
            relionImageResSet = R.drawable.glucocard_shine_connex_set;
            relionImageResBluetooth = R.drawable.glucocard_shine_connex_bt_on;
            relionImageResReadyPair = R.drawable.glucocard_shine_connex_ready_pair;
            relionImageResConfirm = R.drawable.glucocard_shine_connex_confirm;
            relionImageResError = R.drawable.glucocard_shine_connex_error;
        } else {
            relionImageRes = R.drawable.relion_premier_blu;
            relionImageResSet = R.drawable.relion_premier_set;
            relionImageResBluetooth = R.drawable.relion_premier_bt_on;
            relionImageResReadyPair = R.drawable.relion_premier_blu_ready_pair;
            relionImageResConfirm = R.drawable.relion_premier_blu_confirm;
            relionImageResError = R.drawable.relion_premier_blu_error;
        }
        // A manual run gets a single END_NO_SYNC screen and returns before any pairing, search or
        // error screen is added.
        if (manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END_NO_SYNC, null, R.string.background_sync, R.string.background_sync_desc, relionImageResConfirm, 0, R.string.done, syncDeviceType));
            return;
        }
        // The dots count 4 steps, but screens with null dots are not numbered. This one, the two
        // turning_on_bt screens and the search screen have none, so dots 1, 2, 3 and 4 land on
        // screens 2, 5, 7 and 8.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, null, 0, R.string.relion_premier_pair_within_10_feet, relionImageRes, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new LightBlueDotControl.Dots(4, 1), 0, R.string.relion_premier_pair_steps_1, relionImageResSet, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, null, R.string.turning_on_bt, R.string.relion_premier_pair_steps_2, relionImageResBluetooth, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, null, R.string.turning_on_bt, R.string.relion_premier_pair_steps_3, relionImageResReadyPair, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.NONE), new LightBlueDotControl.Dots(4, 2),
                R.string.setup_guide_me_pin_code, R.string.six_digit_code_relion_premier, R.drawable.relion_premier_blu_pin, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.METER_SEARCH, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SCAN), null,
                R.string.searching_for_meter, R.string.empty, relionImageRes, 0, R.string.empty, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.START_SYNC,
                TutorialScreenActions.Action.NONE), new LightBlueDotControl.Dots(4, 3),
                R.string.meter_paired_succesfully, R.string.keep_meter_turn_on, relionImageResConfirm, 0, R.string.sync, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(4, 4), R.string.background_sync, R.string.background_sync_desc_relion, relionImageResConfirm, 0, R.string.done, syncDeviceType));
        // The scan and sync error screens are added after END and share the same title, message
        // and image.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_relion_premier, relionImageResError, 0, R.string.try_again, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_relion_premier, relionImageResError, 0, R.string.try_again, syncDeviceType));
    }

    /**
     * Unlike the other builders here, this one never clears the tutorial's screens. Every screen
     * it adds is appended after whatever the tutorial already holds.
     */
    private static void buildInsulet(Context context, SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean omitBeginScreen, boolean alreadyConsented) {
        int headerImage = 0;
        int title = R.string.share_data_with_insulet;
        int text = R.string.insulet_consent_text;
        int pump = 0;
        int meter = 0;
        int pumpPlug = 0;
        int start = 0;
        int wait = 0;
        int end = 0;
        // Only INSULET_OMNIPOD and INSULET_DASH fill these in. Any other type leaves headerImage,
        // pump, meter, pumpPlug, start, wait and end at 0, while title and text keep their consent
        // strings. A null type makes the enum switch throw NullPointerException.
        switch (syncDeviceType) {
            case INSULET_OMNIPOD:
                pump = R.string.sync_insulet_omnipod;
                headerImage = R.drawable.tutorial_omnipod_large;
                meter = R.string.plug_cable_in_android_device_alternative;
                pumpPlug = R.string.plug_cable_in_pump;
                start = R.drawable.plug_in_omnipod;
                end = R.drawable.omnipod_device_ready;
                wait = R.string.wait_for_pdm;
                break;
            case INSULET_DASH:
                pump = R.string.sync_insulet_dash;
                headerImage = R.drawable.insulet_dash;
                meter = R.string.plug_cable_in_android_device_dash;
                pumpPlug = R.string.plug_cable_in_dash;
                start = R.drawable.plug_in_dash;
                end = R.drawable.dash_device_ready_export;
                wait = R.string.steps_for_dash_export;
                break;
        }

        // This branch adds only the generic sync screen. No consent, intro or END screen follows
        // it.
        if (omitBeginScreen) {
            tutorial.addScreen(getGenericSyncScreen(syncDeviceType));
        } else {
            // The consent screen needs both conditions: the app is not CRO, and the INSULET
            // agreement is still unconsented. It is checked independently of alreadyConsented, so
            // the consent screen and the intro screens can both appear.
            if (GKConfig.getApp(context) != GKConfig.AppType.CRO && ConsentsManager.hasNotYetConsentedTo(GKConsent.AgreementType.INSULET)) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT, new TutorialScreenActions(TutorialScreenActions.Action.PRIVACY_POLICY,
                        TutorialScreenActions.Action.NONE), null, title, text,
                        headerImage, 0, R.string.agree, syncDeviceType));
            }
            // When alreadyConsented is true, the three intro screens are skipped and the flow goes
            // straight to the END screen, which still shows dot 3 of 3.
            if (!alreadyConsented) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, pump, R.string.following_tutorial_sync_device, headerImage, 0, R.string.next, syncDeviceType));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
                        new LightBlueDotControl.Dots(3, 1), pump, meter, R.drawable.plug_into_android, 0, R.string.next, syncDeviceType));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
                        new LightBlueDotControl.Dots(3, 2), pump, pumpPlug, start, 0, R.string.next, syncDeviceType));
            }
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), pump, wait, end, 0, R.string.tutorial_sync, syncDeviceType));
        }
    }
}
