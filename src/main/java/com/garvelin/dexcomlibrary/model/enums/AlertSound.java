/*
 * Maps alert sounds to label strings while narrowing use to the three sounds in
 * SIMPLICITY_SUPPORTED_SOUNDS: VibrateOnly, HighAlert and None. Both directions fall back to
 * HighAlert, so an unsupported constant reports "High Alert" as its string and any unrecognized
 * string parses back to HighAlert.
 */
package com.garvelin.dexcomlibrary.model.enums;

import java.util.ArrayList;
import java.util.List;

public enum AlertSound
{
    VibrateOnly("Vibrate Only"),
    BabyCry("Baby Cry"),
    Beep("Beep"),
    BlamoDings("Blamo Dings"),
    BuzzerAlarmClock("Buzzer Alarm Clock"),
    Dinging("Dinging"),
    Doorbell("Door Bell"),
    FallRate("Fall Rate"),
    FiveOhSiren("5-O Siren"),
    HighAlert("High Alert"),
    High("High"),
    LowAlert("Low Alert"),
    Low("Low"),
    NerdAlert("Nerd Alert"),
    RiseRate("Rise Rate"),
    ShortBeeps("Short Beeps"),
    SignalLossAlert("Signal Loss Alert"),
    SonarHorn("Sonar Horn"),
    Tacataca("Tacataca"),
    TruckSiren("Truck Siren"),
    UhOh("Uh-oh"),
    UrgentLowAlarm("Urgent Low Alarm"),
    UrgentLow("Urgent Low"),
    UrgentLowSoon("Urgent Low Soon"),
    None("Silent"),;

    private final String m_alertSoundServerString;
    private static final List<AlertSound> SIMPLICITY_SUPPORTED_SOUNDS =
            new ArrayList<AlertSound>();

    /**
     * Enum static initializers run after every constant is constructed, so the list can reference
     * constants here, but the constructor must not touch it.
     */
    static
    {
        // The alert sounds users can choose from
        SIMPLICITY_SUPPORTED_SOUNDS.add(VibrateOnly);
        SIMPLICITY_SUPPORTED_SOUNDS.add(HighAlert);
        SIMPLICITY_SUPPORTED_SOUNDS.add(None);
    }

    AlertSound(String alertSoundString)
    {
        m_alertSoundServerString = alertSoundString;
    }

    /**
     * Scans only the supported list, never returns null: null or any other string, e.g. "Beep",
     * falls through to HighAlert.
     */
    public static AlertSound fromString(String alertSoundString)
    {
        for (AlertSound alertSound : SIMPLICITY_SUPPORTED_SOUNDS)
        {
            if (alertSound.getAlertSoundString().equals(alertSoundString))
            {
                return alertSound;
            }
        }

        return HighAlert;
    }

    /**
     * For example Beep.getAlertSoundString() yields "High Alert", so
     * fromString(x.getAlertSoundString()) returns x only for the three supported sounds.
     */
    public String getAlertSoundString()
    {
        // If we don't support a type of alert sound, we will replace it with the default one
        return SIMPLICITY_SUPPORTED_SOUNDS.contains(this)
                ? m_alertSoundServerString
                : HighAlert.m_alertSoundServerString;
    }
}
