package com.garvelin.library.tutorial;

import android.content.Context;
import com.garvelin.library.R;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import app.preferences.AppPreferences;

public class SyncTutorialFactory {
	/**
	 * Rebuilds the tutorial from scratch with four screens in a fixed order: begin, setup check,
	 * success and failure. The screen list is cleared first, so repeated builds never append
	 * duplicates.
	 */
	private static void buildTerumoMedisafeWITH(Context pContext, SyncTutorial pTutorial, SyncDeviceType pSyncDeviceType,
												boolean pBackroundSyncSupported, boolean pManualOnly, boolean pWithRedundantTutorial) {
		//build a terumo medisafe with tutorial
		pTutorial.getScreens().clear();
		
		// The display name is resolved once and filled into the sync_your_format title.
		String deviceName = pContext.getString(pSyncDeviceType.displayNameResourceId);
		
		//begin
		{
			// This screen's first action is START_SCAN. The setup screen that follows has
			// STOP_SCAN as its second action.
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
		
	private static void buildTidoc(SyncTutorial pTutorial, SyncDeviceType pSyncDeviceType, boolean pBackroundSyncSupported) {
		// Any device type other than the two Nipro cases leaves all three image ids at 0, and
		// every screen below uses those values.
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
		
		// Clearing first means a tutorial reused across builds holds only this build's screens.
		pTutorial.getScreens().clear();
		// Only the opening screens depend on background sync support: two screens (background
		// sync, then manual start) when it is supported, one pairing screen otherwise. The
		// searching, success, background-sync-end and error screens below are added in both cases.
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
			// This screen and the ones after it use the constructor that takes no actions.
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
			// Added whether or not background sync is supported.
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
	 * This overload passes false and null for the two remaining arguments.
	 */
	public static SyncTutorial buildTutorial(
		final SyncDeviceType pSyncDeviceType,
		final boolean pBackgroundSyncSupported,
		final Context pContext) throws MeterNotSupportedException, TransportNotSupportedException {

		return buildTutorial(pSyncDeviceType, pBackgroundSyncSupported, false, pContext, null);
	}

	private static void buildVerio(SyncTutorial pSyncTutorial, SyncDeviceType pSyncDeviceType, boolean pWithRedundantTutorial,
								   boolean pFallbackTutorial, boolean pPageTimeEnhancementOn) {

		pSyncTutorial.getScreens().clear();

		int preTutorialText = R.string.following_tutorial_sync_help;
		// These defaults apply to plain VERIO and to any type the switch below does not list. Only
		// the image changes per type; the intro text and end text never do.
		int preTutorialImage = R.drawable.one_touch_verio;
		int endText = R.string.tutorial_sync;

		// This check runs after the clear, so the fallback tutorial holds exactly the one generic
		// screen and none of the Verio steps.
		if (pFallbackTutorial) {
			pSyncTutorial.addScreen(getGenericSyncScreen(pSyncDeviceType));
			return;
		}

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

		// With the redundant tutorial flag set, this intro screen is skipped. The same flag drops
		// the cable and warning steps below, so in either branch only the final END screen
		// remains.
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

		// The set-time screen is added after the intro and before any cable step.
		if(pPageTimeEnhancementOn) {
			pSyncTutorial.addScreen(new SyncTutorialScreen(SyncTutorialScreen.TutorialScreenType.SET_TIME,
					R.string.auto_meter_time_title,
					R.string.auto_meter_time,
					R.drawable.light_blue_set_time_clock,
					R.string.set_time,
					pSyncDeviceType));
		}

		// The VERIO steps carry dots 1, 2 and 3 of 3. When the first two are skipped, the END
		// screen still shows dot 3 of 3.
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

			// Every type other than VERIO_SYNC_OR_IQ that reaches this branch, VERIO_FLEX
			// included, gets the Flex cable image and text.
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
	 * When the meter is already paired, the pairing, scan and search screens are replaced by a
	 * single START_SYNC screen. The end screen and both error screens are added either way.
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
     * This is the only screen of a Verio fallback tutorial. It is an END screen whose first action
     * is SHOW_TUTORIAL, paired with the need-help text.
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
	 * A new tutorial is built on each call, so no clear is needed. Types not listed in the switch
	 * return a tutorial with no screens.
	 */
	public static SyncTutorial getHelpTutorial(Context pContext, SyncDeviceType pSyncDeviceType) {
		SyncTutorial helpTutorial = new SyncTutorial();
		// The name is looked up for every type, so each type's displayNameResourceId must resolve
		// in the given context. Only CARESENS_DUAL formats it into its title.
		String deviceName = pContext.getString(pSyncDeviceType.displayNameResourceId);
		
		switch(pSyncDeviceType) {
			case ISENS_NO_CODING1_PLUS:
				// Both action slots hold HELP_END on this single help screen.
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
				// The last True Metrix Air screen is the END screen and carries HELP_END as its
				// first action. The three screens before it only step forward with next.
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
	
	public static SyncTutorial getMsbTutorial() {
		return MsbSyncTutorial.build();		
	}

	/**
	 * Only a type marked supported for this release, or any type when the test-meter preference is
	 * set, gets a tutorial; every other type throws. Only SANOFI_SOLOSMART adds screens here, so
	 * any other allowed type comes back as a tutorial with no screens.
	 */
	public static SyncTutorial buildTutorial(final SyncDeviceType pSyncDeviceType, final Context pContext,
			final boolean pBackgroundSyncSupported, boolean pWithRedundantTutorial, boolean pInsulinPumpIdSetup,
			boolean pSolosmartPufSupported) throws MeterNotSupportedException {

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
		// The message is the localized not_supported string, resolved through the given context.
		throw new MeterNotSupportedException(pContext.getResources().getString(R.string.not_supported));
	}

}
