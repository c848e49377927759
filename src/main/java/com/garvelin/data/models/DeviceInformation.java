/*
 * Gathers application and device details into a Gson-serializable object and caches it, with its
 * JSON, in a shared static slot for ten minutes. collect fills the cache, and getJson and getMap
 * call collect first so the cache is populated before they read it; invalidateCache forces the
 * next call to rebuild. During tests a fixed set of values replaces the device-derived ones. The
 * same field-name constants name the JSON properties and, wrapped as deviceInformation[name], the
 * map keys.
 */
package com.garvelin.data.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.garvelin.util.GKConfig;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class DeviceInformation {

    public static final String HEADER_NAME = "DeviceInformation";

    // Format of the keys in the map returned by getMap
    private static final String MAP_FORMAT = "deviceInformation[%s]";

    public static final String JSON_NAME = "deviceInformation";
    public static final String APPLICATION_TYPE = "applicationType";
    public static final String APPLICATION_VERSION = "applicationVersion";
    public static final String BUILD_NUMBER = "buildNumber";
    public static final String CLINICAL_RESEARCH = "clinicalResearch";
    public static final String DEVICE = "device";
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String GIT_HASH = "gitHash";
    public static final String OS = "os";
    public static final String OS_VERSION = "osVersion";
    public static final String SERIAL_NUMBER = "serialNumber";

    @SerializedName(APPLICATION_TYPE)
    public String applicationType;
    @SerializedName(APPLICATION_VERSION)
    public String applicationVersion;
    @SerializedName(CLINICAL_RESEARCH)
    public boolean clinicalResearch;
    @SerializedName(DEVICE)
    public String device;
    @SerializedName(DEVICE_ID)
    public String deviceId;
    @SerializedName(DEVICE_MANUFACTURER)
    public String deviceManufacturer;
    @SerializedName(DEVICE_MODEL)
    public String deviceModel;
    @SerializedName(GIT_HASH)
    public String gitHash;
    @SerializedName(OS)
    public String os;
    @SerializedName(OS_VERSION)
    public String osVersion;
    @SerializedName(SERIAL_NUMBER)
    public String serialNumber;

    /**
     * Stays 0 when the version name has no build part or that part is not an integer.
     */
    @SerializedName(BUILD_NUMBER)
    public int buildNumber;

    /**
     * Shared by every caller; replaced on each rebuild and cleared on expiry or by
     * invalidateCache.
     */
    private static Cache sCache;

    public static String getApplicationType(Context context){
        return (GKConfig.isKiosk(context)) ? "kiosk" : "logbook";
    }

    /**
     * Returns the cached object itself while it is still fresh, so callers share one instance;
     * otherwise it builds, caches and returns a new one.
     */
    public static DeviceInformation collect(Context context) {
        if (hasValidCache()) {
            return sCache.info;
        }

        DeviceInformation info = new DeviceInformation();
        info.applicationType = getApplicationType(context);
        info.os = "android";
        info.osVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        info.device = manufacturer + " " + deviceModel;
        info.deviceManufacturer = manufacturer;
        info.deviceModel = deviceModel;
        info.serialNumber = Build.SERIAL;
        info.clinicalResearch = GKConfig.isCro(context);

        // Test values overwrite the ones already read from Build and the config.
        if (MockUtil.isRunningTest()) {
            info.applicationType = "logbook";
            info.applicationVersion = "4.4";
            info.serialNumber = "123456798";
            info.device = "TestDevice";
            info.deviceId = "123456";
            info.deviceManufacturer = "TestManufacturer";
            info.deviceModel = "TestModel";
            info.os = "android";
            info.osVersion = "19";
            info.gitHash = "4.4.4";
            info.buildNumber = 209;
            info.clinicalResearch = GKConfig.isCro(context);
        } else {
            info.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // Version names are split as version-build-hash, with "-dirty" removed first; for
                // example "4.4-209-abc1-dirty" becomes "4.4-209-abc1" and gives version 4.4, build
                // 209, hash abc1, while a plain "4.4" keeps build 0 and hash null.
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                int indexDirty = versionName.indexOf("-dirty");
                if (indexDirty >= 0) {
                    versionName = versionName.substring(0, indexDirty) + versionName.substring(indexDirty + "-dirty".length());
                }
                String[] packageWords = versionName.split("-");
                if (packageWords.length == 1) {
                    info.applicationVersion = versionName;
                } else {
                    info.applicationVersion = packageWords[0];
                    // If parsing fails, the version is already set from the first word, but build
                    // and hash keep their defaults.
                    info.buildNumber = Integer.parseInt(packageWords[1]);
                    info.gitHash = packageWords.length > 2 ? packageWords[2] : null;
                }
            } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        sCache = new Cache(info);
        return info;
    }

    public static String getJson(Context context) {
        // Called for its side effect of populating sCache; the JSON returned is the one made when
        // that cache was built.
        collect(context);
        return sCache.json;
    }

    public static Map<String, String> getMap(Context context) {
        collect(context);
        DeviceInformation info = sCache.info;

        // A fresh map on each call; null fields such as a missing hash are stored as null values,
        // and the boolean and the build number become strings.
        Map<String, String> map = new HashMap<>();
        map.put(getMapKey(BUILD_NUMBER), info.buildNumber + "");
        map.put(getMapKey(GIT_HASH), info.gitHash);
        map.put(getMapKey(SERIAL_NUMBER), info.serialNumber);
        map.put(getMapKey(OS), info.os);
        map.put(getMapKey(OS_VERSION), info.osVersion);
        map.put(getMapKey(APPLICATION_VERSION), info.applicationVersion);
        map.put(getMapKey(DEVICE), info.device);
        map.put(getMapKey(DEVICE_MANUFACTURER), info.deviceManufacturer);
        map.put(getMapKey(DEVICE_MODEL), info.deviceModel);
        map.put(getMapKey(DEVICE_ID), info.deviceId);
        map.put(getMapKey(APPLICATION_TYPE), info.applicationType);
        map.put(getMapKey(CLINICAL_RESEARCH), Boolean.toString(info.clinicalResearch));

        return map;
    }

    /**
     * For example "os" becomes "deviceInformation[os]".
     */
    private static String getMapKey(String key) {
        return String.format(MAP_FORMAT, key);
    }

    /**
     * Snapshot of one collected object with its JSON serialized once at construction, so later
     * changes to the object's public fields show in getMap but not in getJson.
     */
    private static class Cache {
        static final long EXPIRY_TIME = 10 * 60 * 1000; // 10 minutes

        final DeviceInformation info;
        final String json;
        final long timestamp;

        Cache(DeviceInformation info) {
            this.info = info;
            json = new Gson().toJson(info);
            timestamp = System.currentTimeMillis();
        }

        boolean hasExpired() {
            // Counts as expired only once strictly more than 600000 ms have passed.
            return System.currentTimeMillis() - timestamp > EXPIRY_TIME;
        }
    }

    /**
     * Drops an expired cache as a side effect, so afterwards sCache is either fresh or null.
     */
    private static boolean hasValidCache() {
        if (sCache == null) {
            return false;
        }
        if (sCache.hasExpired()) {
            sCache = null;
            return false;
        }
        return true;
    }

    public static void invalidateCache() {
        sCache = null;
    }

}
