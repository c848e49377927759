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
import com.garvelin.library.R;
import com.garvelin.library.ui.LightBlueDotControl.Dots;
import com.garvelin.library.utilities.SelectedDeviceType;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;

import java.util.List;

/**
 * Maps each SyncDeviceType to its sequence of tutorial screens and then numbers their progress
 * positions.
 */
public class SyncTutorialFactory {
	
	/**
	 * Builds the ordered screen list for one device type. alreadyPaired generally drops the
	 * pairing steps, and isInitialTutorial changes the flow only for the types that pass it on.
	 * Throws MeterNotSupportedException before anything is built when the type is not enabled.
	 */
	public static SyncTutorial buildTutorial(SyncDeviceType syncDeviceType, boolean alreadyPaired, boolean isInitialTutorial, Context context, SelectedDeviceType selectedDeviceType) throws MeterNotSupportedException {
		// Building stops here unless the type is enabled for this release or the test-meter
		// preference is set. The exception carries the localized not_supported text, and nothing
		// is built.
		if (!(syncDeviceType.supportedThisRelease || AppPreferences.isTestMeterInRelease(context))) {
			String errorMessage = context.getResources().getString(R.string.not_supported);
			throw new MeterNotSupportedException(errorMessage);
		}
		
		// Each call builds a fresh tutorial. Screens are shown in the order they are added, and
		// error screens are appended after the main flow.
		SyncTutorial syncTutorial = new SyncTutorial();
		
		// Should we offer the autoMeterTime page.
		boolean shouldShowAutoSetMeterTimePage = SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(context, syncDeviceType);
		GKUser user = AppPreferences.getGKUser(context);
		
		// A missing user or a null allowPrimeDetection both count as false, so the unboxing below
		// never sees null. Only the Lilly, NovoPen, Dialoq and Terumo builders receive this flag.
		boolean isMemberOfClinic = user == null || user.allowPrimeDetection == null ? false : user.allowPrimeDetection;

		switch (syncDeviceType) {
		case ONETOUCH_ULTRA_2:
		case ONETOUCH_ULTRALINK:
		case ONETOUCH_ULTRAMINI:
			// These stay 0 only if the inner switch finds no match, which the enclosing cases rule
			// out.
			int helpResourceId = 0;
			int deviceImageId = 0;
			int helpResourceTitle = 0;
			switch (syncDeviceType) {
			case ONETOUCH_ULTRA_2:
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
				// UltraMini shares the Ultra 2 title string but has its own images.
				helpResourceTitle = R.string.sync_ultra_2_tutorial;
				helpResourceId = R.drawable.one_touch_ultramini;
				deviceImageId = R.drawable.one_touch_ultramini_cable;
				break;
			default:
				break;
			}
			// A paired meter skips the introduction and the optional set-time page.
			if (!alreadyPaired) {
                SyncTutorialScreen begin = new SyncTutorialScreen(BEGIN, null, 0, R.string.following_tutorial_sync_help, helpResourceId, 0, R.string.tutorial_next_button, syncDeviceType);
                syncTutorial.addScreen(begin);
                // The set-time page sits directly after BEGIN, so with BEGIN skipped it takes
                // progress position 1.
                if (shouldShowAutoSetMeterTimePage) {
                    syncTutorial.addScreen(new SyncTutorialScreen(SET_TIME,R.string.auto_meter_time_title, R.string.auto_meter_time, R.drawable.light_blue_set_time_clock, R.string.set_time, syncDeviceType));
                }
			}
			// UltraLink screens carry no dots. Ultra 2 and UltraMini use a three-dot flow: two
			// cable screens, then the end screen at Dots(3, 3). When already paired, only the end
			// screen is added.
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
		case ACCUCHEK_INFORM_II:
		case ACCUCHEK_AVIVA_COMBO:
		case ACCUCHEK_AVIVA_EXPERT:
		case ACCUCHEK_AVIVA_PLUS:
		case ACCUCHEK_NANO:
		case ACCUCHEK:
		case ACCUCHEK_COMPACT:
		case ACCUCHEK_ULTRASMART:
		case ACCUCHEK_MOBILE:
			buildAccuChek(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
		case BAYER_CONTOUR_USB:
		case BAYER_CONTOUR_NEXT_LINK:
		case BAYER_CONTOUR_NEXT_LINK2:
		case BAYER_CONTOUR_NEXT_USB:
			buildNewBayerTutorial(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, shouldShowAutoSetMeterTimePage);
			break;
		case BAYER_CONTOUR_NEXT_LINK_BLUETOOTH:
		case BAYER_CONTOUR_NEXT_REMOTE:
		case BAYER_CONTOUR_NEXTONE:
		case BAYER_CONTOUR_NEXTONE_CANADA:
			// These Bluetooth Bayer types always pass false for isInitialTutorial, whatever the
			// caller gave.
			buildNewBayerTutorial(syncTutorial, syncDeviceType, alreadyPaired, false, shouldShowAutoSetMeterTimePage);
			break;
        case METER_VTRUST_TD_4279D:
            int helpGuideResourceId = R.string.meter_vtrust_td_4279d_how_to_sync;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.meter_vtrust_td_4279d_large, R.drawable.overlay_fail_icon_right, false, false);
            break;
        case KETO_MOJO_GKI:
            helpGuideResourceId = R.string.keto_mojo_pairing_instructions;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.keto_mojo_gki_large, R.drawable.overlay_fail_icon_right, false, true);
            break;
        case KETO_MOJO_GKPLUS:
            helpGuideResourceId = R.string.keto_mojo_pairing_instructions;
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, helpGuideResourceId, helpGuideResourceId, R.drawable.keto_mojo_gk_plus_large, R.drawable.overlay_fail_icon_right, false, true);
            break;
        case ON_CALL_SURE_SYNC:
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_on_call_sure_sync_how_to_pair, R.string.meter_on_call_sure_sync_how_to_sync, R.drawable.on_call_sure_sync_large, R.drawable.overlay_fail_icon_right, false, false);
            break;
        case CONTOUR_PLUS_ONE:
            buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_contour_plus_one_pairing_instructions, R.string.meter_contour_plus_one_manual_instructions, R.drawable.ascensia_contour_plus_one_large, R.drawable.overlay_fail_icon, false, false);
            break;
        case NO_CODING1_PLUS:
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
		case ASCENSIA_BLE:
			buildAscensiaBLE(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case DEXCOM:
		case DEXCOM_BLE:
		case DEXCOM_SHARE:
		case DEXCOM_G6:
			buildDexcom(syncTutorial, syncDeviceType,alreadyPaired, isInitialTutorial);
			break;
		case VERIO:
		case VERIO_IQ:
		case VIVAO2:
			buildVerio(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, shouldShowAutoSetMeterTimePage);
			break;
		case FINETEST_LITE_SMART:
			buildGenericBleTutorial(syncTutorial, alreadyPaired, syncDeviceType, R.string.meter_finetest_lite_smart_how_to_sync, R.string.meter_finetest_lite_smart_how_to_sync, R.drawable.meter_finetest_lite_smart_large, R.drawable.overlay_fail_icon_right, false, false);
			break;
		case FREESTYLE_LITE:
		case FREESTYLE:
			buildFreeStyleLites(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
	    case INSULINX:
	    	// On the initial tutorial, INSULINX shows only the generic sync screen and ignores
	    	// alreadyPaired.
	    	if (isInitialTutorial) {
				syncTutorial.addScreen(getGenericSyncScreen(syncDeviceType));
	    	} else {
		    	if (!alreadyPaired) {
					syncTutorial.addScreen(new SyncTutorialScreen(BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.insulinx, R.string.next, syncDeviceType));
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, null, 0, R.string.plug_cable_in_meter, R.drawable.micro_to_micro_left, R.drawable.insulinx, R.string.next, syncDeviceType));
		    	}
				syncTutorial.addScreen(new SyncTutorialScreen(END, 0, R.string.sync_insulinx_text, R.drawable.plug_into_android, R.string.tutorial_sync, syncDeviceType));
	    	}
			break;
	    case PRECISION_NEO:
	    	// On the initial tutorial, PRECISION_NEO shows only the generic sync screen and
	    	// ignores alreadyPaired.
	    	if (isInitialTutorial) {
				syncTutorial.addScreen(getGenericSyncScreen(syncDeviceType));
	    	} else {
		    	if (!alreadyPaired) {
					syncTutorial.addScreen(new SyncTutorialScreen(BEGIN, 0, R.string.following_tutorial_sync_help, R.drawable.precision_neo, R.string.next, syncDeviceType));
					// Three dots: two cable steps, then the end screen at Dots(3, 3). That end
					// screen is still added when paired.
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, new Dots(3, 1), 0, R.string.plug_cable_in_meter, R.drawable.micro_to_micro_left, R.drawable.precision_neo, R.string.next, syncDeviceType));
					syncTutorial.addScreen(new SyncTutorialScreen(CUSTOM, new Dots(3, 2), 0, R.string.plug_cable_in_android_device, R.drawable.plug_into_android, 0, R.string.next, syncDeviceType));
		    	}
				syncTutorial.addScreen(new SyncTutorialScreen(END, new Dots(3, 3), 0, R.string.wait_meter_to_display_pc, R.drawable.micro_to_micro_left, R.drawable.precision_neo_with_pc, R.string.tutorial_sync, syncDeviceType));
	    	}
			break;
		case GLUCOCARD_VITAL:
		case GLUCOCARD_X:
			buildGlucocard(syncTutorial, syncDeviceType, alreadyPaired, shouldShowAutoSetMeterTimePage);
			break;
		case GLUCOCARD_VITAL_USB:
			buildGlucocardUsb(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case LILLY_DIABETES:
			buildLilly(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case RELION_MICRO_MINI:
        case TRUEMETRIX:
			buildRelion(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case MSB_AUDIO_JACK:
		case MSB_USB_MICRO_B:
		case MSB_USB_MINI_B:
			buildMsbAudioMeterTutorial(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case NIPRO_DIAMOND:
		case NIPRO_DIAMOND_L:
		case NIPRO_EURO:
		case NIPRO_EURO_INR:
		case NIPRO_GCS4:
		case NIPRO_GCS6:
		case NIPRO_GCS6_L_USB:
		case NIPRO_INR:
			buildNipro(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case NFC_RELION_INS2:
		case NFC_IACCESS_TRUEBALANCE:
            // The NFC builder also takes the context.
            buildNfc(context, syncTutorial, syncDeviceType);
			break;
		case NFC_NOVOPEN:
			buildNovopen(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case NFC_NOVOPEN_LINK:
			buildNovoNordiskDialoq(syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case TERUMO_MEDISAFE:
			// Terumo takes the context as well as the clinic flag.
			buildTerumoMedisafeWITH(context, syncTutorial, syncDeviceType, alreadyPaired, isInitialTutorial, isMemberOfClinic);
			break;
		case NFC_GLUCOFIX_TECHNOLOGY:
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.glucofix_tech_gk_pairing_instructions, R.drawable.glucofix_tech_gk_large, R.drawable.overlay_fail_icon_right, R.drawable.glucofix_tech_gk_nfc);
			break;
		case NFC_GLUCOMEN_AREO:
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.glucomen_areo_gk_instructions, R.drawable.glucomen_areo_gk_large, R.drawable.overlay_fail_icon_right, R.drawable.glucomen_areo_gk_nfc);
			break;
		case NFC_FIT_SMILE:
			buildGenericNfcTutorial(syncTutorial, syncDeviceType, R.string.fit_smile_pairing_instructions, R.drawable.terumo_medisafe_fit_smile_large, R.drawable.overlay_fail_icon_right, R.drawable.terumo_medisafe_fit_smile_nfc);
			break;
		case NFC_ONCALL_LITE:
		case NFC_ONCALL_EVOLVE:
		case NFC_ONCALL_EASYMAX:
			buildOnCall(syncTutorial, syncDeviceType, alreadyPaired);
			break;
		case ON_CALL_EXPRESS_MOBILE: {
			// The screen list is emptied first, so this flow contains only the screens added
			// below.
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
			// The pre-increment gives the end screen the dot after the last one used. On the
			// paired path that is 1, 2, then Dots(3, 3).
			SyncTutorialScreen backgroundEnd = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, ++index), R.string.data_synced_successfully_exclamation, R.string.data_synced_successfully, oncallExpressMobileImageId, R.drawable.overlay_success_icon, R.string.done, syncDeviceType);
			syncTutorial.addScreen(backgroundEnd);
			// Scan and sync failures share the same title, text and images; only their types
			// differ. They are appended after the end screen, so the loop below numbers them after
			// it too.
			SyncTutorialScreen.TutorialScreenType[] meteFailTypes = {SCAN_ERROR, SYNC_ERROR};
			int notFoundText = R.string.meter_not_found_desc_on_call_mobile;
			for(SyncTutorialScreen.TutorialScreenType failureType : meteFailTypes) {
				SyncTutorialScreen failure =
						new SyncTutorialScreen(failureType, null, R.string.ble_meter_not_responding, notFoundText, oncallExpressMobileImageId, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);
			}
			break;
		}
		case DEXCOM_G5_MOBILE:
			// A paired G5 gets a single background-sync screen. Its action offers pairing a new
			// transmitter instead of syncing.
			if (alreadyPaired) {
				SyncTutorialScreen background = new SyncTutorialScreen(BACKGROUND_SYNC, new TutorialScreenActions(PAIR_NEW_TRANSMITTER, NONE),
						null, R.string.background_sync, R.string.dexcom_background_sync, R.drawable.dexcom_transmitter, R.drawable.new_overlay_success_icon, R.string.dexcom_pair_new_transmitter, syncDeviceType);
				syncTutorial.addScreen(background);
			} else {
				// The opening transmitter screen has no dots. The five dots start at the
				// explanation screen and end at the background-sync screen, Dots(5, 5). The
				// connecting screen between 3 and 4 has none.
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
		case OMNIPOD:
		case OMNIPOD_DASH:
		case MEDTRONIC:
		case ANIMAS:
		case TANDEM:
		case CELLNOVO:
		case FREESTYLE_LIBRE:
		case FREESTYLE_LIBRE_PRO:
			// These types get one ready-to-sync END screen, with no pairing or error screens.
			syncTutorial.addScreen(new SyncTutorialScreen(END, R.string.ready_to_sync_title, R.string.ready_to_sync, R.drawable.tutorial_page_ready_off, R.string.tutorial_sync, syncDeviceType));
			break;
		case TRUEMETRIX_AIR:
			// The screen list is emptied first, so this flow contains only the screens added
			// below.
			syncTutorial.getScreens().clear();
			// The paired path has no dots. The unpaired path numbers four: 1 turn on, 2 serial
			// digits, 3 paired, 4 background sync. The intro and search screens sit outside that
			// count.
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
			// Any type reaching the else branch is ACCU_CHEK_PERFORMA_CONNECT, since only three
			// types share this case.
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
				// Performa Connect reuses the Aviva "not found" text; only its images are its own.
				notFoundText = R.string.meter_not_found_desc_aviva;
			}
			// The screen list is emptied first, so this flow contains only the screens added
			// below.
			syncTutorial.getScreens().clear();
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
				// This AUTO_SEND screen is the last one on the paired path. It reuses the
				// turn-on-autosend title and text shown during first-time pairing.
				failure = new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.AUTO_SEND, null, R.string.turn_on_autosend, R.string.accucheck_turn_on_autosend_desc, autoSendScreenImage, R.drawable.overlay_success_icon_right, R.string.done, syncDeviceType);
				syncTutorial.addScreen(failure);
			} else {
				// Five dots for the pairing flow: start pairing 1, paired 2, sync now 3, auto-send
				// 4. The background-sync end screen takes maxSteps directly, giving Dots(5, 5).
				// The search screen between 1 and 2 carries no dots.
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
		case ACCUCHEK_GUIDE_ME: {
			int maxSteps = 0;
			int index = 0;
			int guideMeLargeImage = R.drawable.meter_accuchek_guide_me_large;
			int guideMeMediumImage = R.drawable.accuchek_guide_me_bluetooth_hold_down;
			int guideMeSmallImage = R.drawable.accuchek_guide_me_pin_code;
			int guideMeBackground = R.drawable.accuchek_guide_me_bluetooth_screen;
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
			// The pre-increment puts the end screen on the dot after "paired". Paired path: 1, 2,
			// end at Dots(3, 3). Unpaired path: 1 (press and hold), 2 (PIN), the search screen has
			// no dots, 3 (paired), end at Dots(4, 4).
			SyncTutorialScreen backgroundEndScreen = new SyncTutorialScreen(BACKGROUND_SYNC_END, new Dots(maxSteps, ++index), R.string.background_sync, R.string.background_sync_desc_battery_warning, 0, 0, R.string.done, syncDeviceType);
			syncTutorial.addScreen(backgroundEndScreen);
			// The not-responding text depends on pairing state. A paired meter shows the Aviva
			// wording and an unpaired one the Guide Me wording.
			int failNotFoundText = R.string.meter_not_responding_guide_me;
			if (alreadyPaired) {
				failNotFoundText = R.string.meter_not_responding_aviva;
			}
			// The failure screens are added sync error first, then scan error. The order decides
			// their progress positions.
			SyncTutorialScreen.TutorialScreenType[] failTypes = {SYNC_ERROR, SCAN_ERROR};
			for(SyncTutorialScreen.TutorialScreenType type : failTypes) {
				SyncTutorialScreen failure =
						new SyncTutorialScreen(type, null, R.string.ble_meter_not_responding, failNotFoundText, guideMeLargeImage, R.drawable.overlay_fail_icon_right, R.string.try_again, syncDeviceType);
				syncTutorial.addScreen(failure);

			}
			break;
		}
		case UNISTRIP_2: {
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
			// Dot arithmetic matches ACCUCHEK_GUIDE_ME: the end screen lands on Dots(3, 3) when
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
        case RELI_ON_PREMIER_BLU:
	    	buildReliOnPremierBlu(syncTutorial, syncDeviceType, alreadyPaired, selectedDeviceType);
	        break;
        case SHINE_CONNEX:
			buildShineConnex(syncTutorial, syncDeviceType, alreadyPaired, selectedDeviceType);
            break;
        case NFC_CARESENS_DUAL:
	    	buildCaresensDual(context, syncTutorial, syncDeviceType, alreadyPaired);
            break;
        case NFC_WAVESENSE_JAZZ_WIRELESS:
	    	buildWavesenseJazzWireless(syncTutorial, syncDeviceType, alreadyPaired);
            break;
        case NFC_SPIRIT_COMBO_AMP:
        case NFC_SPIRIT_COMBO_NEO:
        	buildInsulet(context, syncTutorial, syncDeviceType, isInitialTutorial, alreadyPaired);
			break;
        case CAM_APS:
            buildCamAps(syncTutorial, syncDeviceType);
			break;
        // Types not listed build an empty tutorial and return it without error.
        default:
            break;
		}

		//Set the progress position
		List<SyncTutorialScreen> syncTutorialScreens = syncTutorial.getScreens();
		// Progress positions are given in plain list order, so every screen added above is
		// counted, error screens at the tail included. BEGIN screens are skipped and keep whatever
		// position they already had. Example: ONETOUCH_ULTRA_2, not paired, no set-time page:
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

		return syncTutorial;
	}

}
