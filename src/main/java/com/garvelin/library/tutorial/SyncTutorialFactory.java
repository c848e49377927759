package com.garvelin.library.tutorial;

import android.content.Context;
import com.garvelin.library.R;
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType;
import com.garvelin.library.tutorial.TutorialScreenActions.Action;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class SyncTutorialFactory {

    /**
     * Rebuilds the tutorial's screens for Accu-Chek meters. Any screens already present are
     * discarded.
     */
    private static void buildAccuChek(SyncTutorial tutorial, SyncDeviceType type, boolean isBackground, boolean includeSetTime) {
        int meterImage = 0;
        int tutorialImage = 0;
        int syncImage = 0;
        int intro = 0;
        // This is chosen before the switch, so a type missing from the switch still gets an end
        // instruction while its images and intro stay 0.
        int endInstruction = type.equals(SyncDeviceType.ACCU_CHEK_COMPACT_PLUS) ? R.string.accuchek_compact_plus_line_up_ir : R.string.line_up_msb_ir;

        // There is no default branch. Any type not listed leaves intro and all three images at 0,
        // and the screens are built with those zero ids.
        switch (type) {
            case ACCU_CHEK_AVIVA:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_aviva_plus_silver_blank;
                tutorialImage = R.drawable.accuchek_aviva_plus_silver_arrows;
                syncImage = R.drawable.accuchek_aviva_plus_silver_ir_sync;
                break;
            case ACCU_CHEK_AVIVA_BLACK:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_aviva_plus_black_blank;
                tutorialImage = R.drawable.accuchek_aviva_plus_black_arrows;
                syncImage = R.drawable.accuchek_aviva_plus_black_ir_sync;
                break;
            case ACCU_CHEK_AVIVA_NANO:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_aviva_nano_blank;
                tutorialImage = R.drawable.accuchek_aviva_nano_arrows;
                syncImage = R.drawable.accuchek_aviva_nano_ir_sync;
                break;
            case ACCU_CHEK_COMPACT_PLUS:
                intro = R.string.accuchek_compact_plus_sync_description;
                meterImage = R.drawable.accuchek_compact_plus_blank;
                tutorialImage = R.drawable.accuchek_compact_plus_arrows;
                syncImage = R.drawable.accuchek_compact_plus_ir_sync;
                break;
            case ACCU_CHEK_GO:
                intro = R.string.accuchek_go_sync_description;
                meterImage = R.drawable.accuchek_go_blank;
                tutorialImage = R.drawable.accuchek_go_arrows;
                syncImage = R.drawable.accuchek_go_ir_sync;
                break;
            case ACCU_CHEK_NANO:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_nano_blank;
                tutorialImage = R.drawable.accuchek_nano_arrows;
                syncImage = R.drawable.accuchek_nano_ir_sync;
                break;
            case ACCU_CHEK_PERFORMA:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_performa_blank;
                tutorialImage = R.drawable.accuchek_performa_arrows;
                syncImage = R.drawable.accuchek_performa_ir_sync;
                break;
            case ACCU_CHEK_PERFORMA_NANO:
                intro = R.string.accuchek_sync_description;
                meterImage = R.drawable.accuchek_performa_nano_blank;
                tutorialImage = R.drawable.accuchek_performa_nano_arrows;
                syncImage = R.drawable.accuchek_performa_nano_ir_sync;
                break;
            case ACCU_CHEK_AVIVA_EXPERT:
                intro = R.string.accuchek_aviva_expert_sync_description;
                meterImage = R.drawable.accuchek_aviva_expert_blank;
                tutorialImage = R.drawable.accuchek_aviva_expert_mydata;
                syncImage = R.drawable.accuchek_aviva_expert_ir_sync;
                break;
        }

        tutorial.getScreens().clear();
        // The foreground order is begin, then optional set-time, then intro (dot 1), then power-on
        // (dot 2), then end (dot 3). The begin and set-time screens carry no dots.
        if (!isBackground) {
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BEGIN, null, 0, R.string.following_tutorial_sync_help, meterImage, 0, R.string.next, type));
            // Set-time is only offered in foreground mode, and it sits right after the begin
            // screen.
            if (includeSetTime) {
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
            }
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, intro, tutorialImage, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.next, type));
        }
        // The end screen is the only screen in background mode, and it still shows dot 3 of 3. Its
        // text is the Compact Plus line-up message for that model and the general line-up message
        // for every other model.
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, endInstruction, syncImage, 0, R.string.sync, type));
    }

    /**
     * Rebuilds the screens for Ascensia BLE meters. Only ASCENSIA_CONTOUR_NEXT_BLE sets an image
     * and texts.
     */
    private static void buildAscensiaBLE(SyncTutorial tutorial, SyncDeviceType type, boolean isBackground) {
        TutorialScreenActions actions;
        int image = 0;
        int instruction = 0;
        int syncInstruction = 0;
        switch (type) {
            case ASCENSIA_CONTOUR_NEXT_BLE:
                image = R.drawable.ascensia_contour_next_ble_large;
                instruction = R.string.contour_next_ble_how_to_start_manual_sync_device;
                syncInstruction = R.string.how_sync_device_contour_ble;
                break;
        }

        tutorial.getScreens().clear();
        // Background mode offers a manual sync entry instead of the pairing flow. The manual-sync
        // screen starts a sync directly, with no scan step.
        if (isBackground) {
            actions = new TutorialScreenActions(Action.MANUAL_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC, actions, null, R.string.background_sync, R.string.background_sync_desc_v2, image, 0, R.string.done, type));

            actions = new TutorialScreenActions(Action.START_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, actions, null, R.string.manual_sync, instruction, image, 0, R.string.next, type));
        } else {
            actions = new TutorialScreenActions(Action.START_SCAN, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_PAIRING, actions, null, 0, syncInstruction, image, 0, R.string.next, type));

            // The search screen stops the scan through its second action slot. The start screen
            // begins the scan through its first slot.
            actions = new TutorialScreenActions(Action.NONE, Action.STOP_SCAN);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.METER_SEARCH, actions, null, R.string.searching, R.string.empty, image, 0, R.string.empty, type));

            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SCAN_ERROR, null, R.string.device_not_found, R.string.meter_contour_device_not_found, image, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
        }

        // These two screens are added in both modes, after the mode-specific screens. Both flows
        // therefore end with the background-sync-end and sync-error screens.
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SYNC_ERROR, null, R.string.sync_failed_title, R.string.meter_sync_error_desc_generic, image, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
    }

    /**
     * CamAps gets a single fixed screen with no mode or model variations.
     */
    private static void buildCamAps(SyncTutorial tutorial, SyncDeviceType type) {
        int intro = R.string.camaps_connection_text;
        int title = R.string.camaps_connect_title;
        int image = R.drawable.camaps_device_large;
        int primaryAction = R.string.close_capital_c;

        tutorial.getScreens().clear();
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CAMAPS_SCREEN, title, intro, image, primaryAction, type));
    }

    /**
     * Rebuilds the screens for CareSens Dual. Both the normal and the error image are 0 for any
     * other type.
     */
    private static void buildCaresensDual(Context context, SyncTutorial tutorial, SyncDeviceType type, boolean isBackground) {
        String deviceNameString;
        int image = 0;
        int errorImage = 0;
        TutorialScreenActions actions;

        tutorial.getScreens().clear();

        // This reads the display name for every type, including types that fall outside the switch
        // below.
        deviceNameString = context.getString(type.displayNameResourceId);
        switch (type) {
            case CARESENS_DUAL:
                image = R.drawable.caresens_dual;
                errorImage = R.drawable.caresens_dual_error;
                break;
        }

        if (isBackground) {
            actions = new TutorialScreenActions(Action.MANUAL_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC, actions, null, R.string.background_sync_v2, R.string.background_sync_desc_v2, image, 0, R.string.done, type));

            actions = new TutorialScreenActions(Action.START_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, actions, null, R.string.manual_sync_start, R.string.meter_caresens_dual_manual_sync_instructions, image, 0, R.string.next, type));
        } else {
            // The third action adds a help entry on the pairing start screen.
            actions = new TutorialScreenActions(Action.START_SCAN, Action.NONE, Action.HELP_START);
            // The second format argument is an empty string, so only the device name fills the
            // pairing title.
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_PAIRING, actions, null, context.getString(R.string.pair_brand_model, deviceNameString, ""), context.getString(R.string.bluetooth_prepare_and_instructions_link), image, 0, R.string.next, type));

            actions = new TutorialScreenActions(Action.NONE, Action.STOP_SCAN);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.METER_SEARCH, actions, null, R.string.searching, R.string.empty, image, 0, R.string.empty, type));

            actions = new TutorialScreenActions(Action.START_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_SYNC, actions, null, R.string.searching, 0, image, 0, R.string.empty, type));
        }

        // All three closing screens are added in both modes. The scan-error screen is therefore
        // present even in background mode, where no scan screen comes before it.
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync_v2, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SCAN_ERROR, null, R.string.device_not_found, R.string.meter_not_found_desc_generic, errorImage, 0, R.string.try_again, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SYNC_ERROR, null, R.string.sync_failed_title, R.string.meter_sync_error_desc_generic, errorImage, 0, R.string.try_again, type));
    }

    /**
     * Unlike the other builders, this one does not clear the tutorial's screens first, so these
     * screens are appended after any the tutorial already holds.
     */
    private static void buildDexcom(SyncTutorial tutorial, SyncDeviceType type, boolean isSnoopySync, boolean isBackgroundSync) {
        int image = 0;
        int syncImage = 0;
        int syncTextId = 0;
        switch (type) {
            case DEXCOM_G4:
                image = R.drawable.tutorial_dexcom_g4_large;
                syncImage = R.drawable.tutorial_sync_dexcom_g4;
                syncTextId = R.string.sync_dexcom_g4_text;
                break;
            case DEXCOM_G5:
                image = R.drawable.tutorial_dexcom_g5_large;
                syncImage = R.drawable.tutorial_sync_dexcom_g5;
                syncTextId = R.string.sync_dexcom_g5_text;
                break;
            case DEXCOM_G5_TOUCHSCREEN_RECEIVER:
                image = R.drawable.tutorial_dexcom_g5_touch_large;
                syncImage = R.drawable.tutorial_sync_dexcom_g5_touch;
                syncTextId = R.string.sync_dexcom_touchscreen_text;
                break;
            case DEXCOM_G6_TOUCHSCREEN_RECEIVER:
                image = R.drawable.tutorial_dexcom_g6_touch_large;
                syncImage = R.drawable.tutorial_sync_dexcom_g6_touch;
                syncTextId = R.string.sync_dexcom_touchscreen_text;
                break;
        }

        // Background sync replaces the whole step-by-step flow with a single generic screen from
        // getGenericSyncScreen.
        if (isBackgroundSync) {
            tutorial.addScreen(getGenericSyncScreen(type));
        } else {
            // In snoopy sync the intro and cable screens are skipped, so only the sync screen is
            // added.
            if (!isSnoopySync) {
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_device, image, R.string.next, type));
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, 0, R.string.plug_cable_in_android_device_alternative, R.drawable.plug_into_android, R.string.next, type));
            }

            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, 0, syncTextId, syncImage, R.string.tutorial_sync, type));
        }
    }

    /**
     * Rebuilds the screens for FreeStyle Lite meters. Only the two listed types set images, and
     * the adapter image differs between them.
     */
    private static void buildFreeStyleLites(SyncTutorial tutorial, SyncDeviceType type, boolean isBackground, boolean includeSetTime) {
        int tutorialImage = 0;
        int adapterImage = 0;
        int syncImage = 0;
        switch (type) {
            case FREESTYLE_FREEDOM_LITE:
                tutorialImage = R.drawable.freestyle_freedom_lite;
                adapterImage = R.drawable.audio_and_adapter;
                syncImage = R.drawable.freestyle_freedom_lite_with_msb;
                break;
            case FREESTYLE_LITE:
                tutorialImage = R.drawable.freestyle_lite;
                adapterImage = R.drawable.freestyle_lite_audio_adapter;
                syncImage = R.drawable.freestyle_lite_with_msb;
                break;
        }

        tutorial.getScreens().clear();
        if (!isBackground) {
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, tutorialImage, R.string.tutorial_next_button, type));
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.attach_adapter_to_cable, adapterImage, 0, R.string.tutorial_next_button, type));
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.plug_cable_in_msb_wait_for_pc, syncImage, 0, R.string.tutorial_next_button, type));

        }
        // The set-time screen is added whether or not the tutorial is a background one. It comes
        // after the cable screens and before the end screen, a different spot from the Accu-Chek
        // flow.
        if (includeSetTime) {
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
        }
        // The end screen always carries dot 3 of 3, even in background mode where the screens with
        // dots 1 and 2 are left out.
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, type));
    }
}
