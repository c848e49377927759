package com.garvelin.devicesync.metersync;

import android.os.Build;

import com.garvelin.devicesync.metersync.DeviceParameters.InputLevel;
import com.garvelin.devicesync.metersync.DeviceParameters.OutputLevel;

/**
 * DeviceParametersTable is responsible for returning the lookup to appropriate
 * audio parameters for Android devices that have been tested for data sound
 * cable support. A table lookup approach allows for code changes associated
 * with supporting any new device to be localized to this class, easing any
 * verification steps. Each entry simply contains a value for input logic high
 * and output logic high, in addition to any additional parameters specified in
 * this class. Any devices that this class is not able to support via its
 * lookup-table functionality will be considered impossible to support.
 *
 *
 */
class DeviceParametersTable {

    /**
     * getDeviceParameters - Driver that looks up the device, from
     * android.os.Build.MODEL, and returns a parameters object describing arcane
     * parameters needed to adapt this app to the device.
     *
     * @return DeviceParameters - a parameters object identifying 1 and 0 logic
     *         levels, interpreted in/output in/from this device. If this device
     *         has not been certified yet, then the return value will be null.
     */
    public static DeviceParameters getDeviceParameters() {
        // Stays null for any model not listed, which marks the device as unsupported.
        DeviceParameters deviceParameters = null;

        // Matching is exact and case-sensitive on Build.MODEL, and the first match in the chain
        // wins.
        if (Build.MODEL.equals("Desire HD"))
        {
            // Arguments are input level, output level, volume index and audio source (1
            // microphone, 6 voice recognition). Baud rate 9600 and slope threshold 9/16 stay at
            // their defaults.
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.LOW, 14, 1);
        } else if (Build.MODEL.equals("PC36100")) // HTC - Evo
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.LOW, 13, 1);
            // This is the only entry that changes the slope threshold, to 7/16. The class comment
            // says a lower value detects real data more readily but gives more false positives.
            deviceParameters.setSlopeThresholdNumerator(7);
        } else if (Build.MODEL.equals("HTC Incredible S")) // HTC - Incredible S
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.LOW, 13, 1);
        } else if (Build.MODEL.equals("Inspire 4G"))
        {
            // Listed yet mapped to null, the same result as an unlisted model, so this model is
            // unsupported.
            deviceParameters = null;
        } else if (Build.MODEL.equals("HTCONE")) // HTC - One S
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.LOW, 14, 6);
        } else if (Build.MODEL.equals("HTC VLE_U")) // HTC One V.
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 6);
        } else if (Build.MODEL.equals("T-Mobile myTouch 3G")) // HTC  T-Mobile myTouch 3G
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.LOW, 13, 1);
        } else if (Build.MODEL.equals("Nexus 4")) // LG - Nexus 4
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("LG-P990")) // LG - Optimus
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("MB200")) // Motorola
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 13, 1);
        } else if (Build.MODEL.equals("DROIDX")) // Motorola - Droid X
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 12, 1);
        } else if (Build.MODEL.equals("XT910")) // Motorola - Droid RAZR
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.LOW, 13, 1);
        } else if (Build.MODEL.equals("Xoom")) // Motorola - Xoom
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("GT-S5830T")) // Samsung - Galaxy Ace
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 12, 1);
        } else if (Build.MODEL.equals("Galaxy Nexus")) // Samsung - Galaxy Nexus
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 12, 1);
        } else if (Build.MODEL.equals("GT-N7000")) // Samsung - Galaxy Note
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("GT-N7100")) // Samsung - Galaxy Note II
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 14, 6);
        } else if (Build.MODEL.equals("SCH-I605")) // Samsung - Galaxy Note -- Verizon
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 12, 6);
        } else if (Build.MODEL.equals("SAMSUNG-SGH-I317")) // Samsung - Galaxy Note -- AT&T
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 12, 6);
        } else if (Build.MODEL.equals("GT-I9000")) // Samsung - Galaxy S.
        {
            // Explicitly null, so this model is treated as unsupported.
            deviceParameters = null;
        } else if (Build.MODEL.equals("GT-I9100")) // Samsung - Galaxy S II
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 11, 6);
        } else if (Build.MODEL.equals("SGH-I757M")) // Samsung
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 13, 1);
        } else if (Build.MODEL.equals("GT-I9300")) // Samsung - Galaxy S III
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("SGH-I747")) // Samsung - Galaxy S III (AT&T)
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 13, 6);
        } else if (Build.MODEL.equals("GT-I9500")) // Samsung - Galaxy S4
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("GT-I9001")) // Samsung - Galaxy S. Plus
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 14, 1);
        } else if (Build.MODEL.equals("Nexus S")) // Samsung - Nexus S.
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 13, 1);
        } else if (Build.MODEL.equals("GT-P3113")) // Samsung - Galaxy Tab 2
        {
            deviceParameters = new DeviceParameters(InputLevel.HIGH, OutputLevel.HIGH, 13, 6);
        } else if (Build.MODEL.equals("SM-T310"))
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.HIGH, 12, 6);
        } else if (Build.MODEL.equals("E15a"))
        {
            deviceParameters = new DeviceParameters(InputLevel.LOW, OutputLevel.LOW, 13, 1);
        }

        // Each call builds a new mutable instance, so setter changes never carry over between
        // calls. Callers must handle null.
        return deviceParameters;
    }
}
