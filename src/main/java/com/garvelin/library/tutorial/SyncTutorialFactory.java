/*
 * Builds ordered lists of tutorial screens that guide a user through pairing and syncing a meter,
 * pen, pump or sensor, chosen by its SyncDeviceType. The public buildTutorial entry points first
 * check release support, then create a SyncTutorial and read per-user settings from AppPreferences
 * and SyncDeviceStorageManager. They then dispatch to a per-family builder that appends screens
 * with addScreen in display order. A builder usually adds setup steps, then a search or sync step,
 * then success, background-sync and error screens. The five-argument buildTutorial finishes by
 * numbering every non-BEGIN screen with a progress position.
 */
package com.garvelin.library.tutorial;

import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.BEGIN;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.CUSTOM;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.END;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.EXPLANATION;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.METER_SEARCH;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.SCAN_ERROR;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.SERIAL_CONFIRMATION;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.SET_TIME;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.START_PAIRING;
import static com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.SYNC_ERROR;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.ADVANCE;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.HELP_START;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.MANUAL_SYNC;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.NONE;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.PAIR_NEW_TRANSMITTER;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.START_SCAN;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.START_SYNC;
import static com.garvelin.library.tutorial.TutorialScreenActions.Action.STOP_SCAN;

import android.content.Context;
import app.preferences.AppPreferences;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.library.R;
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType;
import com.garvelin.library.tutorial.TutorialScreenActions.Action;
import com.garvelin.library.ui.LightBlueDotControl.Dots;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.library.utilities.ConsentsManager;
import com.garvelin.library.utilities.SelectedDeviceType;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.GKConfig;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;
import java.util.List;

/**
 * Holds only static methods and no fields. Every builder writes into the SyncTutorial it is
 * handed, so the caller owns the result and nothing is shared between calls. Most builders pick
 * resource ids first and add screens afterwards. Because of that, changing a device's look touches
 * only the switch at the top of its builder, and changing its flow touches only the addScreen
 * sequence.
 */
public class SyncTutorialFactory {

