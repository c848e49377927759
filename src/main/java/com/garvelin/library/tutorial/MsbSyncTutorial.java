/*
 * Assembles a fixed four-screen pairing tutorial by adding screens in order through the inherited
 * addScreen: start pairing, meter search, an end screen and a scan error screen. Each screen pairs
 * a screen type with optional primary and secondary actions, text and image resources and a button
 * label, and all four use NO_METER as their device type. The constructor is private, so build() is
 * the only way to get an instance.
 */
package com.garvelin.library.tutorial;

import com.garvelin.library.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class MsbSyncTutorial extends SyncTutorial {
    /**
     * Private so callers go through build(); each new instance adds its own four screens here.
     */
    private MsbSyncTutorial() {
        // The primary action starts a scan; the icon argument is 0 here and on the search screen,
        // while the end and error screens pass an icon drawable.
        this.addScreen(new SyncTutorialScreen(
                        SyncTutorialScreen.TutorialScreenType.START_PAIRING,
                        new TutorialScreenActions(TutorialScreenActions.Action.START_SCAN, TutorialScreenActions.Action.NONE),
                        null,
                        R.string.turn_metersync_blue_on,
                        R.string.turn_on_msb_steps,
                        R.drawable.msb_on,
                        0,
                        R.string.next,
                        SyncDeviceType.NO_METER));

        // While searching, only the secondary action does anything, stopping the scan, and
        // R.string.empty fills both the body text and the button label.
        this.addScreen(new SyncTutorialScreen(
                        SyncTutorialScreen.TutorialScreenType.METER_SEARCH,
                        new TutorialScreenActions(TutorialScreenActions.Action.NONE, TutorialScreenActions.Action.STOP_SCAN),
                        null,
                        R.string.searching_for_metersync_blue,
                        R.string.empty,
                        R.drawable.msb_1_on,
                        0,
                        R.string.empty,
                        SyncDeviceType.NO_METER));

        // Uses the overload without a TutorialScreenActions argument, so this screen carries no
        // actions.
        this.addScreen(new SyncTutorialScreen(
                        SyncTutorialScreen.TutorialScreenType.END,
                        null,
                        R.string.msb_paired,
                        R.string.empty,
                        R.drawable.msb_1_on,
                        R.drawable.confirm_icon_right,
                        R.string.next,
                        SyncDeviceType.NO_METER));

        // The SCAN_ERROR screen's primary action is MSB_HELP and its button reads from
        // R.string.try_again.
        this.addScreen(new SyncTutorialScreen(
                        SyncTutorialScreen.TutorialScreenType.SCAN_ERROR,
                        new TutorialScreenActions(TutorialScreenActions.Action.MSB_HELP, TutorialScreenActions.Action.NONE),
                        null,
                        R.string.msb_not_found,
                        R.string.msb_not_found_help,
                        R.drawable.msb_1_off,
                        R.drawable.warning_icon_right,
                        R.string.try_again,
                        SyncDeviceType.NO_METER));
    }

    public static MsbSyncTutorial build() {
        return new MsbSyncTutorial();
    }
}
