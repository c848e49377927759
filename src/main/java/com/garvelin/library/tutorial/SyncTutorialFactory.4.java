package com.garvelin.library.tutorial;

import com.garvelin.library.R;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.library.utilities.SelectedDeviceType;
import com.garvelin.syncdevicetypes.SyncDeviceType;

/**
 * Builds the ordered screen lists for the sync tutorials of several device families.
 * SyncTutorialScreen is built in two forms. One takes a TutorialScreenActions followed by null.
 * The other takes no actions, and its second argument is the LightBlueDotControl.Dots indicator,
 * with null meaning no dots. A resource argument of 0 names no resource, because Android never
 * assigns 0 as a resource ID.
 */
public class SyncTutorialFactory {
  /**
   * Clears the existing screens first, so a repeated call replaces the list rather than appending
   * to it. backgroundSync chooses between a short flow that opens on the BACKGROUND_SYNC screen
   * and a longer flow that opens with insulin selection, ID entry and pairing.
   */
  private static void buildNovoNordiskDialoq(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync, boolean showErrors, boolean checkPrimeDetection) {
    syncTutorial.getScreens().clear();

    if (backgroundSync) {
      // This is the only screen in either flow that carries the MANUAL_SYNC and ADVANCE actions.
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

      // START_SYNC is attached here, after the instruction screen above and before
      // BACKGROUND_SYNC_END.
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

      // The prime detection screen is added only when checkPrimeDetection is set. It sits after
      // BACKGROUND_SYNC_END and before the error screens, the same position it takes in the
      // pairing flow below.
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

      // The background flow has no SCAN_ERROR screen, since none of its screens issues START_SCAN.
      // Its error screens otherwise match those of the pairing flow.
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

      // SERIAL_ENTER shares its title with the custom enter-ID screen before it and follows it
      // directly.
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

      // START_SCAN here pairs with STOP_SCAN, the second action on the METER_SEARCH screen next.
      // Keep the two adjacent and in this order.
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

      // START_SYNC runs only after the search screen, once pairing has been reached in the
      // sequence.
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

      // Same rule as the background branch: this screen is added only when checkPrimeDetection is
      // set, after BACKGROUND_SYNC_END and before the error screens.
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

      // SCAN_ERROR exists only in this branch because only this branch starts a scan.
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

      // This SYNC_ERROR screen pairs the sync-fail title with the pair-fail content, exactly as
      // the background branch does.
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
   * Clears the existing screens first. The flow is BEGIN, which starts a scan, then a setup screen
   * that stops it, then END and the optional prime detection screen, then a help screen and the
   * error screen.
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

    // STOP_SCAN as the second action pairs with START_SCAN on BEGIN just before. Keep the two
    // adjacent.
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

    // As in the Dialoq flows, prime detection is optional and is appended directly after END.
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

    // This screen carries both HELP_START and HELP_END, and it is appended after END rather than
    // placed inside the main sequence.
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

    // Besides BEGIN, this is the only NovoPen screen that carries START_SCAN.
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
   * Unlike the Dialoq, NovoPen and SoloSmart builders, this method does not clear the screen list,
   * so it appends to whatever the tutorial already holds. With backgroundSync set, only the final
   * END screen is added.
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

    // Device types other than the three On Call Express models leave every ID at 0. The screens
    // then carry no title and no images.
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

    // The Dots argument stays (3, 3) even when backgroundSync skipped the screens carrying (3, 1)
    // and (3, 2).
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
   * Only SelectedDeviceType.F088 takes the generic BLE tutorial, with the shared GLUCOCARD/ReliOn
   * instruction strings and the Premier Blu drawable. Any other value, including null (the ==
   * comparison cannot throw), falls through to buildGlucocardReliOn.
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
   * Like buildOnCall, this does not clear the screen list, and with backgroundSync set it adds
   * only the END screen. Every screen here passes 0 as its title.
   */
  private static void buildRelion(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean backgroundSync) {

    int syncDescription = R.string.following_tutorial_sync_help;
    int nextButton = R.string.tutorial_next_button;
    int relionInstructions = R.string.relion_tutorial;
    int syncButton = R.string.tutorial_sync;

    int imageDeviceResourceID = 0;
    int imageCableResourceID = 0;

    // Device types other than RELION_CONFIRM and RELION_PRIME keep both image IDs at 0.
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
   * Public entry point for the SoloSmart flows. The flags are tested in a fixed priority:
   * remove-pairing, then insulin selection, then clock confirmation, then paired. Only when all
   * four are false is the full pairing flow built. For example, isPaired together with
   * isInsulinSelection yields just the insulin selection screen.
   */
  public static void buildSanofiSoloSmartTutorial(SyncTutorial syncTutorial, SyncDeviceType deviceType, boolean isPaired, boolean isRemovePairing, boolean isInsulinSelection, boolean isClockConfirmation) {
    syncTutorial.getScreens().clear();

    // Each of the first three branches leaves exactly one screen in the tutorial, because the list
    // was cleared above.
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
      // A paired pen gets its status screen followed by the remove-pairing confirmation. That
      // confirmation is the same screen the isRemovePairing branch shows on its own.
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
      // In the full flow the clock confirmation comes first, before any scan is started.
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

      // START_SCAN here pairs with STOP_SCAN on the METER_SEARCH screen that follows. Keep these
      // two screens adjacent and in this order.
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

      // This END screen uses the form without TutorialScreenActions, so it carries no action. The
      // error screens are appended after it.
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
   * Same split as buildReliOnPremierBlu, but keyed on F087. It passes the same instruction strings
   * and differs only in the device drawable.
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
}