    /**
     * buildTutorial calls this with alreadyPaired as isBackground and the auto-meter-time flag as
     * includeSetTime. The switch only chooses resource ids, and each listed Accu-Chek type sets
     * all four. Screen order when not background is BEGIN, optional SET_TIME, two CUSTOM steps,
     * then END. When background, only END is added. Example: not paired with set time on gives
     * five screens, and the numbering loop in buildTutorial gives positions 1 to 4 to the four
     * non-BEGIN screens.
     */
    private static void buildAccuChek(SyncTutorial tutorial, SyncDeviceType type, boolean isBackground, boolean includeSetTime) {
        int meterImage = 0;
        int tutorialImage = 0;
        int syncImage = 0;
        int intro = 0;
        // The Compact Plus gets its own line-up instruction for the final screen, and every other
        // Accu-Chek type shares the generic one. The value is fixed here, before the switch,
        // because the switch never assigns it.
        int endInstruction = type.equals(SyncDeviceType.ACCU_CHEK_COMPACT_PLUS) ? R.string.accuchek_compact_plus_line_up_ir : R.string.line_up_msb_ir;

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

        // Clearing first makes the builder replace, not extend, anything the tutorial already
        // holds. The numbering loop in buildTutorial walks the whole list, so any leftover screens
        // would shift every later position.
        tutorial.getScreens().clear();
        // SET_TIME is nested inside this block. A background (already paired) run therefore never
        // offers the meter-time page, even when includeSetTime is true.
        if (!isBackground) {
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BEGIN, null, 0, R.string.following_tutorial_sync_help, meterImage, 0, R.string.next, type));
            if (includeSetTime) {
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
            }
            // Dots(3, 1) and Dots(3, 2) here, plus Dots(3, 3) on END, mark the three steps after
            // BEGIN. The SET_TIME screen is built with the overload that takes no dots, so the dot
            // count stays three whether or not that page is shown.
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, intro, tutorialImage, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.next, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, endInstruction, syncImage, 0, R.string.sync, type));
    }

    /**
     * Only ASCENSIA_CONTOUR_NEXT_BLE sets image and text ids, and buildTutorial routes only that
     * type here, with alreadyPaired as isBackground. Both branches end with the same
     * BACKGROUND_SYNC_END and SYNC_ERROR screens. A paired tutorial therefore has four screens and
     * an unpaired one has five.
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
        // Paired path: a background-sync screen whose first action is MANUAL_SYNC, then a
        // manual-sync screen whose first action is START_SYNC. Neither screen carries START_SCAN,
        // so this path never starts a scan.
        if (isBackground) {
            actions = new TutorialScreenActions(Action.MANUAL_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC, actions, null, R.string.background_sync, R.string.background_sync_desc_v2, image, 0, R.string.done, type));

            actions = new TutorialScreenActions(Action.START_SYNC, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, actions, null, R.string.manual_sync, instruction, image, 0, R.string.next, type));
        } else {
            // Unpaired path: START_SCAN on the pairing screen, then a METER_SEARCH screen whose
            // second action is STOP_SCAN, then the scan-error screen. The actions local is
            // reassigned for each screen, and each screen receives its own new
            // TutorialScreenActions.
            actions = new TutorialScreenActions(Action.START_SCAN, Action.NONE);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_PAIRING, actions, null, 0, syncInstruction, image, 0, R.string.next, type));

            actions = new TutorialScreenActions(Action.NONE, Action.STOP_SCAN);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.METER_SEARCH, actions, null, R.string.searching, R.string.empty, image, 0, R.string.empty, type));

            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SCAN_ERROR, null, R.string.device_not_found, R.string.meter_contour_device_not_found, image, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
        }

        // This shared tail is added for both paths. It comes after the flow screens, so the
        // numbering loop in buildTutorial gives these end and error screens the highest positions.
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SYNC_ERROR, null, R.string.sync_failed_title, R.string.meter_sync_error_desc_generic, image, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
    }

    /**
     * Builds one CAMAPS_SCREEN from fixed resources. The type only tags the screen, because no
     * resource choice depends on it. The tutorial is cleared first, so the result always holds
     * exactly this one screen.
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
     * buildTutorial calls this with alreadyPaired as isBackground. Unlike most builders it needs a
     * Context, to resolve the device display name and to format the pairing title. The paired path
     * gives five screens and the unpaired path six. Both end with background-sync end, scan-error
     * and sync-error screens. Both error screens use errorImage, which only CARESENS_DUAL sets in
     * the switch.
     */
    private static void buildCaresensDual(Context context, SyncTutorial tutorial, SyncDeviceType type, boolean isBackground) {
        String deviceNameString;
        int image = 0;
        int errorImage = 0;
        TutorialScreenActions actions;

        tutorial.getScreens().clear();

        // Resolved through the type's displayNameResourceId before the switch. The name is only
        // used to format the unpaired pairing title below.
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
            // The three-argument TutorialScreenActions adds HELP_START as a third action.
            // getHelpTutorial has a CARESENS_DUAL case that builds one HELP screen whose two
            // actions are both HELP_END.
            actions = new TutorialScreenActions(Action.START_SCAN, Action.NONE, Action.HELP_START);
            // The title is formatted with the device name and an empty string as the second format
            // argument. The body text is also resolved here through getString, so both reach the
            // screen as String values rather than resource ids.
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_PAIRING, actions, null, context.getString(R.string.pair_brand_model, deviceNameString, ""), context.getString(R.string.bluetooth_prepare_and_instructions_link), image, 0, R.string.next, type));

            actions = new TutorialScreenActions(Action.NONE, Action.STOP_SCAN);
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.METER_SEARCH, actions, null, R.string.searching, R.string.empty, image, 0, R.string.empty, type));

            actions = new TutorialScreenActions(Action.START_SYNC, Action.NONE);
            // The unpaired flow ends on a screen of type START_SYNC that carries the START_SYNC
            // action. Its body resource is 0 and its button uses the empty string resource.
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.START_SYNC, actions, null, R.string.searching, 0, image, 0, R.string.empty, type));
        }

        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync_v2, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SCAN_ERROR, null, R.string.device_not_found, R.string.meter_not_found_desc_generic, errorImage, 0, R.string.try_again, type));
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SYNC_ERROR, null, R.string.sync_failed_title, R.string.meter_sync_error_desc_generic, errorImage, 0, R.string.try_again, type));
    }

    /**
     * Does not clear the tutorial, so its screens are appended to whatever the list already holds.
     * buildTutorial passes alreadyPaired as isSnoopySync and isInitialTutorial as
     * isBackgroundSync. Each listed Dexcom receiver type sets its own large image, sync image and
     * sync text id.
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

        // When isBackgroundSync is true, the tutorial receives only the single generic sync screen
        // from getGenericSyncScreen. The images and text picked in the switch are not shown in
        // that case.
        if (isBackgroundSync) {
            tutorial.addScreen(getGenericSyncScreen(type));
        } else {
            // When isSnoopySync is false, BEGIN and the cable-plug screen come before END. When it
            // is true, only the END sync screen is added. Example: alreadyPaired false and
            // isInitialTutorial false in buildTutorial give three screens, numbered none, 1, 2.
            if (!isSnoopySync) {
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_device, image, R.string.next, type));
                tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.CUSTOM, 0, R.string.plug_cable_in_android_device_alternative, R.drawable.plug_into_android, R.string.next, type));
            }

            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, 0, syncTextId, syncImage, R.string.tutorial_sync, type));
        }
    }

    /**
     * buildTutorial passes alreadyPaired as isBackground and the auto-meter-time flag as
     * includeSetTime. When not background, the order is BEGIN, adapter step, cable-and-MSB step,
     * optional SET_TIME, then END at Dots(3, 3).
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
        // Unlike in buildAccuChek, the set-time page sits outside the !isBackground block. A
        // background run can therefore show SET_TIME followed by END.
        if (includeSetTime) {
            tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, type));
    }


    /**
     * Shared BLE pairing flow, reached from buildTutorial for several meters and from
     * buildReliOnPremierBlu and buildShineConnex. buildTutorial passes alreadyPaired as
     * omitBeginScreen. meterDescription appears only on the unpaired START_PAIRING screen, and
     * manualSyncDescription only on the paired manual-sync screen. Callers pass the same id for
     * both when one text fits. tryImageRes is used only by the two error screens.
     */
    public static void buildGenericBleTutorial(SyncTutorial tutorial, boolean omitBeginScreen, final SyncDeviceType syncDeviceType,
                                               int meterDescription,
                                               int manualSyncDescription,
                                               int meterImageRes, int tryImageRes,
                                               boolean showHelp, boolean omitPrivacyPolicy) {
        tutorial.getScreens().clear();

        // Paired path. With omitPrivacyPolicy false it gives seven screens: background sync,
        // manual sync, search, success, background-sync end, scan error and sync error. With
        // omitPrivacyPolicy true it gives six. The unpaired path always gives six: START_PAIRING
        // plus the five shared screens.
        if (omitBeginScreen) {
            // omitPrivacyPolicy drops only this BACKGROUND_SYNC screen. The BACKGROUND_SYNC_END
            // screen further down is added either way. In buildTutorial the two keto meters and
            // EMBRACE_WAVE_PLUS pass true.
            if (!omitPrivacyPolicy) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.MANUAL_SYNC,
                        TutorialScreenActions.Action.NONE), null,
                        R.string.background_sync, R.string.generic_ble_background_syncing_battery_warning, 0, 0, R.string.done, syncDeviceType));
            }
            // Both paths start the scan on their first flow screen. The METER_SEARCH screen that
            // follows carries STOP_SCAN as its second action.
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                    TutorialScreenActions.Action.NONE), null, R.string.generic_ble_start_manual_sync, manualSyncDescription,
                    meterImageRes, 0, R.string.next, syncDeviceType));
        } else {
            // showHelp only adds HELP_START as a third action. In this class only the
            // ISENS_NO_CODING1_PLUS case passes true, and getHelpTutorial has a matching HELP
            // screen for that type.
            if (showHelp) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                        TutorialScreenActions.Action.NONE,
                        TutorialScreenActions.Action.HELP_START), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
            } else {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                        TutorialScreenActions.Action.NONE), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
            }
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.METER_SEARCH, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SCAN), null,
                R.string.searching, R.string.empty, meterImageRes, 0, R.string.empty, syncDeviceType));
        // The success screen's second action is STOP_SYNC, and its button uses the empty string
        // resource. It has no dots, so it does not count as a numbered step in the dot control.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SYNC), null,
                R.string.sync_successful, 0, meterImageRes, 0, R.string.empty, syncDeviceType));

        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END, null, R.string.background_sync, R.string.generic_ble_background_syncing_battery_warning, 0, 0, R.string.done, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, null, R.string.generic_ble_scan_error_title,
                R.string.generic_ble_scan_error_message, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, null, R.string.generic_ble_sync_error_title,
                R.string.generic_ble_sync_error_message, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
    }

    /**
     * Always four screens in a fixed order, whatever the pairing state. The first screen is BEGIN,
     * so buildTutorial's numbering skips it and gives the other three positions 1 to 3.
     * nfcCircleImageRes is shown on the ready-to-scan and connection-lost screens. meterImageRes
     * is shown on the first screen and the sync-error screen.
     */
    public static void buildGenericNfcTutorial(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, int meterDescription,
                                               int meterImageRes, int tryImageRes,
                                               int nfcCircleImageRes) {
        tutorial.getScreens().clear();

        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.NONE), null, 0, meterDescription, meterImageRes, 0, R.string.next, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new TutorialScreenActions(TutorialScreenActions.Action.NONE,
                TutorialScreenActions.Action.STOP_SCAN), null,
                R.string.ready_to_scan_title, R.string.ready_to_scan_instructions, nfcCircleImageRes, 0, R.string.empty, syncDeviceType));
        // The connection-lost screen carries START_SCAN first and STOP_SCAN second. It passes 0 as
        // its button resource where the sync-error screen after it passes the try-again text.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.STOP_SCAN), null, R.string.connection_lost, R.string.connection_lost_nfc_instructions, nfcCircleImageRes, 0, 0, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN,
                TutorialScreenActions.Action.NONE), null, R.string.generic_ble_sync_error_title,
                R.string.generic_nfc_sync_failed, meterImageRes, tryImageRes, R.string.try_again, syncDeviceType));
    }

    /**
     * buildTutorial passes alreadyPaired as manual. Only GLUCOCARD_VITAL and GLUCOCARD_01 set
     * images, and buildTutorial routes exactly those two types here. When manual is true, only the
     * END screen is added.
     */
    private static void buildGlucocard(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual, boolean hasAudio) {
        int audioImageRes = 0;
        int noAudioImageRes = 0;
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
        tutorial.getScreens().clear();
        if (!manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, noAudioImageRes, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.attach_adapter_to_cable, audioImageRes, 0, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.plug_cable_in_msb, R.drawable.msb_1_with_audio, 0, R.string.next, syncDeviceType));
        }
        // END uses the overload that takes an extra boolean, passed true here. The same flag is
        // passed true for NIPRO_TRUERESULT and for both Verio END screens, and false for the Verio
        // warning screen.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, true, syncDeviceType));
    }

    /**
     * Uses fixed resources for GLUCOCARD_SHINE_EXPRESS. When manual (alreadyPaired from
     * buildTutorial) is true, BEGIN and the two cable steps are dropped, leaving END at Dots(3,
     * 3).
     */
    private static void buildGlucocardUsb(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual) {
        tutorial.getScreens().clear();
        if (!manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.this_tutorial_will_help_you_sync, R.drawable.glucocard_shine_express_large, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.plug_cable_in_meter, R.drawable.glucocard_shine_express_plug_in, 0, R.string.next, syncDeviceType));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, R.string.plug_cable_in_android_device, R.drawable.plug_into_android, 0, R.string.next, syncDeviceType));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.sync_glucocard_shine_express, R.drawable.glucocard_shine_express_plugged_in, 0, R.string.tutorial_sync, syncDeviceType));
    }

    /**
     * Shared by RELION_PREMIER_BLU and GLUCOCARD_SHINE_CONNEX when their selected device type does
     * not lead to the generic BLE flow. The image set is chosen by an identity check on
     * GLUCOCARD_SHINE_CONNEX, so any other type gets the ReliOn images. The list is cleared before
     * the manual check, so a manual run still replaces earlier contents.
     */
    private static void buildGlucocardReliOn(SyncTutorial tutorial, final SyncDeviceType syncDeviceType, boolean manual) {
        tutorial.getScreens().clear();
        int relionImageRes;
        int relionImageResSet;
        int relionImageResBluetooth;
        int relionImageResReadyPair;
        int relionImageResConfirm;
        int relionImageResError;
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
        // manual comes from alreadyPaired. A paired device gets a single END_NO_SYNC screen, and
        // the method returns before any pairing screen is added.
        if (manual) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END_NO_SYNC, null, R.string.background_sync, R.string.background_sync_desc, relionImageResConfirm, 0, R.string.done, syncDeviceType));
            return;
        }
        // The unpaired flow has ten screens. Three of them have type START_PAIRING, and only the
        // third, the PIN screen, starts the scan. Dots run 4,1 on the second screen, 4,2 on the
        // PIN screen, 4,3 on the paired screen and 4,4 on END. The two turning-on-Bluetooth
        // screens between them carry no dots.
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
        // The scan-error and sync-error screens share the same title, text and image. Only their
        // screen type differs.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_relion_premier, relionImageResError, 0, R.string.try_again, syncDeviceType));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_relion_premier, relionImageResError, 0, R.string.try_again, syncDeviceType));
    }

    /**
     * buildTutorial passes isInitialTutorial as omitBeginScreen and alreadyPaired as
     * alreadyConsented. This builder does not clear the tutorial. title and text are the same for
     * both pump types. The other ids are set per type and stay 0 for any type outside the switch.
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

        if (omitBeginScreen) {
            tutorial.addScreen(getGenericSyncScreen(syncDeviceType));
        } else {
            // The consent screen is added only when the app type is not CRO and ConsentsManager
            // reports no INSULET consent yet. Its first action is PRIVACY_POLICY. This check runs
            // before the alreadyConsented test, so a paired device can still get the consent
            // screen.
            if (GKConfig.getApp(context) != GKConfig.AppType.CRO && ConsentsManager.hasNotYetConsentedTo(GKConsent.AgreementType.INSULET)) {
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT, new TutorialScreenActions(TutorialScreenActions.Action.PRIVACY_POLICY,
                        TutorialScreenActions.Action.NONE), null, title, text,
                        headerImage, 0, R.string.agree, syncDeviceType));
            }
            // When alreadyConsented is false, BEGIN and two cable steps at Dots(3, 1) and Dots(3,
            // 2) come before END at Dots(3, 3). When it is true, only the optional consent screen
            // and END remain.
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

    /**
     * Builds a fixed flow for TEMPO_SMART_BUTTON. detectPrimes comes from isMemberOfClinic in
     * buildTutorial. The order is: pairing screen with START_SCAN, a START_SYNC-typed screen whose
     * second action is STOP_SCAN, END, optional PRIME_DETECTION, then SYNC_ERROR. Example: with
     * detectPrimes true there are five screens. None of them is BEGIN, so all five are numbered 1
     * to 5.
     */
    private static void buildLilly(SyncTutorial tutorial, SyncDeviceType type, boolean secondStep, boolean useGenericSync, boolean detectPrimes) {
        int largeSyncLillyFailIcon = R.drawable.lilly_tempo_error;
        int largeSyncLillySyncingAsset = R.drawable.lilly_tempo_prepare_device;
        int returnTextId = R.string.empty;

        tutorial.getScreens().clear();
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, 0, R.string.lilly_tempo_setup_for_pairing, R.drawable.insulin_pen_lilly_tempo_large, 0, R.string.next, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN), null, 0, R.string.lilly_tempo_release_button, largeSyncLillySyncingAsset, 0, returnTextId, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, null, 0, R.string.lilly_tempo_bg_sync, R.drawable.lilly_tempo_pairing_success, 0, R.string.done, type));

        if (detectPrimes) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE), null, R.string.prime_detection_title, R.string.empty, 0, 0, R.string.ok, type));
        }
        // The error screen reuses the pairing-setup text and carries START_SCAN as its first
        // action.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, R.string.insulin_pen_not_responding, R.string.lilly_tempo_setup_for_pairing, largeSyncLillyFailIcon, 0, R.string.try_again, type));
    }

    /**
     * Public. Does not clear, so it appends to the list. buildTutorial passes alreadyPaired as
     * useGenericSync. The default case sets every id to 0, which keeps these locals definitely
     * assigned. Without it, Java rejects their later use because the enum switch could fall
     * through unmatched.
     */
    public static void buildMsbAudioMeterTutorial(SyncTutorial tutorial, SyncDeviceType type, boolean useGenericSync) {
        int meterImageId;
        int stepOnePhotoId;
        int stepTwoPhotoId;
        int stepThreePhotoId;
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
        // When useGenericSync is true, BEGIN and the three cable steps are dropped, leaving END at
        // Dots(4, 4). When it is false there are five screens: an undotted BEGIN, three CUSTOM
        // steps at 4,1 to 4,3, and END.
        if (!useGenericSync) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, 0, R.string.this_tutorial_will_help_you_sync_your_meter, meterImageId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 1), 0, R.string.attach_adapter_to_cable, stepOnePhotoId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 2), 0, R.string.plug_other_end_of_cable_in_msb, stepTwoPhotoId, 0, R.string.next, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(4, 3), 0, R.string.push_center_button_wait_for_pc, stepThreePhotoId, 0, R.string.next, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(4, 4), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.sync, type));
    }

    /**
     * buildTutorial passes alreadyPaired as secondStep, isInitialTutorial as useGenericSync and
     * the auto-meter-time flag as isAutoMeterTimeEnabled. The generic path appends one screen
     * without clearing. Otherwise the type picks one of two groups below.
     */
    private static void buildNewBayerTutorial(SyncTutorial tutorial, SyncDeviceType type, boolean secondStep, boolean useGenericSync, boolean isAutoMeterTimeEnabled) {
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
            // BAYER_BREEZE2 gets the power-button text and every other type gets the M-button
            // text. Only the first group below displays it.
            int meterOnTextId = type == SyncDeviceType.BAYER_BREEZE2 ? R.string.press_power_button_to_turn_on : R.string.press_m_button_to_turn_on;
            int cablePhotoIdForAndroid = R.drawable.plug_into_android;
            int cableTextResIdForAndroid = R.string.plug_cable_in_android_device;
            // First group, four cable types. The inner switch lists the same four types, so its
            // default only keeps the three photo ids definitely assigned. This group clears the
            // tutorial and uses three dotted steps plus an optional SET_TIME.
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
                tutorial.getScreens().clear();
                if (!secondStep) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, null, 0, tutorialTitleResId, newBayerContourNextPhotoId, 0, nextTextResId, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1), 0, R.string.plug_cable_in_meter_and_msb, usbCablePhotoId, 0, nextTextResId, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2), 0, meterOnTextId, meterCableArrowPhotoId, 0, nextTextResId, type));
                }
                // SET_TIME sits outside the !secondStep block, so a paired run can still show it
                // before END. Example: secondStep false with the flag on gives BEGIN, two CUSTOM,
                // SET_TIME and END, numbered none, 1, 2, 3, 4.
                if (isAutoMeterTimeEnabled) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SET_TIME, R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, type));
                }
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, syncTextResId, type));
            } else if (type == SyncDeviceType.BAYER_CONTOUR_NEXT_LINK || type == SyncDeviceType.BAYER_CONTOUR_NEXT || type == SyncDeviceType.BAYER_CONTOUR_NEXT_USB || type == SyncDeviceType.BAYER_CONTOUR_USB) {
                switch (type) {
                    // BAYER_CONTOUR_USB falls through to BAYER_CONTOUR_NEXT_USB, so the two share
                    // one image pair.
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
     * Used for GLUCOMEN_AREO and GLUCOMEN_AREO_2K. Every device image comes from the type's
     * largeAssetResourceId rather than a switch. The title and subtitle are formatted with the
     * device display name, which is why a Context is needed. It builds four screens regardless of
     * pairing state.
     */
    private static void buildNfc(Context context, SyncTutorial tutorial, SyncDeviceType type) {
        String deviceName = context.getString(type.displayNameResourceId);

        tutorial.getScreens().clear();
        // The first screen has type START_SYNC but its second action is STOP_SCAN, and it passes 0
        // for both the overlay and the button.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_SYNC, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN), null, context.getString(R.string.connect_to_format, deviceName), context.getString(R.string.areo_sync_subtitle_format, deviceName), type.largeAssetResourceId, 0, 0, type));
        // The HELP screen carries START_SCAN as both of its actions.
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.HELP, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.START_SCAN), null, R.string.how_to_enable_nfc, R.string.areo_nfc_help, 0, 0, 0, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE), null, R.string.novopen_sync_success, 0, type.largeAssetResourceId, R.drawable.overlay_success_icon_right, R.string.done, type));
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR, new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE), null, R.string.transfer_failed, R.string.novopen_connection_problem_desc, type.largeAssetResourceId, R.drawable.overlay_fail_icon_right, R.string.try_again, type));
    }

    /**
     * buildTutorial passes alreadyPaired as useGenericSync. Only the trio and 4SURE builders clear
     * the tutorial, inside their own methods. The TRUERESULT and docking branches append to the
     * list as it is.
     */
    private static void buildNipro(SyncTutorial tutorial, SyncDeviceType type, boolean useGenericSync) {
        switch (type) {
            case NIPRO_TRUEREAD:
            case NIPRO_TRUEBALANCE:
            case NIPRO_TRUETRACK:
                buildNiproTrio(tutorial, type, useGenericSync);
                break;
            case NIPRO_TRUERESULT:
                // When useGenericSync is true, BEGIN and the two setup steps are dropped. END is
                // always added, at Dots(3, 3).
                if (!useGenericSync) {
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.true_result, R.string.tutorial_next_button, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 1),  0, R.string.place_meter_into_docking_station, R.drawable.true_result_docking, 0, R.string.tutorial_next_button, type));
                    tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, new LightBlueDotControl.Dots(3, 2),  0, R.string.plug_cable_in_msb, R.drawable.msb_1_with_audio, 0, R.string.tutorial_next_button, type));
                }
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, new LightBlueDotControl.Dots(3, 3),  0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, true, type));
                break;
            case NIPRO_TRUE_METRIX_DOCKING:
            case NIPRO_TRUE_METRIX_AIR_DOCKING:
                // Both docking types get four CUSTOM screens that share one title, whatever
                // useGenericSync is. None of them is BEGIN, so they are numbered 1 to 4.
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_1, R.drawable.nipro_true_metrix_tutorial_1, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_2, R.drawable.nipro_true_metrix_tutorial_2, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_3, R.drawable.nipro_true_metrix_tutorial_3, R.string.tutorial_next_button, type));
                tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, R.string.nipro_true_metrix_tutorial_title, R.string.nipro_true_metrix_tutorial_text_4, R.drawable.nipro_true_metrix_tutorial_4, R.string.tutorial_next_button, type));
                break;
            case NIPRO_4SURE_SMART:
            case NIPRO_4SURE_SMART_DUO:
                // The 4SURE types reuse buildTidoc, where useGenericSync arrives as
                // pBackroundSyncSupported.
                buildTidoc(tutorial, type, useGenericSync);
                break;
        }
    }

    /**
     * The chained assignment in the default case zeroes both ids so they are definitely assigned.
     * When useGenericSync is true, only the END screen is added, built with the overload that has
     * no dots.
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
                meterImageId = stepOnePhotoId = 0;
        }

        tutorial.getScreens().clear();
        if (!useGenericSync) {
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN, 0, R.string.following_tutorial_sync_help, meterImageId, R.string.tutorial_next_button, type));
            tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, 0, R.string.plug_cable_in_meter_and_msb, stepOnePhotoId, R.string.tutorial_next_button, type));
        }
        tutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, 0, R.string.turn_msb_on, R.drawable.msb_on, R.string.tutorial_sync, type));
    }

  /**
   * buildTutorial passes alreadyPaired as backgroundSync and isMemberOfClinic as
   * checkPrimeDetection. The paired branch builds eight screens, or nine with prime detection. The
   * unpaired branch builds fourteen, or fifteen with it. Both branches end with sync-error,
   * wrong-ID, medicine-mismatch and communication-error screens that use the same Dialoq error
   * image.
   */
  private static void buildNovoNordiskDialoq(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync, boolean showErrors, boolean checkPrimeDetection) {
    syncTutorial.getScreens().clear();

    if (backgroundSync) {
      // Paired branch: the first screen pairs MANUAL_SYNC with ADVANCE as its second action, and
      // only the third screen starts a sync. No screen in this branch starts a scan.
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC,
              new TutorialScreenActions(TutorialScreenActions.Action.MANUAL_SYNC, TutorialScreenActions.Action.ADVANCE),
              null,
              R.string.background_sync,
              R.string.background_sync_desc,
              R.drawable.pen_novo_dialoq_success,
              0,
              R.string.done,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              null,
              R.string.start_manual_sync,
              R.string.dialoq_pair_content,
              R.drawable.pen_novo_dialoq_dose,
              0,
              R.string.next,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new TutorialScreenActions(TutorialScreenActions.Action.START_SYNC, TutorialScreenActions.Action.NONE),
              null,
              R.string.dialoq_press_release_sync_title,
              R.string.dialoq_manual_sync_content,
              R.drawable.pen_novo_dialoq_press_btn,
              0,
              R.string.sync,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END,
              null,
              R.string.background_sync,
              R.string.background_sync_desc_battery_warning,
              0,
              0,
              R.string.done,
              deviceType)
      );

      if (checkPrimeDetection) {
        syncTutorial.addScreen(
            new SyncTutorialScreen(
                SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION,
                new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
                null,
                R.string.prime_detection_title,
                R.string.empty,
                0,
                0,
                R.string.ok,
                deviceType)
        );
      }

      // Error screens
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
              null,
              R.string.dialoq_sync_fail_title,
              R.string.dialoq_pair_fail_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID,
              null,
              R.string.dialoq_wrong_id_title,
              R.string.dialoq_wrong_id_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE,
              null,
              R.string.dialoq_medicine_not_matching_title,
              R.string.dialoq_medicine_not_matching_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_NNDEM_COMM,
              null,
              R.string.dialoq_nndem_communication_error_title,
              R.string.dialoq_nndem_communication_error_content_html,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType)
      );
    } else {
      // Unpaired branch: insulin selection and ID entry come before any scan. START_SCAN is on the
      // fifth screen, the METER_SEARCH screen after it stops the scan, and START_SYNC follows on
      // the connection-success screen.
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_INSULIN_SELECTION,
              null,
              R.string.dialoq_medicine_title,
              0,
              0,
              0,
              R.string.done,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              null,
              R.string.dialoq_attach_pen_title,
              R.string.dialoq_attach_pen_content,
              R.drawable.pen_novo_dialoq_attach,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              null,
              R.string.dialoq_enter_id_title,
              R.string.dialoq_enter_id_content,
              R.drawable.pen_novo_dialoq_id,
              0,
              R.string.dialoq_enter_id_button,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER,
              null,
              R.string.dialoq_enter_id_title,
              R.string.dialoq_enter_id_instructions,
              0,
              0,
              R.string.ok,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
              null,
              R.string.dialoq_pair_title,
              R.string.dialoq_pair_content,
              R.drawable.pen_novo_dialoq_dose,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.METER_SEARCH,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
              null,
              R.string.dialoq_press_release_title,
              R.string.empty,
              R.drawable.pen_novo_dialoq_press_btn,
              0,
              R.string.empty,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new TutorialScreenActions(TutorialScreenActions.Action.START_SYNC, TutorialScreenActions.Action.NONE),
              null,
              R.string.dialoq_connected_success,
              0,
              R.drawable.pen_novo_dialoq_success,
              0,
              R.string.next,
              deviceType)
      );

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_SUCCESS_WITH_ID,
              null,
              R.string.dialoq_pair_and_sync_success,
              0,
              R.drawable.pen_novo_dialoq_success,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END,
              null,
              R.string.background_sync,
              R.string.background_sync_desc_battery_warning,
              0,
              0,
              R.string.done,
              deviceType)
      );

      if (checkPrimeDetection) {
        syncTutorial.addScreen(
            new SyncTutorialScreen(
                SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION,
                new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
                null,
                R.string.prime_detection_title,
                R.string.empty,
                0,
                0,
                R.string.ok,
                deviceType));
      }

      // Only this branch starts a scan, and only this branch adds a SCAN_ERROR screen.
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SCAN_ERROR,
              null,
              R.string.dialoq_pair_fail_title,
              R.string.dialoq_pair_fail_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
              null,
              R.string.dialoq_sync_fail_title,
              R.string.dialoq_pair_fail_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID,
              null,
              R.string.dialoq_wrong_id_title,
              R.string.dialoq_wrong_id_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE,
              null,
              R.string.dialoq_medicine_not_matching_title,
              R.string.dialoq_medicine_not_matching_content,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_NNDEM_COMM,
              null,
              R.string.dialoq_nndem_communication_error_title,
              R.string.dialoq_nndem_communication_error_content_html,
              R.drawable.pen_novo_dialoq_error,
              0,
              R.string.try_again,
              deviceType));
    }
  }

  /**
   * The list is fixed except for the PRIME_DETECTION screen, which checkPrimeDetection controls.
   * buildTutorial fills that flag from isMemberOfClinic. The result is five screens without it and
   * six with it. BEGIN starts the scan and the setup screen after it stops the scan.
   */
  private static void buildNovopen(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync, boolean showErrors, boolean checkPrimeDetection) {
    syncTutorial.getScreens().clear();

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.BEGIN,
            new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
            null,
            R.string.insulin_pen_name_novopen,
            R.string.empty,
            R.drawable.insulin_pen_novopen_large,
            0,
            R.string.next,
            deviceType));

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.CUSTOM,
            new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
            null,
            R.string.novopen_setup_title,
            R.string.novopen_setup_text,
            R.drawable.tutorial_novopen_setup,
            0,
            R.string.empty,
            deviceType));

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.END,
            new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
            null,
            R.string.novopen_sync_success,
            R.string.novopen_selected_insulin,
            R.drawable.tutorial_novopen_large_success,
            0,
            R.string.done,
            deviceType));

    if (checkPrimeDetection) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.prime_detection_title,
              R.string.empty,
              0,
              0,
              R.string.ok,
              deviceType)
      );
    }

    // This screen's two actions are HELP_START and HELP_END, and it is added after END and prime
    // detection, not within the forward flow.
    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.CUSTOM,
            new TutorialScreenActions(TutorialScreenActions.Action.HELP_START, TutorialScreenActions.Action.HELP_END),
            null,
            R.string.novopen_which_insulin,
            R.string.novopen_check_insulin_cartridge,
            0,
            0,
            R.string.empty,
            deviceType));

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
            new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
            null,
            R.string.novopen_check_your_connection,
            R.string.novopen_connection_problem_desc,
            R.drawable.tutorial_novopen_large_error,
            0,
            R.string.try_again,
            deviceType));
  }

  /**
   * Does not clear. buildTutorial passes alreadyPaired as backgroundSync, and true leaves only the
   * END screen at Dots(3, 3). Each of the three express types sets its own title and images, and
   * all three use the same MSB-on image for END.
   */
  private static void buildOnCall(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync) {

    int nextButton = R.string.tutorial_next_button;
    int syncDescription = R.string.this_tutorial_will_help_you_sync_your_meter;
    int cableInstructions = R.string.attach_adapter_to_cable;
    int adapterInstructions = R.string.plug_other_end_of_cable_in_msb;
    int turnOnTheMsb = R.string.sync_on_call_msb_on_wait_pc;

    int titleResourceID = 0;
    int imageDeviceResourceID = 0;
    int imageCableResourceID = 0;
    int imageMSBResourceID = 0;
    int imageMSBOnResourceID = 0;

    switch (deviceType) {
      case ON_CALL_EXPRESS:
        titleResourceID = R.string.on_call_express_tutorial_title;
        imageDeviceResourceID = R.drawable.on_call_express_large;
        imageCableResourceID = R.drawable.on_call_express_connect_msb;
        imageMSBResourceID = R.drawable.on_call_express_pluggedin;
        imageMSBOnResourceID = R.drawable.msb_1_on;
        break;

      case ON_CALL_EXPRESS_II:
        titleResourceID = R.string.on_call_express2_tutorial_title;
        imageDeviceResourceID = R.drawable.on_call_express2_large;
        imageCableResourceID = R.drawable.on_call_express2_connect_msb;
        imageMSBResourceID = R.drawable.on_call_express2_pluggedin;
        imageMSBOnResourceID = R.drawable.msb_1_on;
        break;

      case ON_CALL_EXPRESS_VOICE:
        titleResourceID = R.string.on_call_express_voice_tutorial_title;
        imageDeviceResourceID = R.drawable.oncall_express_voice_large;
        imageCableResourceID = R.drawable.on_call_express_voice_msb;
        imageMSBResourceID = R.drawable.on_call_express_voice_pluggedin;
        imageMSBOnResourceID = R.drawable.msb_1_on;
        break;
    }

    if (!backgroundSync) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.BEGIN,
              null,
              titleResourceID,
              syncDescription,
              imageDeviceResourceID,
              0,
              nextButton,
              deviceType));

      //======================
      // Section about plugging in MSB
      //======================
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new LightBlueDotControl.Dots(3, 1),
              titleResourceID,
              cableInstructions,
              imageMSBResourceID,
              0,
              nextButton,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new LightBlueDotControl.Dots(3, 2),
              titleResourceID,
              adapterInstructions,
              imageCableResourceID,
              0,
              nextButton,
              deviceType));
    }

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.END,
            new LightBlueDotControl.Dots(3, 3),
            titleResourceID,
            turnOnTheMsb,
            imageMSBOnResourceID,
            0,
            R.string.tutorial_sync,
            deviceType));
  }

  /**
   * Chooses between two flows by selectedDeviceType. F088 leads to the generic BLE tutorial, with
   * backgroundSync as omitBeginScreen, no help action, and the background-sync screen kept. Any
   * other value, including the null from the three-argument buildTutorial, leads to
   * buildGlucocardReliOn with backgroundSync as manual.
   */
  private static void buildReliOnPremierBlu(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync, SelectedDeviceType selectedDeviceType) {
    if (selectedDeviceType == SelectedDeviceType.F088) {
      buildGenericBleTutorial(
          syncTutorial,
          backgroundSync,
          deviceType,
          R.string.glucocard_reliOn_pairing_instructions,
          R.string.glucocard_reliOn_manual_sync_instructions,
          R.drawable.relion_premier_blu,
          R.drawable.overlay_fail_icon_right,
          false,
          false);
    } else {
      buildGlucocardReliOn(syncTutorial, deviceType, backgroundSync);
    }
  }

  /**
   * Does not clear. END shows the cable image with the ReliOn instructions. When backgroundSync is
   * true, only that END screen is added, at Dots(3, 3).
   */
  private static void buildRelion(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync) {

    int syncDescription = R.string.following_tutorial_sync_help;
    int nextButton = R.string.tutorial_next_button;
    int relionInstructions = R.string.relion_tutorial;
    int syncButton = R.string.tutorial_sync;

    int imageDeviceResourceID = 0;
    int imageCableResourceID = 0;

    switch (deviceType) {
      case RELION_CONFIRM:
        imageDeviceResourceID = R.drawable.relion_confirm;
        imageCableResourceID = R.drawable.relion_confirm_cables;
        break;

      case RELION_PRIME:
        imageDeviceResourceID = R.drawable.relion_prime;
        imageCableResourceID = R.drawable.relion_prime_cables;
        break;
    }

    if (!backgroundSync) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.BEGIN,
              null,
              0,
              syncDescription,
              imageDeviceResourceID,
              0,
              nextButton,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new LightBlueDotControl.Dots(3, 1),
              0,
              R.string.plug_cable_in_msb_alternative,
              R.drawable.msb_1_with_audio,
              0,
              nextButton,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new LightBlueDotControl.Dots(3, 2),
              0,
              R.string.turn_msb_on,
              R.drawable.msb_on,
              0,
              nextButton,
              deviceType));
    }

    syncTutorial.addScreen(
        new SyncTutorialScreen(
            SyncTutorialScreen.TutorialScreenType.END,
            new LightBlueDotControl.Dots(3, 3),
            0,
            relionInstructions,
            imageCableResourceID,
            0,
            syncButton,
            deviceType));
  }

  /**
   * Public, and also reached from both buildTutorial overloads with different flag mappings. Flags
   * are tested in a fixed priority: isRemovePairing, then isInsulinSelection, then
   * isClockConfirmation, then isPaired. The first true flag picks the screens and the rest are
   * ignored. Example: isPaired and isInsulinSelection both true give only the insulin-selection
   * screen. All false gives the full eight-screen pairing flow.
   */
  public static void buildSanofiSoloSmartTutorial(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean isPaired, boolean isRemovePairing, boolean isInsulinSelection, boolean isClockConfirmation) {
    syncTutorial.getScreens().clear();

    if (isRemovePairing) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.are_you_sure_remove_device,
              0,
              R.drawable.solosmart_error,
              0,
              R.string.remove_device_upper,
              deviceType));
    } else if (isInsulinSelection) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SOLOSMART_INSULIN_SELECTION,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.select_insulin_solo_smart,
              0,
              R.drawable.solosmart_select_insulin,
              0,
              R.string.next,
              deviceType));
    } else if (isClockConfirmation) {
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.sanofi_confirm_clock,
              R.string.sanofi_confirm_clock_text,
              0,
              0,
              R.string.confirm_time,
              deviceType));
    } else if (isPaired) {
      // Paired: two screens, the paired summary followed by the same remove-pairing screen the
      // first branch builds alone.
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.pen_name_solo_smart,
              0,
              R.drawable.solosmart_turned_off,
              0,
              R.string.remove_device_upper,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.are_you_sure_remove_device,
              0,
              R.drawable.solosmart_error,
              0,
              R.string.remove_device_upper,
              deviceType));
    } else {
      // The full flow confirms the clock first. The wake-up screen then starts the scan, and the
      // METER_SEARCH screen after it stops the scan. Its two error screens come last.
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.sanofi_confirm_clock,
              R.string.sanofi_confirm_clock_text,
              0,
              0,
              R.string.confirm_time,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.START_PAIRING,
              new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
              null,
              R.string.wake_up_solo_smart,
              R.string.wake_up_solo_smart_text,
              R.drawable.solosmart_wakeup,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.METER_SEARCH,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
              null,
              R.string.pair_solo_smart,
              R.string.pair_solo_smart_text,
              R.drawable.solosmart_pair,
              0,
              R.string.empty,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.CUSTOM,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.attach_solo_smart,
              R.string.attach_solo_smart_text,
              R.drawable.solosmart_attach,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SOLOSMART_INSULIN_SELECTION,
              new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
              null,
              R.string.select_insulin_solo_smart,
              0,
              R.drawable.solosmart_select_insulin,
              0,
              R.string.next,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.END,
              null,
              R.string.activate_solo_smart,
              R.string.activate_solo_smart_text,
              R.drawable.solosmart_activate,
              0,
              R.string.done,
              deviceType));

      // Error screens
      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SCAN_ERROR,
              null,
              R.string.solosmart_not_found,
              R.string.solosmart_not_found_text,
              R.drawable.solosmart_error,
              0,
              R.string.attempt_this_again,
              deviceType));

      syncTutorial.addScreen(
          new SyncTutorialScreen(
              SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
              null,
              R.string.pairing_failed_solo_smart,
              R.string.pairing_failed_solo_smart_text,
              R.drawable.solosmart_error,
              0,
              R.string.attempt_this_again,
              deviceType));
    }
  }

  /**
   * Same shape as buildReliOnPremierBlu. F087 leads to the generic BLE flow with the Shine Connex
   * image. Any other value, null included, leads to buildGlucocardReliOn, which then picks the
   * Shine Connex image set by type.
   */
  private static void buildShineConnex(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync, SelectedDeviceType selectedDeviceType) {
    if (selectedDeviceType == SelectedDeviceType.F087) {
      buildGenericBleTutorial(
          syncTutorial,
          backgroundSync,
          deviceType,
          R.string.glucocard_reliOn_pairing_instructions,
          R.string.glucocard_reliOn_manual_sync_instructions,
          R.drawable.glucocard_shine_connex,
          R.drawable.overlay_fail_icon_right,
          false,
          false);
    } else {
      buildGlucocardReliOn(syncTutorial, deviceType, backgroundSync);
    }
  }
	/**
	 * Clears the tutorial, then adds BEGIN, a setup screen, END and SYNC_ERROR in that order. The
	 * device name is read through the Context and formatted into the BEGIN title. BEGIN starts the
	 * scan, the setup screen stops it, and the sync-error screen carries START_SCAN again.
	 */
	private static void buildTerumoMedisafeWITH(Context pContext, SyncTutorial pTutorial, SyncDeviceType pSyncDeviceType,
												boolean pBackroundSyncSupported, boolean pManualOnly, boolean pWithRedundantTutorial) {
		//build a terumo medisafe with tutorial
		pTutorial.getScreens().clear();
		
		String deviceName = pContext.getString(pSyncDeviceType.displayNameResourceId);
		
		//begin
		{
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.BEGIN,
					new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
					null, 
					pContext.getString(R.string.sync_your_format, deviceName), 
					pContext.getString(R.string.medisafe_with_how_sync_device), 
					R.drawable.terumo_medisafe_with_large, 
					0, 
					R.string.next,
					pSyncDeviceType));	
		}
		
		//make sure medisafe setup complete
		{
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
					new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
					null,
					R.string.medisafe_setup_title, 
					R.string.medisafe_setup_text, 
					R.drawable.terumo_medisafe_with_large,
					0,
					R.string.empty,
					pSyncDeviceType));	
		}
		
		//end
		{
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END,
					new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.NONE),
					null,
					R.string.medisafe_transfer_success, 
					0, 
					R.drawable.terumo_medisafe_with_success,
					0,
					R.string.done,
					pSyncDeviceType));
		}
		
		//failure
		{
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
					new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
					null,
					R.string.transfer_failed, 
					R.string.medisafe_transfer_failed_desc, 
					R.drawable.terumo_medisafe_with_error,
					0,
					R.string.try_again,
					pSyncDeviceType));
		}
		
	}
		
	/**
	 * Used for the NIPRO_4SURE types through buildNipro. pBackroundSyncSupported (alreadyPaired in
	 * buildTutorial) picks either a two-screen background and manual-sync opening or a single
	 * START_PAIRING screen. Both openings carry START_SCAN, and five shared screens follow.
	 * Example: paired gives seven screens and unpaired gives six. Image ids stay 0 for any type
	 * outside the switch.
	 */
	private static void buildTidoc(SyncTutorial pTutorial, SyncDeviceType pSyncDeviceType, boolean pBackroundSyncSupported) {
		int connectImageId = 0;
		int successImageId = 0;
		int failImageId = 0;
		switch(pSyncDeviceType) {
			case NIPRO_4SURE_SMART:
				connectImageId = R.drawable.meter_nipro_4sure_smart_large;
				successImageId = R.drawable.meter_nipro_4sure_smart_success_large;
				failImageId = R.drawable.meter_nipro_4sure_smart_error_large;	
				break;
			case NIPRO_4SURE_SMART_DUO:
				connectImageId = R.drawable.meter_nipro_4sure_smart_duo_large;
				successImageId = R.drawable.meter_nipro_4sure_smart_duo_success_large;
				failImageId = R.drawable.meter_nipro_4sure_smart_duo_error_large;
				break;
		}
		
		pTutorial.getScreens().clear();
		if(pBackroundSyncSupported) { //tidoc tutorial with background sync
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC,
					new TutorialScreenActions(TutorialScreenActions.Action.MANUAL_SYNC, TutorialScreenActions.Action.NONE), 
					null,
					R.string.background_sync_v2, 
					R.string.background_sync_desc_v2, 
					connectImageId, 
					0, 
					R.string.done,
					pSyncDeviceType));			
			
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.CUSTOM,
					new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
					null,
					R.string.manual_sync_start, 
					R.string.tidoc_how_to_start_manual_sync_device, 
					connectImageId, 
					0, 
					R.string.sync, 
					pSyncDeviceType));
		}
		else {
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.START_PAIRING,
					new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
					null,
					0, 
					R.string.tidoc_how_sync_device, 
					connectImageId, 
					0, 
					R.string.next,
					pSyncDeviceType));			
		}
		
		//searching
		{
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.METER_SEARCH,
					new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
					null,
					R.string.searching, 
					R.string.empty, 
					connectImageId, 
					0, 
					R.string.empty, 
					pSyncDeviceType));
		}
		
		//success
		{
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.CUSTOM,
					null,
					R.string.sync_successful, 
					0, 
					successImageId, 
					0, 
					R.string.empty, 
					pSyncDeviceType));
		}
		//background sync end
		{
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END,
					null,
					R.string.background_sync, 
					R.string.background_sync_desc_battery_warning, 
					0, 
					0, 
					R.string.done, 
					pSyncDeviceType));	
		}
		
		//meter not found
		{
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.SCAN_ERROR,
					null,
					R.string.device_not_found, 
					R.string.meter_not_found_desc_generic, 
					failImageId, 
					0, 
					R.string.try_again, 
					pSyncDeviceType));
		}
		
		//sync error
		{
			pTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
					null,
					R.string.sync_failed_title, 
					R.string.meter_sync_error_desc_generic, 
					failImageId, 
					0, 
					R.string.try_again, 
					pSyncDeviceType));
			
		}
	}
	
	/**
	 * Convenience entry point. It delegates to the five-argument overload with
	 * pBackgroundSyncSupported as alreadyPaired, isInitialTutorial false and a null
	 * selectedDeviceType. Because of the null, RELION_PREMIER_BLU and GLUCOCARD_SHINE_CONNEX
	 * always take the buildGlucocardReliOn flow from here.
	 */
	public static SyncTutorial buildTutorial(
		final SyncDeviceType pSyncDeviceType,
		final boolean pBackgroundSyncSupported,
		final Context pContext) throws MeterNotSupportedException, TransportNotSupportedException {

		return buildTutorial(pSyncDeviceType, pBackgroundSyncSupported, false, pContext, null);
	}

	/**
	 * buildTutorial passes alreadyPaired as pWithRedundantTutorial, isInitialTutorial as
	 * pFallbackTutorial and the auto-meter-time flag as pPageTimeEnhancementOn.
	 */
	private static void buildVerio(SyncTutorial pSyncTutorial, SyncDeviceType pSyncDeviceType, boolean pWithRedundantTutorial,
								   boolean pFallbackTutorial, boolean pPageTimeEnhancementOn) {

		pSyncTutorial.getScreens().clear();

		int preTutorialText = R.string.following_tutorial_sync_help;
		int preTutorialImage = R.drawable.one_touch_verio;
		int endText = R.string.tutorial_sync;

		// The fallback check runs after clearing, so a fallback result holds only the generic sync
		// screen.
		if (pFallbackTutorial) {
			pSyncTutorial.addScreen(getGenericSyncScreen(pSyncDeviceType));
			return;
		}

		// VERIO keeps the default image set just above. Only VERIO_FLEX and VERIO_SYNC_OR_IQ
		// replace it.
		switch (pSyncDeviceType) {
			case VERIO_FLEX:
				preTutorialImage = R.drawable.one_touch_verio_flex;
				break;
			case VERIO_SYNC_OR_IQ:
				preTutorialImage = R.drawable.one_touch_verio_iq;
				break;
		default:
			break;
		}

		if (!pWithRedundantTutorial) {
			//pre-tutorial
			pSyncTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.BEGIN,
					null,
					0,
					preTutorialText,
					preTutorialImage,
					0,
					R.string.next,
					pSyncDeviceType));
		}

		// SET_TIME is added even when pWithRedundantTutorial is true, so a paired Verio can still
		// show the meter-time page before its remaining screens.
		if(pPageTimeEnhancementOn) {
			pSyncTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SET_TIME,
					R.string.auto_meter_time_title,
					R.string.auto_meter_time,
					R.drawable.light_blue_set_time_clock,
					R.string.set_time,
					pSyncDeviceType));
		}

		// VERIO uses a three-step dotted flow that includes a CUSTOM_VERIO warning screen. The
		// other two types use an undotted flow ending on a type-specific cable image and text.
		if(pSyncDeviceType.equals(SyncDeviceType.VERIO)) {
			//Verio Sync
			if (!pWithRedundantTutorial) {
				//plug cable into Verio
				pSyncTutorial.addScreen(new SyncTutorialScreen(
						SyncTutorialScreen.TutorialScreenType.CUSTOM,
						new LightBlueDotControl.Dots(3, 1),
						0,
						R.string.plug_cable_in_meter,
						R.drawable.one_touch_verio_side,
						0,
						R.string.next,
						pSyncDeviceType));

				//Making sure nothing else will be plugged in
				pSyncTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM_VERIO,
						new LightBlueDotControl.Dots(3,2),
						0,
						R.string.sync_verio_important_warning,
						R.drawable.one_touch_verio_warning,
						0,
						R.string.next,
						false,
						pSyncDeviceType));
			}

			//plug USB into Android
			pSyncTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.END,
					new LightBlueDotControl.Dots(3, 3),
					0,
					R.string.plug_cable_in_android_device,
					R.drawable.plug_into_android,
					0,
					endText,
					true,
					pSyncDeviceType));
		} else {

			if (!pWithRedundantTutorial) {
				//plug USB to Android
				pSyncTutorial.addScreen(new SyncTutorialScreen(
						SyncTutorialScreen.TutorialScreenType.CUSTOM,
						null,
						0,
						R.string.plug_cable_in_android_device_alternative,
						R.drawable.plug_into_android,
						0,
						R.string.next,
						pSyncDeviceType));
			}

			// VERIO_SYNC_OR_IQ gets the IQ image and text. Every other type reaching this branch,
			// which from buildTutorial is VERIO_FLEX, gets the Flex pair.
			int deviceImg = pSyncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ) ?
							R.drawable.one_touch_verio_iq_cable : R.drawable.one_touch_verio_flex_cable;
			int deviceText = pSyncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ) ?
							R.string.sync_verio_iq_tutorial : R.string.sync_verio_flex_tutorial;

			//plug USB into Android
			pSyncTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.END,
					null,
					0,
					deviceText,
					deviceImg,
					0,
					endText,
					true,
					pSyncDeviceType));
		}
	}
	
	/**
	 * Unpaired: four pairing screens carrying Dots(3, 1) to Dots(3, 3), where the second starts
	 * the scan and the third stops it. Paired: one CUSTOM screen that starts a sync directly. Both
	 * then add END, scan-error and sync-error screens, giving seven or four screens.
	 */
	private static void buildWavesenseJazzWireless(SyncTutorial pTutorial, SyncDeviceType pSyncDeviceType, boolean pAlreadyPaired) {
		pTutorial.getScreens().clear();
		
		if(!pAlreadyPaired) {
			//begin pairing
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.START_PAIRING,
				new LightBlueDotControl.Dots(3, 1),
				0, 
				R.string.jazz_wireless_pair_1, 
				R.drawable.wavesense_jazz_wireless_large, 
				0, 
				R.string.next, 
				pSyncDeviceType));
			
			//scan
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM, 
				new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
				new LightBlueDotControl.Dots(3, 2),
				R.string.press_and_hold, 
				R.string.jazz_wireless_pair_2, 
				R.drawable.wavesense_jazz_wireless_instructions, 
				0, 
				R.string.next, 
				pSyncDeviceType));
			
			//searching
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.METER_SEARCH, 
				new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
				null,
				R.string.searching_for_meter, 
				R.string.empty, 
				R.drawable.wavesense_jazz_wireless_large, 
				0, 
				R.string.empty, 
				pSyncDeviceType));
			
			//pair success, start sync
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
				new TutorialScreenActions(TutorialScreenActions.Action.START_SYNC, TutorialScreenActions.Action.NONE),
				new LightBlueDotControl.Dots(3, 3),
				R.string.meter_paired_succesfully,
				R.string.jazz_wireless_sync,
				R.drawable.wavesense_jazz_wireless_success,
				0,
				R.string.sync,
				pSyncDeviceType));
		}
		else {
			//begin sync
			pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
				new TutorialScreenActions(TutorialScreenActions.Action.START_SYNC, TutorialScreenActions.Action.NONE),
				null,
				R.string.sync_meter_now,
				R.string.jazz_wireless_sync,
				R.drawable.wavesense_jazz_wireless_large,
				0,
				R.string.sync,
				pSyncDeviceType));
		}
		
		//end
		pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END, 
				null,
				R.string.sync_successful, 
				R.string.empty, 
				R.drawable.wavesense_jazz_wireless_success, 
				0, 
				R.string.done, 
				pSyncDeviceType));
		
		//scan error
		pTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR,
			null,
			R.string.ble_meter_not_found,
			R.string.jazz_generic_error_desc,
			R.drawable.wavesense_jazz_wireless_fail, 0,
			R.string.try_again,
			pSyncDeviceType));
		
		//sync error
		pTutorial.addScreen(new SyncTutorialScreen(
			SyncTutorialScreen.TutorialScreenType.SYNC_ERROR,
			null,
			R.string.ble_meter_not_responding,
			R.string.jazz_generic_error_desc,
			R.drawable.wavesense_jazz_wireless_fail,
			0,
			R.string.try_again,
			pSyncDeviceType));
	}

    /**
     * Returns a new END screen on each call, so no two tutorials hold the same screen object. Its
     * first action is SHOW_TUTORIAL. The Dexcom, Insulet, Bayer, Verio and FreeStyle InsuLinx and
     * Neo paths use it as their whole tutorial when their generic or background flag is set.
     */
    private static SyncTutorialScreen getGenericSyncScreen(SyncDeviceType pSyncDeviceType) {

		return new SyncTutorialScreen(
			SyncTutorialScreen.TutorialScreenType.END,
			new TutorialScreenActions(TutorialScreenActions.Action.SHOW_TUTORIAL, TutorialScreenActions.Action.NONE),
			null,
			0,
			R.string.need_help_tap_here,
			R.drawable.generic_sync,
			0,
			R.string.sync,
			pSyncDeviceType);
	}

	/**
	 * Builds a standalone help tutorial. ISENS_NO_CODING1_PLUS and CARESENS_DUAL each get one HELP
	 * screen whose two actions are HELP_END. NIPRO_TRUE_METRIX_AIR gets four screens ending on an
	 * END screen with HELP_END. Any other type returns an empty tutorial, not null. Unlike
	 * buildTutorial, no progress positions are set here.
	 */
	public static SyncTutorial getHelpTutorial(Context pContext, SyncDeviceType pSyncDeviceType) {
		SyncTutorial helpTutorial = new SyncTutorial();
		String deviceName = pContext.getString(pSyncDeviceType.displayNameResourceId);
		
		switch(pSyncDeviceType) {
			case ISENS_NO_CODING1_PLUS:
				helpTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.HELP, 
					new TutorialScreenActions(TutorialScreenActions.Action.HELP_END, TutorialScreenActions.Action.HELP_END), 
					null,
					R.string.generic_ble_detail_instructions, 
					R.string.meter_no_coding1_plus_bluetooth_help_instructions,
					0, 
					0, 
					0, 
					pSyncDeviceType));
				break;
			case NIPRO_TRUE_METRIX_AIR:
				helpTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
					null,
					R.string.turning_on_bt,
					R.string.turn_off_true_metrix_air,
					R.drawable.true_metrix_air_power_button,
					0,
					R.string.next,
					pSyncDeviceType));
				helpTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
					null,
					R.string.turning_on_bt,
					R.string.turning_on_bt_true_metrix_air_steps_1,
					R.drawable.true_metrix_air_display,
					0,
					R.string.next,
					pSyncDeviceType));
				helpTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.CUSTOM,
						null,
						R.string.turning_on_bt,
						R.string.turning_on_bt_true_metrix_air_steps_2,
						R.drawable.true_metrix_air_ble_on,
						0,
						R.string.next,
						pSyncDeviceType));
				helpTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.END,
						new TutorialScreenActions(TutorialScreenActions.Action.HELP_END, TutorialScreenActions.Action.NONE),
						null,
						R.string.turning_on_bt,
						R.string.turning_on_bt_true_metrix_air_steps_3,
						R.drawable.true_metrix_on,
						0,
						R.string.next,
						pSyncDeviceType));
				break;
			
			case CARESENS_DUAL:
			helpTutorial.addScreen(new SyncTutorialScreen(
					SyncTutorialScreen.TutorialScreenType.HELP,
					new TutorialScreenActions(TutorialScreenActions.Action.HELP_END, TutorialScreenActions.Action.HELP_END),
					null,
					pContext.getString(R.string.activate_bt_on_format, deviceName), 
					pContext.getString(R.string.meter_caresens_dual_pair_instructions), 
					0, 
					0, 
					0, 
					pSyncDeviceType));
				break;
			default:
				break;
		}
		
		return helpTutorial;
	}
	
	/**
	 * Delegates entirely to MsbSyncTutorial.build, and nothing here depends on a device type.
	 */
	public static SyncTutorial getMsbTutorial() {
		return MsbSyncTutorial.build();		
	}

	/**
	 * Only SANOFI_SOLOSMART produces screens here, and any other supported type returns an empty
	 * tutorial. The flags are forwarded in order: pBackgroundSyncSupported becomes isPaired,
	 * pWithRedundantTutorial becomes isRemovePairing, pInsulinPumpIdSetup becomes
	 * isInsulinSelection, and pSolosmartPufSupported becomes isClockConfirmation. Unlike the
	 * five-argument overload, no progress positions are set.
	 */
	public static SyncTutorial buildTutorial(final SyncDeviceType pSyncDeviceType, final Context pContext,
			final boolean pBackgroundSyncSupported, boolean pWithRedundantTutorial, boolean pInsulinPumpIdSetup,
			boolean pSolosmartPufSupported) throws MeterNotSupportedException {

		// A type is built when its supportedThisRelease flag is set or the app preferences enable
		// test meters. Otherwise a MeterNotSupportedException with the localized not-supported
		// message is thrown.
		if (pSyncDeviceType.supportedThisRelease || AppPreferences.isTestMeterInRelease(pContext)) {
			SyncTutorial tutorial = new SyncTutorial();
			switch(pSyncDeviceType) {
				case SANOFI_SOLOSMART:
					buildSanofiSoloSmartTutorial(tutorial, pSyncDeviceType,
							pBackgroundSyncSupported, pWithRedundantTutorial, pInsulinPumpIdSetup,
							pSolosmartPufSupported);
					break;
			}

			return tutorial;
		}
		throw new MeterNotSupportedException(pContext.getResources().getString(R.string.not_supported));
	}


	
	/**
	 * Main entry point. After the support check it creates the tutorial, reads two per-user
	 * settings once, dispatches on syncDeviceType to a builder or inline code, and then numbers
	 * the screens. alreadyPaired and isInitialTutorial land in differently named parameters per
	 * builder (background, manual, secondStep, fallback and others). Check each call's argument
	 * order before changing a builder's signature.
	 */
	public static SyncTutorial buildTutorial(SyncDeviceType syncDeviceType, boolean alreadyPaired, boolean isInitialTutorial, Context context, SelectedDeviceType selectedDeviceType) throws MeterNotSupportedException {
		// This check runs before any other work, so an unsupported type never reaches the
		// preference or storage lookups.
		if (!(syncDeviceType.supportedThisRelease || AppPreferences.isTestMeterInRelease(context))) {
			String errorMessage = context.getResources().getString(R.string.not_supported);
			throw new MeterNotSupportedException(errorMessage);
		}
		
		SyncTutorial syncTutorial = new SyncTutorial();
		
		// Should we offer the autoMeterTime page.
		boolean shouldShowAutoSetMeterTimePage = SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(context, syncDeviceType);
		// The auto-meter-time flag read just above from SyncDeviceStorageManager is passed to the
		// OneTouch, Accu-Chek, cable Bayer, Verio and FreeStyle Lite paths, which can add a
		// SET_TIME screen.
		GKUser user = AppPreferences.getGKUser(context);
		
		// Prime detection is on only when a user is stored and allowPrimeDetection is non-null and
		// true. A missing user or a null Boolean gives false instead of an unboxing
		// NullPointerException. The result feeds the Lilly, NovoPen, Dialoq and Terumo builders.
		boolean isMemberOfClinic = user == null || user.allowPrimeDetection == null ? false : user.allowPrimeDetection;

		switch (syncDeviceType) {
		case ONETOUCH_ULTRA2:
		case ONETOUCH_ULTRALINK:
		case ONETOUCH_ULTRAMINI:
			// ULTRAMINI reuses the Ultra 2 tutorial string but has its own two images.
			int helpResourceId = 0;
			int deviceImageId = 0;
			int helpResourceTitle = 0;
			switch (syncDeviceType) {
			case ONETOUCH_ULTRA2:
				helpResourceTitle = R.string.sync_ultra_2_tutorial;
				helpResourceId = R.drawable.one_touch_ultra_2;
				deviceImageId = R.drawable.one_touch_ultra_2_cable;
				break;
			case ONETOUCH_ULTRALINK:
				helpResourceTitle = R.string.sync_ultra_link_tutorial;
				helpResourceId = R.drawable.one_touch_ultra_link;
				deviceImageId = R.drawable.one_touch_ultra_link_cable;
				break;
			case ONETOUCH_ULTRAMINI:
				helpResourceTitle = R.string.sync_ultra_2_tutorial;
				helpResourceId = R.drawable.one_touch_ultramini;
				deviceImageId = R.drawable.one_touch_ultramini_cable;
				break;
			default:
				break;
			}
			// Unpaired meters get BEGIN and, when enabled, SET_TIME before the cable steps.
			// SET_TIME carries no dots.
			if (!alreadyPaired) {
                SyncTutorialScreen begin = new SyncTutorialScreen(BEGIN, null, 0, R.string.following_tutorial_sync_help, helpResourceId, 0, R.string.tutorial_next_button, syncDeviceType);
                syncTutorial.addScreen(begin);
                if (shouldShowAutoSetMeterTimePage) {
                    syncTutorial.addScreen(new SyncTutorialScreen(SET_TIME,R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, syncDeviceType));
                }
			}
			// ULTRALINK skips the audio-cable step and uses no dots. The other two types use three
			// dotted steps ending at Dots(3, 3).
			if (syncDeviceType.equals(SyncDeviceType.ONETOUCH_ULTRALINK)) {
				if (!alreadyPaired) {
                    SyncTutorialScreen connectCable = new SyncTutorialScreen(CUSTOM, null, 0, helpResourceTitle, deviceImageId, 0, R.string.tutorial_next_button, syncDeviceType);
                    syncTutorial.addScreen(connectCable);
				}
				SyncTutorialScreen endScreen = new SyncTutorialScreen(END, null, 0,  R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, syncDeviceType);
				syncTutorial.addScreen(endScreen);
			} else {
				if (!alreadyPaired) {
					SyncTutorialScreen connectCable = new SyncTutorialScreen(CUSTOM, new Dots(3, 1), 0, helpResourceTitle, deviceImageId, 0, R.string.tutorial_next_button, syncDeviceType);
                    syncTutorial.addScreen(connectCable);
					SyncTutorialScreen connectAudioCable = new SyncTutorialScreen(CUSTOM, new Dots(3, 2), 0, R.string.plug_cable_in_msb, R.drawable.msb_1_with_audio, 0, R.string.tutorial_next_button, syncDeviceType);
                    syncTutorial.addScreen(connectAudioCable);
				}
				SyncTutorialScreen endScreen = new SyncTutorialScreen(END, new Dots(3, 3), 0, R.string.turn_msb_on, R.drawable.msb_on, 0, R.string.tutorial_sync, syncDeviceType);
				syncTutorial.addScreen(endScreen);
			}
			break;
		case ACCU_CHEK_AVIVA:
		case ACCU_CHEK_AVIVA_BLACK:
		case ACCU_CHEK_AVIVA_EXPERT:
		case ACCU_CHEK_AVIVA_NANO:
		case ACCU_CHEK_NANO:
		case ACCU_CHEK_GO:
		case ACCU_CHEK_COMPACT_PLUS:
		case ACCU_CHEK_PERFORMA:
		case ACCU_CHEK_PERFORMA_NANO:
			buildAccuChek(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
		case BAYER_CONTOUR_USB:
		case BAYER_CONTOUR_NEXT_LINK:
		case BAYER_CONTOUR_NEXT:
		case BAYER_CONTOUR_NEXT_USB:
			buildNewBayerTutorial(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, shouldShowAutoSetMeterTimePage);
			break;
		case BAYER_CONTOUR_NEXT_EZ:
		case BAYER_BREEZE2:
		case BAYER_CONTOUR:
		case BAYER_CONTOUR_XT:
			// These cable Bayer types always pass false for isInitialTutorial, whatever the
			// caller gave.
			buildNewBayerTutorial(syncTutorial, syncDeviceType, alreadyPaired, false, shouldShowAutoSetMeterTimePage);
			break;
        case BIOSYS_VTRUST_TD_4279D:
            // The same instruction id serves as both the pairing and the manual-sync text.
            // helpGuideResourceId is declared in this case and reassigned by the next cases. Java
            // allows this because all case labels share the switch block's scope, and each case
            // assigns it before use.
            int helpGuideResourceId = R.string.meter_vtrust_td_4279d_how_to_sync;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.meter_vtrust_td_4279d_large, R.drawable.overlay_fail_icon_right, false, false);
            break;
        // The keto meters and EMBRACE_WAVE_PLUS pass omitPrivacyPolicy true, so their paired flow
        // has no BACKGROUND_SYNC screen.
        case KETO_MOJO_GKI:
            helpGuideResourceId = R.string.keto_mojo_pairing_instructions;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.keto_mojo_gki_large, R.drawable.overlay_fail_icon_right, false, true);
            break;
        case KETO_MOJO_GK_PLUS:
            helpGuideResourceId = R.string.keto_mojo_pairing_instructions;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.keto_mojo_gk_plus_large, R.drawable.overlay_fail_icon_right, false, true);
            break;
        case ON_CALL_SURE_SYNC:
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_on_call_sure_sync_how_to_pair, R.string.meter_on_call_sure_sync_how_to_sync, R.drawable.on_call_sure_sync_large, R.drawable.overlay_fail_icon_right, false, false);
            break;
        case ASCENSIA_CONTOUR_PLUS_ONE:
            // ASCENSIA_CONTOUR_PLUS_ONE passes overlay_fail_icon as tryImageRes, where the other
            // generic BLE meters pass overlay_fail_icon_right.
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_contour_plus_one_pairing_instructions, R.string.meter_contour_plus_one_manual_instructions, R.drawable.ascensia_contour_plus_one_large, R.drawable.overlay_fail_icon, false, false);
            break;
        case ISENS_NO_CODING1_PLUS:
        	// showHelp true adds HELP_START to the pairing screen, and getHelpTutorial supplies
        	// this type's HELP screen.
        	buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.generic_ble_help_pairing_instructions, R.string.meter_no_coding1_plus_manual_sync, R.drawable.no_coding1_plus_large, R.drawable.overlay_fail_icon_right, true, false);
            break;
        case EMBRACE_WAVE_PLUS:
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.embrace_wave_plus_pairing_instructions, R.string.embrace_wave_plus_manual_sync_instructions, R.drawable.embrace_wave_plus_large, R.drawable.overlay_fail_icon_right, false, true);
            break;
        case SANOFI_SOLOSMART:
        	// SANOFI_SOLOSMART ignores alreadyPaired and the initial-tutorial flag; all four
        	// flags are fixed to false.
        	buildSanofiSoloSmartTutorial(syncTutorial, syncDeviceType, false, false, false, false);
        	break;
		case ASCENSIA_CONTOUR_NEXT_BLE:
			buildAscensiaBLE(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case DEXCOM_G4:
		case DEXCOM_G5:
		case DEXCOM_G5_TOUCHSCREEN_RECEIVER:
		case DEXCOM_G6:
			// alreadyPaired arrives as isSnoopySync and isInitialTutorial as isBackgroundSync.
			buildDexcom(syncTutorial, syncDeviceType,alreadyPaired, isInitialTutorial);
			break;
		case VERIO:
		case VERIO_SYNC_OR_IQ:
		case VERIO_FLEX:
			buildVerio(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, shouldShowAutoSetMeterTimePage);
			break;
		case FINE_TEST_LITE_SMART:
			buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_finetest_lite_smart_how_to_sync, R.string.meter_finetest_lite_smart_how_to_sync, R.drawable.meter_finetest_lite_smart_large, R.drawable.overlay_fail_icon_right, false, false);
			break;
		case FREESTYLE_LITE:
		case FREESTYLE_FREEDOM_LITE:
			buildFreeStyleLites(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
	    case FREESTYLE_INSULINX:
	    	// On the initial tutorial, FREESTYLE_INSULINX shows only the generic sync screen and ignores
	    	// alreadyPaired.
	    	if (isInitialTutorial) {
				syncTutorial.addScreen(getGenericSyncScreen(syncDeviceType));
	    	} else {
		    	if (!alreadyPaired) {
					syncTutorial.addScreen(new SyncTutorialScreen(BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.insulinx, R.string.next, syncDeviceType));
					// This CUSTOM screen passes two drawables, the cable image followed by the
					// InsuLinx image. FREESTYLE_NEO does the same on its first cable step and its
					// END screen.
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, null, 0, R.string.plug_cable_in_meter, R.drawable.micro_to_micro_left, R.drawable.insulinx, R.string.next, syncDeviceType));
		    	}
				syncTutorial.addScreen(new SyncTutorialScreen(END, 0, R.string.sync_insulinx_text, R.drawable.plug_into_android, R.string.tutorial_sync, syncDeviceType));
	    	}
			break;
	    case FREESTYLE_NEO:
	    	// On the initial tutorial, FREESTYLE_NEO shows only the generic sync screen and
	    	// ignores alreadyPaired.
	    	if (isInitialTutorial) {
				syncTutorial.addScreen(getGenericSyncScreen(syncDeviceType));
	    	} else {
		    	if (!alreadyPaired) {
					syncTutorial.addScreen(new SyncTutorialScreen(BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.precision_neo, R.string.next, syncDeviceType));
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, new Dots(3, 1), 0, R.string.plug_cable_in_meter, R.drawable.micro_to_micro_left, R.drawable.precision_neo, R.string.next, syncDeviceType));
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, new Dots(3, 2), 0, R.string.plug_cable_in_android_device, R.drawable.plug_into_android, 0, R.string.next, syncDeviceType));
		    	}
				// NEO's END keeps Dots(3, 3) even when the two dotted steps before it are skipped
				// for a paired meter.
				syncTutorial.addScreen(new SyncTutorialScreen(END, new Dots(3, 3), 0, R.string.wait_meter_to_display_pc, R.drawable.micro_to_micro_left, R.drawable.precision_neo_with_pc, R.string.tutorial_sync, syncDeviceType));
	    	}
			break;
		case GLUCOCARD_VITAL:
		case GLUCOCARD_01:
			buildGlucocard(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
		case GLUCOCARD_SHINE_EXPRESS:
			buildGlucocardUsb(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case TEMPO_SMART_BUTTON:
			// isMemberOfClinic is passed as detectPrimes, which is what decides whether a
			// PRIME_DETECTION screen is added.
			buildLilly(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case RELION_CONFIRM:
        case RELION_PRIME:
			buildRelion(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case RELION_PREMIER_VOICE:
		case RELION_PREMIER_CLASSIC:
		case GLUCOCARD_SHINE_XL:
			buildMsbAudioMeterTutorial(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case NIPRO_TRUEREAD:
		case NIPRO_TRUEBALANCE:
		case NIPRO_TRUETRACK:
		case NIPRO_TRUERESULT:
		case NIPRO_TRUE_METRIX_DOCKING:
		case NIPRO_TRUE_METRIX_AIR_DOCKING:
		case NIPRO_4SURE_SMART:
		case NIPRO_4SURE_SMART_DUO:
			buildNipro(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case GLUCOMEN_AREO:
		case GLUCOMEN_AREO_2K:
            // Both GlucoMen Areo types ignore pairing state, because buildNfc always builds the
            // same four screens.
            buildNfc(context, syncTutorial, syncDeviceType);
			break;
		case NOVO_NOVOPEN:
			buildNovopen(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case NOVO_NORDISK_DIALOQ:
			buildNovoNordiskDialoq(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case TERUMO_MEDISAFE_WITH:
			buildTerumoMedisafeWITH(context, syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case MENARINI_GLUCOFIX_TECH_GK:
			// The three NFC meters differ only in the instruction text and in the large and
			// NFC-circle drawables passed to buildGenericNfcTutorial.
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.glucofix_tech_gk_pairing_instructions, R.drawable.glucofix_tech_gk_large, R.drawable.overlay_fail_icon_right, R.drawable.glucofix_tech_gk_nfc);
			break;
		case GLUCOMEN_AREO_GK:
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.glucomen_areo_gk_instructions, R.drawable.glucomen_areo_gk_large, R.drawable.overlay_fail_icon_right, R.drawable.glucomen_areo_gk_nfc);
			break;
		case TERUMO_MEDISAFE_FIT_SMILE:
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.fit_smile_pairing_instructions, R.drawable.terumo_medisafe_fit_smile_large, R.drawable.overlay_fail_icon_right, R.drawable.terumo_medisafe_fit_smile_nfc);
			break;
		case ON_CALL_EXPRESS:
		case ON_CALL_EXPRESS_II:
		case ON_CALL_EXPRESS_VOICE:
			buildOnCall(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		// The braces give this case its own scope for index, maxSteps and screenActions, names
		// that other cases also declare. index counts dotted steps. For a paired meter maxSteps is
		// 3: the paired screen gets Dots(3, 1), the sync screen Dots(3, 2), and the shared end
		// screen's ++index gives Dots(3, 3).
		case ON_CALL_EXPRESS_MOBILE: {
			syncTutorial.getScreens().clear();
			int oncallExpressMobileImageId = R.drawable.oncall_express_mobile_large;
			int oncallExpressMobileFirstKnobId = R.drawable.on_call_express_mobile_press_buttons;
			int oncallExpressMobileSecondKnobId = R.drawable.on_call_express_mobile_pin_code;
			int index = 0;
			int maxSteps = 0;
			if (alreadyPaired) {
				maxSteps = 3;
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(MANUAL_SYNC, NONE);
				SyncTutorialScreen paired =
						new SyncTutorialScreen(CUSTOM, screenActions, new Dots(maxSteps, index), R.string.meter_is_paired, R.string.on_call_express_mobile_meter_is_paired_text, oncallExpressMobileImageId, R.drawable.overlay_success_icon, R.string.next, syncDeviceType);
				syncTutorial.addScreen(paired);
				index++;

				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen sync1 =
						new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.sync_now, R.string.press_and_hold_desc_on_call_mobile, oncallExpressMobileFirstKnobId, 0, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(sync1);
			} else {
				// Unpaired: the START_PAIRING screen has no dots. The press-and-hold, PIN and
				// search screens follow, and the PIN screen starts the scan that the search screen
				// stops.
				maxSteps = 4;
				SyncTutorialScreen beginScreen =
						new SyncTutorialScreen(START_PAIRING, null, 0, R.string.ble_meter_off_and_in_range, oncallExpressMobileImageId,
								0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(beginScreen);
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(NONE, NONE);
				SyncTutorialScreen pressAndHold =
						new SyncTutorialScreen(CUSTOM, screenActions, new Dots(maxSteps, index), R.string.press_and_hold, R.string.press_and_hold_desc_on_call_mobile, oncallExpressMobileFirstKnobId, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pressAndHold);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SCAN, NONE);
				SyncTutorialScreen pinCode =
						new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.find_pin_code, R.string.enter_pin_code_serial_number, oncallExpressMobileSecondKnobId, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pinCode);
				index++;

				SyncTutorialScreen scanning =
						new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), new Dots(maxSteps, index), R.string.searching_for_meter, R.string.empty , oncallExpressMobileImageId, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(scanning);
				index++;
				TutorialScreenActions screenActions3 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen paired =
						new SyncTutorialScreen(CUSTOM, screenActions3, new Dots(maxSteps, index), R.string.meter_is_paired, R.string.on_call_express_mobile_meter_is_paired_text, oncallExpressMobileImageId, R.drawable.overlay_success_icon_right, R.string.next, syncDeviceType);
				syncTutorial.addScreen(paired);
			}
			// The shared end screen takes ++index, so its step is always one more than the last
			// dotted screen of whichever branch ran.
			SyncTutorialScreen backgroundEnd = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, ++index), R.string.data_synced_successfully_exclamation, R.string.data_synced_successfully, oncallExpressMobileImageId, R.drawable.overlay_success_icon, R.string.done, syncDeviceType);
			syncTutorial.addScreen(backgroundEnd);
			// Scan and sync failures get identical content. The loop varies only the screen type,
			// adding SCAN_ERROR first.
			SyncTutorialScreen.TutorialScreenType[] meteFailTypes = {SCAN_ERROR, SYNC_ERROR};
			int notFoundText = R.string.meter_not_found_desc_on_call_mobile;
			for(SyncTutorialScreen.TutorialScreenType failureType : meteFailTypes) {
				SyncTutorialScreen failure =
						new SyncTutorialScreen(failureType, null, R.string.ble_meter_not_responding, notFoundText, oncallExpressMobileImageId, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
			}
			break;
		}
		case DEXCOM_TRANSMITTER:
			// Paired: one BACKGROUND_SYNC screen whose first action is PAIR_NEW_TRANSMITTER.
			// Unpaired: a plain intro, then explanation, serial entry and serial confirmation at
			// Dots(5, 1) to Dots(5, 3), with the confirmation starting the scan. An undotted
			// connecting screen stops the scan, success follows at Dots(5, 4), background end at
			// Dots(5, 5), and a scan error comes last.
			if (alreadyPaired) {
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, new TutorialScreenActions(PAIR_NEW_TRANSMITTER, NONE),
						null, R.string.background_sync, R.string.dexcom_background_sync, R.drawable.dexcom_transmitter, R.drawable.new_overlay_success_icon, R.string.dexcom_pair_new_transmitter, syncDeviceType);
				syncTutorial.addScreen(background);
			} else {
				syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, null, 0, R.string.empty, R.drawable.dexcom_transmitter, 0, R.string.next , syncDeviceType));
				syncTutorial.addScreen(new SyncTutorialScreen(EXPLANATION, new Dots(5, 1), R.string.empty, R.string.dexcom_transmitter_get_started, 0, 0, R.string.continue_text, syncDeviceType));
				syncTutorial.addScreen(new SyncTutorialScreen(SERIAL_ENTER, new Dots(5, 2), R.string.serial_number, R.string.enter_serial_dexcom, R.drawable.dexcom_transmitter, 0, R.string.next, syncDeviceType));
				syncTutorial.addScreen(new SyncTutorialScreen(SERIAL_CONFIRMATION, new TutorialScreenActions(START_SCAN, NONE), new Dots(5, 3), R.string.serial_confirm, 0, 0, 0, R.string.next, syncDeviceType));
				SyncTutorialScreen connect = new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), null, R.string.connecting, R.string.dexcom_sync_wait, R.drawable.pairing_illustration, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(connect);
				syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, new Dots(5, 4), R.string.sync_successful, R.string.dexcom_sync_success, R.drawable.paired_illustration, 0, R.string.next, syncDeviceType));
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(5, 5), R.string.background_sync, R.string.dexcom_background_sync, R.drawable.dexcom_transmitter, R.drawable.new_overlay_success_icon, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				syncTutorial.addScreen(new SyncTutorialScreen(SCAN_ERROR, null, 0, R.string.dexcom_pair_error, R.drawable.pairing_error_illustration, 0, R.string.try_again, syncDeviceType));
			}
			break;
		case TEST_METER:
		case TEST_OMNIPOD_MGDL:
		case TEST_DASH:
		case CARELINK:
		case ANIMAS:
		case TANDEM_TSLIM:
		case CELLNOVO:
		case FREESTYLE_LIBRE:
		case FREESTYLE_LIBRE_PRO:
			// Test devices and these pump and sensor types share one END screen with generic
			// ready-to-sync resources, whatever the flags are.
			syncTutorial.addScreen(new SyncTutorialScreen(END, R.string.ready_to_sync_title, R.string.ready_to_sync, R.drawable.tutorial_page_ready_off, R.string.tutorial_sync, syncDeviceType));
			break;
		case NIPRO_TRUE_METRIX_AIR:
			syncTutorial.getScreens().clear();
			// Paired: four screens, starting with BACKGROUND_SYNC (MANUAL_SYNC, ADVANCE) and a
			// sync-now screen that starts the sync. Unpaired: eight screens. The second carries
			// HELP_START, and getHelpTutorial builds a four-screen help sequence for this type.
			// The third, a START_PAIRING screen asking for the serial's last six digits, starts
			// the scan.
			if (alreadyPaired) {
				TutorialScreenActions screenActions = new TutorialScreenActions(MANUAL_SYNC, ADVANCE);
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, screenActions, null, R.string.background_sync, R.string.background_sync_desc, R.drawable.true_metrix_air_off, R.drawable.confirm_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				screenActions = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen syncNow = new SyncTutorialScreen(CUSTOM, screenActions, null, R.string.sync_meter_now, R.string.meter_ascensia_description, R.drawable.true_metrix_air_off, 0, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(syncNow);
				SyncTutorialScreen backgroundEnd = new SyncTutorialScreen(BACKGROUND_SYNC_END, null, R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
				syncTutorial.addScreen(backgroundEnd);
				SyncTutorialScreen failure = new SyncTutorialScreen(SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_ascensia, R.drawable.true_metrix_air_off, R.drawable.overlay_fail_icon, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
			} else {
				syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, null, R.string.pair_true_metrix_air, R.string.truemetrix_meter_within_10_feet, R.drawable.true_metrix_air_off, 0, R.string.next, syncDeviceType));
				TutorialScreenActions screenActions = new TutorialScreenActions(HELP_START, NONE);
				syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, screenActions, new Dots(4, 1), R.string.pair_true_metrix_air, R.string.truemetrix_turn_on_meter_no_bluetooth_symbol, R.drawable.true_metrix_air_on_find_ble, 0, R.string.next, syncDeviceType));
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SCAN, NONE);
				syncTutorial.addScreen(new SyncTutorialScreen(START_PAIRING, screenActions2, new Dots(4, 2), R.string.pair_true_metrix_air, R.string.true_metrix_air_find_last_six_digits, R.drawable.true_metrix_air_serial, 0, R.string.next, syncDeviceType));
				SyncTutorialScreen scanning = new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), null, R.string.searching_for_meter, R.string.empty, R.drawable.true_metrix_air_off, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(scanning);
				TutorialScreenActions screenActions3 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen paired = new SyncTutorialScreen(CUSTOM, screenActions3, new Dots(4, 3), R.string.meter_paired_succesfully, R.string.keep_meter_turn_on, R.drawable.true_metrix_air_off, R.drawable.confirm_icon_right, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(paired);
				SyncTutorialScreen backgroundEnd = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(4, 4), R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
				syncTutorial.addScreen(backgroundEnd);
				SyncTutorialScreen failure = new SyncTutorialScreen(SCAN_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_found_desc_true_metrix_air, R.drawable.true_metrix_air_off, R.drawable.warning_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
				failure = new SyncTutorialScreen(SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_responding_true_metrix_air, R.drawable.true_metrix_air_off, R.drawable.warning_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
			}
			break;
		case ACCU_CHEK_AVIVA_CONNECT:
		case ACCU_CHEK_GUIDE:
		case ACCU_CHEK_PERFORMA_CONNECT: {
			int blankScreenImage;
			int myDataScreenImage;
			int autoSendScreenImage;
			int settingsScreenImage;
			int notFoundText;
			// Images and not-found text are chosen by identity. ACCU_CHEK_PERFORMA_CONNECT falls
			// to the else branch and shares the Aviva not-found text.
			if (syncDeviceType == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT) {
				blankScreenImage = R.drawable.accuchek_aviva_blank_screen;
				myDataScreenImage = R.drawable.accuchek_aviva_mydata_screen;
				autoSendScreenImage = R.drawable.accuchek_aviva_autosend_screen;
				settingsScreenImage = R.drawable.accuchek_aviva_settings_screen;
				notFoundText = R.string.meter_not_found_desc_aviva;
			} else if (syncDeviceType == SyncDeviceType.ACCU_CHEK_GUIDE) {
				blankScreenImage = R.drawable.accuchek_guide_blank_screen;
				myDataScreenImage = R.drawable.accuchek_guide_mydata_screen;
				autoSendScreenImage = R.drawable.accuchek_guide_autosend_screen;
				settingsScreenImage = R.drawable.accuchek_guide_settings_screen;
				notFoundText = R.string.meter_not_found_desc_guide;
			} else {
				blankScreenImage = R.drawable.accuchek_perfconn_blank_screen;
				myDataScreenImage = R.drawable.accuchek_perfconn_mydata_screen;
				autoSendScreenImage = R.drawable.accuchek_perfconn_autosend_screen;
				settingsScreenImage = R.drawable.accuchek_perfconn_settings_screen;
				notFoundText = R.string.meter_not_found_desc_aviva;
			}
			syncTutorial.getScreens().clear();
			// Paired: six screens. The background-end screen carries an AUTO_SEND action, and the
			// final screen has type AUTO_SEND with the autosend image and a success overlay.
			if (alreadyPaired) {
				TutorialScreenActions screenActions = new TutorialScreenActions(MANUAL_SYNC, ADVANCE);
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, screenActions, null, R.string.background_sync, R.string.background_sync_aviva_desc, autoSendScreenImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				screenActions = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen startBackground = new SyncTutorialScreen(CUSTOM, screenActions, null, R.string.sync_data_now, R.string.accucheck_sync_data_desc, myDataScreenImage, 0, R.string.tutorial_sync, syncDeviceType);
				syncTutorial.addScreen(startBackground);
				screenActions = new TutorialScreenActions(TutorialScreenActions.Action.AUTO_SEND, NONE);
				SyncTutorialScreen backgroundEndScreen = new SyncTutorialScreen(BACKGROUND_SYNC_END, screenActions, null, R.string.background_sync, R.string.data_synced_succesfully_desc_background, autoSendScreenImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(backgroundEndScreen);
				SyncTutorialScreen failure = new SyncTutorialScreen(SCAN_ERROR, null, R.string.meter_not_found, notFoundText, blankScreenImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
				failure = new SyncTutorialScreen(SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_responding_aviva, blankScreenImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
				failure = new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.AUTO_SEND, null, R.string.turn_on_autosend, R.string.accucheck_turn_on_autosend_desc, autoSendScreenImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(failure);
			} else {
				// Unpaired dot trace: index 1 on START_PAIRING gives Dots(5, 1), and the search
				// screen has no dots. Then 2 on the paired screen, 3 on sync-now and 4 on the
				// autosend CUSTOM screen. BACKGROUND_SYNC_END uses Dots(maxSteps, maxSteps), which
				// is Dots(5, 5). Here errors are added SYNC_ERROR first, the reverse of the paired
				// branch.
				int maxSteps = 5;
				int index = 0;
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(START_SCAN, NONE);
				SyncTutorialScreen beginScreen = new SyncTutorialScreen(START_PAIRING, screenActions, new Dots(maxSteps, index), 0, R.string.setup_accucheck_for_pairing, settingsScreenImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(beginScreen);
				SyncTutorialScreen scanning = new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), null, R.string.searching_for_meter, R.string.empty, blankScreenImage, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(scanning);
				index++;
				SyncTutorialScreen paired = new SyncTutorialScreen(CUSTOM, new TutorialScreenActions(NONE, NONE), new Dots(maxSteps, index), R.string.meter_paired_succesfully, R.string.empty, blankScreenImage, R.drawable.overlay_success_icon_right, R.string.next, syncDeviceType);
				syncTutorial.addScreen(paired);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen startBackground = new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.sync_data_now, R.string.accucheck_sync_data_first_time_desc, myDataScreenImage, 0, R.string.tutorial_sync, syncDeviceType);
				syncTutorial.addScreen(startBackground);
				index++;
				SyncTutorialScreen backgroundEndScreen = new SyncTutorialScreen(CUSTOM, new Dots(maxSteps, index), R.string.turn_on_autosend, R.string.accucheck_turn_on_autosend_desc, autoSendScreenImage, R.drawable.overlay_success_icon_right, R.string.next, syncDeviceType);
				syncTutorial.addScreen(backgroundEndScreen);
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, maxSteps), R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				SyncTutorialScreen failure = new SyncTutorialScreen(SYNC_ERROR, null, R.string.ble_meter_not_responding, R.string.meter_not_responding_aviva, blankScreenImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
				failure = new SyncTutorialScreen(SCAN_ERROR, null, R.string.ble_meter_not_responding, notFoundText, blankScreenImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
			}
			break;
		}
		case ACCU_CHEK_GUIDE_ME: {
			int maxSteps = 0;
			int index = 0;
			int guideMeLargeImage = R.drawable.meter_accuchek_guide_me_large;
			int guideMeMediumImage = R.drawable.accuchek_guide_me_bluetooth_hold_down;
			int guideMeSmallImage = R.drawable.accuchek_guide_me_pin_code;
			int guideMeBackground = R.drawable.accuchek_guide_me_bluetooth_screen;
			// Paired trace: maxSteps 3, index 1 on BACKGROUND_SYNC, 2 on sync-now, then ++index
			// gives the end screen Dots(3, 3). Unpaired: maxSteps 4, and START_PAIRING and the
			// search screen have no dots. Press-and-hold gets 1, the PIN screen 2 (it starts the
			// scan), the paired screen 3 (it starts the sync), and the end screen 4.
			if (alreadyPaired) {
				maxSteps = 3;
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(MANUAL_SYNC, ADVANCE);
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, screenActions, new Dots(maxSteps, index), R.string.background_sync, R.string.background_sync_desc, guideMeLargeImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen startBackground = new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.sync_data_now, R.string.setup_guide_me_sync_now, guideMeLargeImage, R.drawable.overlay_success_icon_right, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(startBackground);
			} else {
				maxSteps = 4;
				SyncTutorialScreen beginScreen = new SyncTutorialScreen(START_PAIRING, null, 0, R.string.ble_meter_off_and_in_range, guideMeLargeImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(beginScreen);
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(NONE, NONE);
				SyncTutorialScreen pressAndHold = new SyncTutorialScreen(CUSTOM, screenActions,  new Dots(maxSteps, index), R.string.press_and_hold, R.string.setup_guide_me_for_pairing, guideMeMediumImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pressAndHold);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SCAN, NONE);
				SyncTutorialScreen pinCode = new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.setup_guide_me_pin_code, R.string.setup_guide_me_pin_code_desc, guideMeSmallImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pinCode);
				SyncTutorialScreen scanning = new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), null, R.string.searching_for_meter, R.string.empty, guideMeBackground, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(scanning);
				index++;
				TutorialScreenActions screenActions3 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen paired = new SyncTutorialScreen(CUSTOM, screenActions3, new Dots(maxSteps, index), R.string.meter_paired_succesfully, R.string.keep_meter_turn_on, guideMeLargeImage, R.drawable.overlay_success_icon_right, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(paired);
			}
			SyncTutorialScreen backgroundEndScreen = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, ++index), R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
			syncTutorial.addScreen(backgroundEndScreen);
			// Paired meters get the Aviva not-responding text on both error screens, and unpaired
			// ones get the Guide Me text.
			int failNotFoundText = R.string.meter_not_responding_guide_me;
			if (alreadyPaired) {
				failNotFoundText = R.string.meter_not_responding_aviva;
			}
			SyncTutorialScreen.TutorialScreenType[] failTypes = {SYNC_ERROR, SCAN_ERROR};
			for(SyncTutorialScreen.TutorialScreenType type : failTypes) {
				SyncTutorialScreen failure =
						new SyncTutorialScreen(type, null, R.string.ble_meter_not_responding, failNotFoundText, guideMeLargeImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);

			}
			break;
		}
		// Same structure and step counts as ACCU_CHEK_GUIDE_ME. Only the images and the
		// press-and-hold text differ.
		case ACCU_CHEK_INSTANT: {
			int maxSteps = 0;
			int index = 0;
			int unistripDuoTwoLargeImage = R.drawable.meter_accu_chek_instant_large;
			int unistripDuoTwoMediumImage = R.drawable.accuchek_instant_bluetooth_hold_down;
			int unistripDuoTwoSmallImage = R.drawable.accuchek_instant_pin_code;
			int unistripDuoTwoBackground = R.drawable.accuchek_instant_bluetooth_screen;
			if (alreadyPaired) {
				maxSteps = 3;
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(MANUAL_SYNC, ADVANCE);
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, screenActions, new Dots(maxSteps, index), R.string.background_sync, R.string.background_sync_desc, unistripDuoTwoLargeImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(background);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen startBackground = new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.sync_data_now, R.string.setup_guide_me_sync_now, unistripDuoTwoLargeImage, R.drawable.overlay_success_icon_right, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(startBackground);
			} else {
				maxSteps = 4;
				SyncTutorialScreen beginScreen = new SyncTutorialScreen(START_PAIRING, null, 0, R.string.ble_meter_off_and_in_range, unistripDuoTwoLargeImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(beginScreen);
				index++;
				TutorialScreenActions screenActions = new TutorialScreenActions(NONE, NONE);
				SyncTutorialScreen pressAndHold = new SyncTutorialScreen(CUSTOM, screenActions,  new Dots(maxSteps, index), R.string.press_and_hold, R.string.setup_instant_for_pairing, unistripDuoTwoMediumImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pressAndHold);
				index++;
				TutorialScreenActions screenActions2 = new TutorialScreenActions(START_SCAN, NONE);
				SyncTutorialScreen pinCode = new SyncTutorialScreen(CUSTOM, screenActions2, new Dots(maxSteps, index), R.string.setup_guide_me_pin_code, R.string.setup_guide_me_pin_code_desc, unistripDuoTwoSmallImage, 0, R.string.next, syncDeviceType);
				syncTutorial.addScreen(pinCode);
				SyncTutorialScreen scanning = new SyncTutorialScreen(METER_SEARCH, new TutorialScreenActions(NONE, STOP_SCAN), null, R.string.searching_for_meter, R.string.empty, unistripDuoTwoBackground, 0, R.string.empty, syncDeviceType);
				syncTutorial.addScreen(scanning);
				index++;
				TutorialScreenActions screenActions3 = new TutorialScreenActions(START_SYNC, NONE);
				SyncTutorialScreen paired = new SyncTutorialScreen(CUSTOM, screenActions3, new Dots(maxSteps, index), R.string.meter_paired_succesfully, R.string.keep_meter_turn_on, unistripDuoTwoLargeImage, R.drawable.overlay_success_icon_right, R.string.sync, syncDeviceType);
				syncTutorial.addScreen(paired);
			}
			// Dot arithmetic matches ACCU_CHEK_GUIDE_ME: the end screen lands on Dots(3, 3) when
			// paired and Dots(4, 4) when not.
			SyncTutorialScreen backgroundEndScreenUnistripDuoTwo = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, ++index), R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
			syncTutorial.addScreen(backgroundEndScreenUnistripDuoTwo);
			int failNotFoundTextUnistripDuoTwo = R.string.meter_not_responding_guide_me;
			if (alreadyPaired) {
				failNotFoundTextUnistripDuoTwo = R.string.meter_not_responding_aviva;
			}
			SyncTutorialScreen.TutorialScreenType[] failTypesUnistripDuoTwo = {SYNC_ERROR, SCAN_ERROR};
			for(SyncTutorialScreen.TutorialScreenType type : failTypesUnistripDuoTwo) {
				SyncTutorialScreen failure =
						new SyncTutorialScreen(type, null, R.string.ble_meter_not_responding, failNotFoundTextUnistripDuoTwo, unistripDuoTwoLargeImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);

			}

            break;
		}
        case RELION_PREMIER_BLU:
	    	// selectedDeviceType is used only by this case and GLUCOCARD_SHINE_CONNEX.
	    	buildReliOnPremierBlu(syncTutorial, syncDeviceType, alreadyPaired, selectedDeviceType);
	        break;
        case GLUCOCARD_SHINE_CONNEX:
			buildShineConnex(syncTutorial, syncDeviceType, alreadyPaired, selectedDeviceType);
            break;
        case CARESENS_DUAL:
	    	buildCaresensDual(context, syncTutorial, syncDeviceType, alreadyPaired);
            break;
        case WAVESENSE_JAZZ_WIRELESS:
	    	buildWavesenseJazzWireless(syncTutorial, syncDeviceType, alreadyPaired);
            break;
        case INSULET_OMNIPOD:
        case INSULET_DASH:
        	// isInitialTutorial goes to omitBeginScreen and alreadyPaired to alreadyConsented, the
        	// reverse of their order in this method's own parameter list.
        	buildInsulet(context, syncTutorial, syncDeviceType, isInitialTutorial, alreadyPaired);
			break;
        case CAMDIAB_CAMAPS_FX:
            buildCamAps(syncTutorial, syncDeviceType);
			break;
        default:
            break;
		}

		//Set the progress position
		List<SyncTutorialScreen> syncTutorialScreens = syncTutorial.getScreens();
		// Progress positions are given in plain list order, so every screen added above is
		// counted, error screens at the tail included. BEGIN screens are skipped and keep whatever
		// position they already had. Example: ONETOUCH_ULTRA2, not paired, no set-time page:
		// BEGIN, CUSTOM, CUSTOM, END gets no position, then 1, 2, 3. Inserting a screen anywhere
		// shifts every later position by one. An empty tutorial, as from the default case, leaves
		// this loop with nothing to do.
		int progressPos = 0;
		for (int i = 0; i < syncTutorialScreens.size(); i++) {
			if (syncTutorialScreens.get(i).getScreenType() == BEGIN) {
					//Skip over this screen, positions should start at 1
			} else {
				progressPos++;
				syncTutorialScreens.get(i).setProgressPosition(progressPos);
			}
		}

		// Returns the same SyncTutorial the builders filled, now with positions set on its
		// non-BEGIN screens.
		return syncTutorial;
	}

}
