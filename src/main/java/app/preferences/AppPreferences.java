/*
 * Static accessors for the app's locally stored settings, kept in one Android SharedPreferences
 * instance. Each typed getter and setter pairs a string key with a default and goes through the
 * wrapping helpers at the end of the class, which open an editor and commit synchronously.
 * Structured values such as cookie jars, device lists and app config are turned into strings or
 * ints by converter classes in SharedPreferencesUtility, and many accessors hand the whole job to
 * that utility. Resets run through clearAllPreferences, which removes a fixed list of keys in one
 * commit, and through clearAllData, which follows it with the nested classes' own clears. Every
 * key in this class and its nested classes shares one store, so each key name must stay unique and
 * must always hold the same value type.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvelin.config.AppConfig;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.models.BleCommunicationError;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.CompatiblePenList;
import com.garvelin.data.models.DeviceMetadata;
import com.garvelin.data.models.GenericEnrollmentData;
import com.garvelin.data.models.InactiveDevice;
import com.garvelin.data.models.MedicationProfile;
import com.garvelin.data.models.PumpCgmCalculationMethod;
import com.garvelin.data.models.RecalledDevice;
import com.garvelin.data.models.device.CloudConnection;
import com.garvelin.data.models.device.DeviceList;
import com.garvelin.data.models.PartnerConsent;
import com.garvelin.data.models.ProviderGroupSite;
import com.garvelin.localpersistence.SharedPreferencesUtility;
import com.garvelin.localpersistence.UnpairBleHandler;
import com.garvelin.networking.retrofit2.CookieJar;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.Environment;
import com.garvelin.util.Logging;
import com.fensalor.device.FensalorConnectionType;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Abstract and holding only static members, so it serves as a namespace and is never instantiated.
 * The key constants are compile-time strings, so methods may use constants declared further down
 * the class, as clearAllPreferences does with most of its keys.
 */
public abstract class AppPreferences {
    // APP_BASE_URL
    private static final String API_BASE_URL = "apiBaseUrl";
    private static final String GENERIC_ENROLLMENT_URL = "genericEnrollmentUrl";
    /**
     * Reads with a literal key equal to the API_BASE_URL constant that clearAllPreferences
     * removes; renaming one without the other would make the stored URL outlive a full clear.
     * Returns the empty string, not null, when nothing is stored.
     */
    public static String getApiBaseUrl(final Context context) {
        return getStringPreference(context, "apiBaseUrl", "");
    }

    public static void setApiBaseUrl(final Context context, final String apiBaseUrl) {
        setStringPreference(context, "apiBaseUrl", apiBaseUrl);
    }

    private static final String LOGGED_IN = "logged_in";
    /**
     * False when the key is absent, so a fresh install or a store after clearAllPreferences reads
     * as logged out.
     */
    public static boolean isLoggedIn(final Context context) {
        return getBooleanPreference(context, LOGGED_IN, false);
    }
    public static void setLoggedIn(final Context context, final boolean loggedIn) {
        setBooleanPreference(context, LOGGED_IN, loggedIn);
    }

    //ENROLLMENT
    private static final String ENROLLMENT_TYPE = "enrollment_type";
    /**
     * The enum is stored as the string that EnrollmentTypeString.put produces; when the key is
     * absent, null is handed to the converter's get, and what that yields is decided by the
     * converter.
     */
    public static GKUser.EnrollmentType getEnrollmentType(final Context context) {
        return new SharedPreferencesUtility.EnrollmentTypeString().get(getStringPreference(context, ENROLLMENT_TYPE, null));
    }
    /**
     * Uses the same converter as the getter, so a value written here reads back through the
     * matching get.
     */
    public static void setEnrollmentType(final Context context, final GKUser.EnrollmentType enrollmentType) {
        setStringPreference(context, ENROLLMENT_TYPE, new SharedPreferencesUtility.EnrollmentTypeString().put(enrollmentType));
    }

    // APP_VERSION
    private static final String APP_VERSION = "app_version";
    /**
     * Null when no version has been stored; clearAllPreferences removes this key through the
     * literal "app_version", which must stay equal to APP_VERSION.
     */
    public static String getAppVersion(final Context context) {
        return getStringPreference(context, APP_VERSION, null);
    }
    public static void setAppVersion(final Context context, final String version) {
        setStringPreference(context, APP_VERSION, version);
    }

    // GUARDIAN
    public static String getGuardianEmail(final Context context) {
        // The literal key equals the public GUARDIAN_EMAIL constant, which is the name
        // clearAllPreferences removes; the empty string is returned when unset.
        return getStringPreference(context, "guardianEmail", "");
    }
    public static void setGuardianEmail(final Context context, final String guardianEmail) {
        setStringPreference(context, "guardianEmail", guardianEmail);
    }

    // AUDIO
    private static final String WRITING_AUDIO_SAMPLES_TO_DISK = "writing_audio_samples_to_disk";
    public static boolean isWritingAudioSamplesToDisk(final Context context) {
        return getBooleanPreference(context, WRITING_AUDIO_SAMPLES_TO_DISK, false);
    }
    public static void setWritingAudioSamplesToDisk(final Context context, final boolean writingAudioSamplesToDisk) {
        setBooleanPreference(context, WRITING_AUDIO_SAMPLES_TO_DISK, writingAudioSamplesToDisk);
    }

    // AUTH
    private static final String COOKIE_KEY = "cookie_key";
    /**
     * Null when absent; the key is removed by clearAllPreferences through COOKIE_KEY.
     */
    public static String getCookieKey(final Context context) {
        return getStringPreference(context, COOKIE_KEY, null);
    }

    private static final String COOKIES_KEY = "cookies_key";
    /**
     * Reads the serialised jar, null when the key is absent, and rebuilds it with
     * CookieJarToString.get. The stored text is whatever CookieJarToString.put wrote in
     * setCookieJar, so both sides must keep using the same converter.
     */
    public static CookieJar getCookieJar(final Context context) {
        final String serialisedCookie = getStringPreference(context, COOKIES_KEY, null);
        return new CookieJar.CookieJarToString().get(serialisedCookie);
    }

    /**
     * Serialises before writing; if the converter returns null, putString with null removes the
     * key, so the getter then sees its null default.
     */
    public static void setCookieJar(final Context context, final CookieJar cookieJar) {
        setStringPreference(context, COOKIES_KEY, new CookieJar.CookieJarToString().put(cookieJar));
    }

    /**
     * Both cookie helpers are handed to SharedPreferencesUtility, which decides which keys they
     * read or clear; nothing here touches COOKIE_KEY or COOKIES_KEY directly.
     */
    public static String getCookiesString(final Context context) {
        return SharedPreferencesUtility.getCookiesString(context);
    }
    public static void clearCookie(final Context context) {
        SharedPreferencesUtility.clearCookie(context);
    }

    private static final String PROVIDER_COOKIE_KEY = "provider_cookie_key";

    /**
     * Null when absent. This key is not in the clearAllPreferences list, so it survives a full
     * preference clear.
     */
    public static String getProviderCookieKey(final Context context) {
        return getStringPreference(context, PROVIDER_COOKIE_KEY, null);
    }

    public static void setProviderCookieKey(final Context context, final String cookie) {
        setStringPreference(context, PROVIDER_COOKIE_KEY, cookie);
    }

    // TOS
    private static final String TERMS_OF_SERVICE_ACCEPTED = "terms_of_service_accepted";
    public static void setTermsOfServiceAccepted(final Context context, final boolean termsOfServiceAccepted) {
        setBooleanPreference(context, TERMS_OF_SERVICE_ACCEPTED, termsOfServiceAccepted);
    }


    /**
     * The literal key equals the public SHOW_ONBOARDING_FOR_MINOR constant that
     * clearAllPreferences removes; false when unset.
     */
    public static boolean isShowOnboardingForMinor(final Context context) {
        return getBooleanPreference(context, "showOnboardingForMinor", false);
    }

    public static void setShowOnboardingForMinor(final Context context, final boolean showOnboardingForMinor) {
        setBooleanPreference(context, "showOnboardingForMinor", showOnboardingForMinor);
    }

    /**
     * Defaults to true, so an unset key reads as enabled; because clearAllPreferences removes
     * "push_enabled", push counts as enabled again after a full clear.
     */
    public static boolean isPushEnabled(final Context context) {
        return getBooleanPreference(context, "push_enabled", true);
    }

    public static void setPushEnabled(final Context context, final boolean isEnabled) {
        setBooleanPreference(context, "push_enabled", isEnabled);
    }

    // Tutorial
    public static void setTutorialPreference(final Context context, final String key, final boolean enabled) {
        // Stores one tutorial flag under a name the caller chooses; the name is passed to the
        // utility without any prefix or check here.
        SharedPreferencesUtility.putTutorialPreference(context, key, enabled);
    }

    /**
     * Returned as a TreeMap, so iteration visits the tutorial names in ascending string order.
     */
    public static TreeMap<String, Boolean> getTutorialPreferencesMap(final Context context) {
        return SharedPreferencesUtility.getTutorialPreferencesMap(context);
    }

    private static final String DONT_SHOW_THIS_MESSAGE_AGAIN_VIDEO_TUTORIAL = "dont_show_this_message_again_video_tutorial";
    /**
     * Paired with the getter below, which reads false when unset, so the message shows until this
     * is set to true.
     */
    public static void setDontShowThisMessageAgainVideoTutorial(final Context context, final boolean dontShowThisMessageAgainVideoTutorial) {
        setBooleanPreference(context, DONT_SHOW_THIS_MESSAGE_AGAIN_VIDEO_TUTORIAL, dontShowThisMessageAgainVideoTutorial);
    }
    public static boolean isDontShowThisMessageAgainVideoTutorial(final Context context) {
        return getBooleanPreference(context, DONT_SHOW_THIS_MESSAGE_AGAIN_VIDEO_TUTORIAL, false);
    }

    private static final String DISMISSED_HOW_TO_USE_GRAPH = "dismissed_how_to_use_graph";
    /**
     * False until set; the key is listed in clearAllPreferences, so a full clear brings the hint
     * back.
     */
    public static boolean isDismissedHowToUseGraph(final Context context) {
        return getBooleanPreference(context, DISMISSED_HOW_TO_USE_GRAPH, false);
    }

    public static void setDismissedHowToUseGraph(final Context context, final boolean dismissedHowToUseGraph) {
        setBooleanPreference(context, DISMISSED_HOW_TO_USE_GRAPH, dismissedHowToUseGraph);
    }

    private static final String HAS_MIGRATED_TO_SQL_CIPHER_4 = "hasMigratedToSqlCipher4";
    /**
     * False when never written, so an install that has not run the database migration reads as not
     * migrated. This key is not in the clearAllPreferences list, so the flag outlives a full
     * preference clear.
     */
    public static boolean hasMigratedToSqlCipher4(final Context context) {
        return getBooleanPreference(context, HAS_MIGRATED_TO_SQL_CIPHER_4, false);
    }

    public static void setHasMigratedToSqlCipher4(final Context context, final boolean hasMigratedToSqlCipher4) {
        setBooleanPreference(context, HAS_MIGRATED_TO_SQL_CIPHER_4, hasMigratedToSqlCipher4);
    }

    private static final String DID_MIGRATE_PREFS = "did_migrate_prefs";
    /**
     * The literal "did_migrate_prefs" equals DID_MIGRATE_PREFS, which is the name
     * clearAllPreferences removes; both must change together.
     */
    public static boolean didMigratePrefs(final Context context) {
        return getBooleanPreference(context, "did_migrate_prefs", false);
    }

    /**
     * Only ever writes true; the flag returns to false only when the key is removed, as
     * clearAllPreferences does.
     */
    public static void setDidMigratePrefs(final Context context) {
        setBooleanPreference(context, "did_migrate_prefs", true);
    }

    /**
     * The migration runs inside the utility; this method does not set the did-migrate flag, so
     * setDidMigratePrefs is a separate call.
     */
    public static void migratePrefs(final Context context) {
        SharedPreferencesUtility.migratePrefs(context);
    }

    /**
     * Any SQLException from the utility propagates unchanged to the caller; the unpair handler is
     * passed through as given.
     */
    public static void clearAllLogbook(final Context context, final UnpairBleHandler unpairBleHandler)  throws SQLException {
        SharedPreferencesUtility.clearAllLogbook(context, unpairBleHandler);
    }
    /**
     * Both end-date keys are removed in one editor and one commit, so neither side sees one
     * cleared without the other. The literals equal GRAPHS_END_DATE_STRING_ANDROID and
     * GRAPHS_END_DATE_STRING_REACT, and after removal their readers get their own defaults.
     */
    public static void clearGraphsEndDate(final Context context) {
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.remove("graphsEndDateString");
        editor.remove("react_graphs_end_date_string");
        editor.commit();
    }
    /**
     * Removes a fixed list of keys in one editor, so nothing changes until the single commit at
     * the end and all removals land together. Keys written by this class but missing from the
     * list, such as bluetooth_address, MATERIAL_TOOL_TIPS, PROVIDER_COOKIE_KEY and
     * USB_TYPE_SELECTED, keep their values, so a new key must be added here if a full clear should
     * reset it. Removing a key that is not stored is harmless.
     */
    public static void clearAllPreferences(final Context context) {
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        // Several keys are named by literal strings rather than constants; each literal must stay
        // equal to the key its accessor writes, for example "lastScanPosition" and
        // LAST_SCAN_POSITION, or that value survives the clear.
        editor.remove("lastScanPosition");
        editor.remove("firstMobileLogin");
        editor.remove("userAcceptedRootRisk");
        editor.remove("connectedIGlucoseDevices");
        editor.remove(DISMISSED_VALUE_PROPS);
        editor.remove(DISMISSED_HOW_TO_USE_GRAPH);
        editor.remove(GENERIC_ENROLLMENT_DATA);
        editor.remove("verifyUserList");
        editor.remove(ENROLLED_SITES);
        editor.remove(ENROLLMENT_MEDICATIONS);
        editor.remove(BLE_METERS);
        editor.remove(BLE_METER_SHOULD_GET_UNITS);
        editor.remove(COMM_ERROR);
        editor.remove(METER_AVAILABLE);
        // After this removal isPushEnabled falls back to its true default.
        editor.remove("push_enabled");
        editor.remove("viewed_dayview_tutorial");
        editor.remove(DONT_SHOW_THIS_MESSAGE_AGAIN_VIDEO_TUTORIAL);
        editor.remove(QUICK_ADD_INSULIN);
        editor.remove(QUICK_ADD_MEDICATION);
        editor.remove(PUMP_CGM_CALCULATION_METHOD);
        editor.remove(SELECTED_ENVIRONMENT);
        editor.remove("app_version");
        editor.remove("audio_port_config");
        editor.remove(ENROLLMENT_TYPE);
        editor.remove(COOKIE_KEY);
        editor.remove(COOKIES_KEY);
        editor.remove("oauth_token_secret");
        editor.remove("oauth_token");
        editor.remove("hypo_show_tooltip");
        editor.remove("foodsearch_show_tooltip");
        editor.remove("quickadd_show_tooltip");
        editor.remove(MEALTIMES_SHOW_TOOLTIP);
        editor.remove(LAST_SYNC_DATE);
        editor.remove(SERVER_OFFSET);
        editor.remove(LOGGED_IN);
        editor.remove(WRITING_AUDIO_SAMPLES_TO_DISK);
        editor.remove(MEDICATION_PROFILE);
        editor.remove(DEVICE_LIST);
        editor.remove(COMPATIBLE_PEN_LIST);
        editor.remove(USB_C_NEEDED);
        editor.remove(DID_MIGRATE_PREFS);
        editor.remove(IS_DEPRECATED);
        editor.remove(MEDICATION_REFERENCES_UPGRADED);
        editor.remove(CVS_BANNER_CLOSED);
        editor.remove(TERMS_OF_SERVICE_ACCEPTED);
        editor.remove(HISTORY_DIALOG);
        editor.remove(LAST_LOGGED_IN_ACCOUNT);
        editor.remove(FRAGMENT_TYPE_STRING);
        editor.remove(TEST_METER_IN_RELEASE);
        editor.remove(EXERCISE_BAR_GRAPH_OPEN);
        editor.remove(STEPS_BAR_GRAPH_OPEN);
        editor.remove(INSULIN_BAR_GRAPH_OPEN);
        editor.remove(CARB_BAR_GRAPH_OPEN);
        editor.remove(WEIGHT_GRAPH_OPEN);
        // The AppPreferences. prefix from here down is only qualification; these are the same
        // class constants as the unqualified names above.
        editor.remove(AppPreferences.ALARM_PERMISSION_DIALOG_SHOWN);
        editor.remove(AppPreferences.BLOOD_PRESSURE_GRAPH_OPEN);
        editor.remove(AppPreferences.GET_STARTED_SCREEN_SHOWN);
        editor.remove(AppPreferences.ENROLLMENT_STARTED_TIMESTAMP);
        editor.remove(AppPreferences.CPP_STARTED_TIMESTAMP);
        editor.remove(AppPreferences.LEARN_MODULE_ACCESSED_TIMESTAMP);
        editor.remove(AppPreferences.ENROLLMENT_COMPLETED_TIMESTAMP);
        editor.remove(AppPreferences.ENROLLMENT_STARTED);
        editor.remove(AppPreferences.API_BASE_URL);
        editor.remove(AppPreferences.GENERIC_ENROLLMENT_URL);
        editor.remove(AppPreferences.ANALYZER_URL);
        editor.remove(AppPreferences.OMNIPOD_MIDDLEWARE_URL);
        editor.remove(AppPreferences.WEB_APP_URL);
        editor.remove(AppPreferences.SHOULD_CHECK_HYPO_ON_START);
        editor.remove(AppPreferences.DAY_COUNT_ANDROID);
        editor.remove(AppPreferences.DAY_COUNT_REACT);
        editor.remove(AppPreferences.STATS_INDEX_ANDROID);
        editor.remove(AppPreferences.STATS_INDEX_REACT);
        editor.remove(AppPreferences.GRAPHS_END_DATE_STRING_ANDROID);
        editor.remove(AppPreferences.GRAPHS_END_DATE_STRING_REACT);
        editor.remove(AppPreferences.MESSAGE_NOTIFICATIONS);
        editor.remove(AppPreferences.BANNER_CLOSED);
        editor.remove(AppPreferences.NUMBER_OF_NEW_MESSAGES_ON_CLOSE);
        editor.remove(AppPreferences.CHANGED_VALUE_OF_MSC_SWITCH);
        editor.remove(AppPreferences.EVERSENSE_LAST_SYNC_TIMESTAMP);
        editor.remove(AppPreferences.EVERSENSE_CONNECTED);
        editor.remove(AppPreferences.OMNIPOD_DASH_CLOUD_SYNC_TIMESTAMP);
        editor.remove(AppPreferences.OMNIPOD_DASH_CLOUD_STATUS);
        editor.remove(AppPreferences.TRACKING_COMPONENT_CLOSED_IDS);
        editor.remove(AppPreferences.HAS_HARDWARE_ALREADY);
        editor.remove(AppPreferences.LOGGED_ARRIVED_HW);
        editor.remove(AppPreferences.SYNC_VALUE_PROP_ALREADY_SHOWN);
        editor.remove(AppPreferences.ADD_EVENT_VALUE_PROP_ALREADY_SHOWN);
        editor.remove(AppPreferences.LAST_RESYNC_TOOLTIP_TIME);
        editor.remove(AppPreferences.BACKGROUND_BLE_SYNCING);
        editor.remove(AppPreferences.LOCATION_DISCLOSURE_SHOWN);
        editor.remove(AppPreferences.DISMISSED_CLINIC_CARDS);
        editor.remove(AppPreferences.DEXCOM_TRANSMITTER_DAYS_UNTIL_EXPIRATION);
        editor.remove(AppPreferences.DEXCOM_TRANSMITTER_LAST_NOTIFICATION_SENT);
        editor.remove(AppPreferences.DEXCOM_TRANSMITTER_LAST_INVALID_EGV_TIME);
        editor.remove(AppPreferences.PREFERRED_UNIT_OF_MEASURE);
        editor.remove(AppPreferences.DEFAULT_WEIGHT_UNIT);
        editor.remove(AppPreferences.MAJORITY_AGE);
        editor.remove(AppPreferences.IS_MINOR);
        editor.remove(AppPreferences.GUARDIAN_CONSENTED);
        editor.remove(AppPreferences.GUARDIAN_EMAIL);
        editor.remove(AppPreferences.SHOW_ONBOARDING_FOR_MINOR);
        editor.remove(AppPreferences.DISMISSED_STAT_CARDS);
        editor.remove(AppPreferences.DISMISSED_DIAGNOSTICS_CONSENT_PROMPT);
        editor.remove(AppPreferences.C4C_MIGRATION_WELCOME_FLOW_STARTED);
        editor.remove(AppPreferences.APP_CONFIG);
        editor.remove(AppPreferences.GOAL_MIGRATION_EXECUTED);
        editor.remove(AppPreferences.GOALS_COMPLETED_WITH_UPLOADER);
        editor.remove(AppPreferences.IGNORE_BACKEND_CLOUD_CONFIG);
        editor.remove(AppPreferences.USER_VISITED_PODDER_CENTRAL);
        editor.remove(AppPreferences.DONT_SHOW_AGAIN_HEDIA_WARNING);
        // The one commit for every removal above; it writes synchronously before returning.
        editor.commit();
    }
    private static final String LAST_SYNC_DATE = "last_sync_date";
    /**
     * Returns a fixed negative default when no sync has been recorded; recordSyncSuccess stores
     * System.currentTimeMillis(), which is positive, so any recorded sync compares later than the
     * default.
     */
    public static long getLastSyncDate(final Context context) {
        return getLongPreference(context, LAST_SYNC_DATE, -62135769600L);
    }
    /** Stamps the last sync date that getLastSyncDate reads, in milliseconds. */
    public static void recordSyncSuccess(final Context context) {
        setLongPreference(context, LAST_SYNC_DATE, System.currentTimeMillis());
    }
    /** After a completed device sync: the glucose source follows the new data and the graphs show the newest day. */
    public static void updateAfterSync(final Context context) {
        regulateGlucoseDataSource(context);
        clearGraphsEndDate(context);
    }
    private static final String SERVER_OFFSET = "server_offset";
    public static long getServerOffset(final Context context) {
        // 0 when no offset has been stored; the setter's parameter names the value as
        // milliseconds.
        return getLongPreference(context, SERVER_OFFSET, 0L);
    }
    public static void setServerOffset(final Context context, final long millisecondsOffset) {
        setLongPreference(context, SERVER_OFFSET, millisecondsOffset);
    }

    public static Set<String> getBleMeters(final Context context) {
        // Returns the stored set, or the new empty HashSet passed as default when the key is
        // absent; BLE_METERS is declared further down.
        return getStringSetPreference(context, BLE_METERS, new HashSet<>());
    }
    public static void setBleMeters(final Context context, final Set<String> bleMeters) {
        // Replaces the whole set in one write; a null set removes the key, as putStringSet does
        // with null.
        setStringSetPreference(context, BLE_METERS, bleMeters);
    }


    // DEVICE
    public static String getDeviceGuid(final Context context) {
        return SharedPreferencesUtility.getDeviceGuid(context);
    }

    public static String getBluetoothAddress(final Context context) {
        // Null when absent; this key is not removed by clearAllPreferences.
        return getStringPreference(context, "bluetooth_address", null);
    }
    public static void setBluetoothAddress(final Context context, final String bluetoothAddress) {
        setStringPreference(context, "bluetooth_address", bluetoothAddress);
    }

    private static final String HAS_HARDWARE_ALREADY = "has_hardware_already";
    public static boolean hasHardware(final Context context) {
        // Defaults to true, so an unset key counts as already having hardware;
        // setHasHardware(false) is needed to read false.
        return getBooleanPreference(context, HAS_HARDWARE_ALREADY, true);
    }
    public static void setHasHardware(final Context context, final boolean hasHardware) {
        setBooleanPreference(context, HAS_HARDWARE_ALREADY, hasHardware);
    }

    public static GKPreferences getGKPreferences(final Context context) {
        return SharedPreferencesUtility.getGKPreferences(context);
    }
    public static void setGKPreferences(final Context context, final GKPreferences gkPreferences) {
        SharedPreferencesUtility.putGKPreferences(context, gkPreferences);
    }
    public static void setGKPreferencesAndServerSync(final Context context, final GKPreferences gkPreferences) {
        // Differs from setGKPreferences only in which utility method it calls; any server sync
        // happens inside that method.
        SharedPreferencesUtility.putGKPreferencesAndServerSync(context, gkPreferences);
    }

    private static final String BLE_METERS = "ble_meters";
    private static final String BLE_METER_SHOULD_GET_UNITS = "ble_meter_should_get_units";
    public static boolean isBleMeterShouldGetUnits(final Context context) {
        // Defaults to false; the key is one of those clearAllPreferences removes.
        return getBooleanPreference(context, BLE_METER_SHOULD_GET_UNITS, false);
    }
    public static void setBleMeterShouldGetUnits(final Context context, final boolean shouldGetUnits) {
        setBooleanPreference(context, BLE_METER_SHOULD_GET_UNITS, shouldGetUnits);
    }

    private static final String COMM_ERROR = "comm_error";
    /**
     * The error, meter-available, test-meter and USB-C flags below all default to false and are
     * all removed by clearAllPreferences.
     */
    public static boolean isCommError(final Context context) {
        return getBooleanPreference(context, COMM_ERROR, false);
    }
    public static void setCommError(final Context context, final boolean commError) {
        setBooleanPreference(context, COMM_ERROR, commError);
    }

    private static final String TEST_METER_IN_RELEASE = "testMeterInRelease";
    public static boolean isTestMeterInRelease(final Context context) {
        return getBooleanPreference(context, TEST_METER_IN_RELEASE, false);
    }
    public static void setTestMeterInRelease(final Context context, final boolean testMeterInRelease) {
        setBooleanPreference(context, TEST_METER_IN_RELEASE, testMeterInRelease);
    }

    private static final String METER_AVAILABLE = "meter_available";
    public static boolean isMeterAvailable(final Context context) {
        return getBooleanPreference(context, METER_AVAILABLE, false);
    }
    public static void setMeterAvailable(final Context context, final boolean meterAvailable) {
        setBooleanPreference(context, METER_AVAILABLE, meterAvailable);
    }

    private static final String USB_C_NEEDED = "usbCNeeded";
    public static boolean isUsbCNeeded(final Context context) {
        return getBooleanPreference(context, USB_C_NEEDED, false);
    }
    public static void setUsbCNeeded(final Context context, final boolean usbCNeeded) {
        setBooleanPreference(context, USB_C_NEEDED, usbCNeeded);
    }

    private static final String USB_TYPE_SELECTED = "usbTypeSelected";
    /**
     * Written here only; the key is not in the clearAllPreferences list, so it survives a full
     * clear.
     */
    public static void setUsbTypeSelected(final Context context, final boolean usbTypeSelected) {
        setBooleanPreference(context, USB_TYPE_SELECTED, usbTypeSelected);
    }

    public static boolean doShowTutorialForDevice(final Context context, final SyncDeviceType syncDeviceType) {
        // The answer is computed per SyncDeviceType inside the utility.
        return SharedPreferencesUtility.doShowTutorialForDevice(context, syncDeviceType);
    }

    private static final String DEXCOM_TRANSMITTER_DAYS_UNTIL_EXPIRATION = "dexcomTransmitterDaysUntilExpiration";
    private static final String DEXCOM_TRANSMITTER_LAST_NOTIFICATION_SENT = "dexcomTransmitterLastNotificationSent";
    private static final String DEXCOM_TRANSMITTER_LAST_INVALID_EGV_TIME = "dexcomTransmitterLastInvalidEgvTime";

    public static int getDexcomTransmitterDaysUntilExpiration(final Context context) {
        // Returns -1 when nothing has been stored, which no count of remaining days at zero or
        // above can be confused with.
        return getIntPreference(context, DEXCOM_TRANSMITTER_DAYS_UNTIL_EXPIRATION, -1);
    }

    public static void   setDexcomTransmitterDaysUntilExpiration(final Context context, final int days) {
        setIntPreference(context, DEXCOM_TRANSMITTER_DAYS_UNTIL_EXPIRATION, days);
    }

    public static int getDexcomTransmitterLastNotificationSent(final Context context) {
        // The stored level uses the same -1 default as the days-until-expiration key, so an unset
        // value reads as no notification level yet.
        return getIntPreference(context, DEXCOM_TRANSMITTER_LAST_NOTIFICATION_SENT, -1);
    }
    public static void setDexcomTransmitterLastNotificationSent(final Context context, final int expirationLevel) {
        setIntPreference(context, DEXCOM_TRANSMITTER_LAST_NOTIFICATION_SENT, expirationLevel);
    }
    public static long getDexcomTransmitterLastInvalidEgvTime(final Context context) {
        // 0 when no time has been stored; the value is a long set by the caller.
        return getLongPreference(context, DEXCOM_TRANSMITTER_LAST_INVALID_EGV_TIME, 0);
    }

    public static void setDexcomTransmitterLastInvalidEgvTime(final Context context, final long invalidEgvTime) {
        setLongPreference(context, DEXCOM_TRANSMITTER_LAST_INVALID_EGV_TIME, invalidEgvTime);
    }

    public static FensalorConnectionType getMultiDeviceTransferType(final Context context, final String deviceGuid) {
        // The transfer type is kept per device guid inside the utility, so each paired device has
        // its own setting.
        return SharedPreferencesUtility.getMultiDeviceTransferTypePreference(context, deviceGuid);
    }

    public static void setMultiDeviceTransferType(final Context context, final FensalorConnectionType transferType, final String deviceGuid) {
        SharedPreferencesUtility.putMultiDeviceTransferTypePreference(context, transferType, deviceGuid);
    }

    public static boolean hasMigratedGetParams(final Context context, final String deviceGuid) {
        // The migration flag and the parameter JSON below are both keyed by device guid in the
        // utility; the flag and the JSON are set by separate calls.
        return SharedPreferencesUtility.hasMigratedGetParams(context, deviceGuid);
    }

    public static void setMigratedGetParams(final Context context, final String deviceGuid, final boolean hasMigrated) {
        SharedPreferencesUtility.putMigratedGetParams(context, deviceGuid, hasMigrated);
    }

    public static String getGetParamsJson(final Context context, final String deviceGuid) {
        return SharedPreferencesUtility.getGetParamsJson(context, deviceGuid);
    }

    public static void setGetParamsJson(final Context context, final String deviceGuid, final String getParamsJson) {
        SharedPreferencesUtility.putGetParamsJson(context, deviceGuid, getParamsJson);
    }

    public static DeviceMetadata getDeviceMetadata(final Context context, final SyncDeviceType syncDeviceType, final String deviceGuid) {
        // Metadata is filed under both the sync device type and the device guid;
        // clearDeviceMetadata takes the same pair, with the id passed where the guid goes here.
        return SharedPreferencesUtility.getDeviceMetadata(context, syncDeviceType, deviceGuid);
    }

    public static void setDeviceMetadata(final Context context, final SyncDeviceType syncDeviceType, final String deviceGuid, final DeviceMetadata metadata) {
        SharedPreferencesUtility.putDeviceMetadata(context, syncDeviceType, deviceGuid, metadata);
    }

    public static void clearDeviceMetadata(final Context context, final SyncDeviceType syncDeviceType, final String deviceId) {
        SharedPreferencesUtility.clearDeviceMetadata(context, syncDeviceType, deviceId);
    }

    public static BleCommunicationError getBleCommunicationError(final Context context, final SyncDeviceType syncDeviceType, final String deviceGuid) {
        // Lookups and clears name the type and guid, while the setter passes only the error object
        // to the utility.
        return SharedPreferencesUtility.getBleCommunicationError(context, syncDeviceType, deviceGuid);
    }

    public static void setBleCommunicationError(final Context context, final BleCommunicationError bleCommunicationError) {
        SharedPreferencesUtility.putBleCommunicationError(context, bleCommunicationError);
    }

    public static void clearBleCommunicationError(final Context context, final SyncDeviceType syncDeviceType, final String deviceGuid) {
        SharedPreferencesUtility.clearBleCommunicationError(context, syncDeviceType, deviceGuid);
    }

    public static void clearRecalledDevice(final Context context, final SyncDeviceType syncDeviceType, final String deviceGuid) {
        SharedPreferencesUtility.clearRecalledDevice(context, syncDeviceType, deviceGuid);
    }

    public static boolean isCvsProviderSitePresent(final Context context) {
        return SharedPreferencesUtility.isCvsProviderSitePresent(context);
    }

    public static List<ProviderGroupSite> getProviderGroupSites(final Context context) {
        // Sites, cloud connections and partner consents are read and written as whole lists by the
        // utility, not through the string wrappers in this class.
        return SharedPreferencesUtility.getProviderGroupSites(context);
    }

    public static void setProviderGroupSites(final Context context, final List<ProviderGroupSite> sites) {
        SharedPreferencesUtility.putProviderGroupSites(context, sites);
    }

    public static List<CloudConnection> getCloudConnections(final Context context) {
        return SharedPreferencesUtility.getCloudConnections(context);
    }

    public static void setCloudConnections(final Context context, final List<CloudConnection> cloudConnections) {
        SharedPreferencesUtility.putCloudConnections(context, cloudConnections);
    }

    public static List<PartnerConsent> getPartnerConsents(final Context context) {
        return SharedPreferencesUtility.getPartnerConsents(context);
    }

    public static void setPartnerConsents(final Context context, final List<PartnerConsent> partnerConsents) {
        SharedPreferencesUtility.putPartnerConsents(context, partnerConsents);
    }

    public static String getGlucoseDataSource(final Context context) {
        // The data source is stored by the utility as a string; regulateGlucoseDataSource, also in
        // the utility, is the other call that changes it here.
        return SharedPreferencesUtility.getGlucoseDataSource(context);
    }

    public static void setGlucoseDataSource(final Context context, final String glucoseDataSource) {
        SharedPreferencesUtility.setGlucoseDataSource(context, glucoseDataSource);
    }

    public static boolean doShowUsbCableTutorial(final Context context, final SyncDeviceType syncDevice) {
        // The tutorial flag is kept per sync device type in the utility.
        return SharedPreferencesUtility.doShowUsbCableTutorialForSyncDevice(context, syncDevice);
    }

    public static void setShowUsbCableTutorial(final Context context, final SyncDeviceType syncDevice, final boolean show) {
        SharedPreferencesUtility.putShowUsbCableTutorialPreference(context, syncDevice, show);
    }

    private static final String DEVICE_LIST = "deviceList";
    /**
     * Reads the serialised list, null when the key is absent, and rebuilds it with
     * DeviceListString.get.
     */
    public static DeviceList getDeviceList(final Context context) {
        final String serialisedDeviceList = getStringPreference(context, DEVICE_LIST, null);
        return new SharedPreferencesUtility.DeviceListString().get(serialisedDeviceList);
    }

    public static void setDeviceList(final Context context, final DeviceList deviceList) {
        // Serialises with DeviceListString.putValue before writing; a null result removes the key
        // through putString's null handling.
        final String serialisedDeviceList = new SharedPreferencesUtility.DeviceListString().putValue(deviceList);
        setStringPreference(context, DEVICE_LIST, serialisedDeviceList);
    }

    private static final String COMPATIBLE_PEN_LIST = "compatiblePenList";
    /**
     * Same pattern as the device list: null when absent, rebuilt by CompatiblePenListString;
     * clearAllPreferences removes the key.
     */
    public static CompatiblePenList getCompatiblePenList(final Context context) {
        final String serialisedCompatiblePenList = getStringPreference(context, COMPATIBLE_PEN_LIST, null);
        return new SharedPreferencesUtility.CompatiblePenListString().get(serialisedCompatiblePenList);
    }

    public static void setCompatiblePenList(final Context context, final CompatiblePenList compatiblePenList) {
        setStringPreference(context, COMPATIBLE_PEN_LIST, new SharedPreferencesUtility.CompatiblePenListString().putValue(compatiblePenList));
    }

    public static void removePartValue(final Context context, final String key, final String partValueInString) {
        // Removes one part of the value stored under any key; how the part is found inside the
        // stored value is decided by the utility.
        SharedPreferencesUtility.removePartValueFromPreferencesField(context, key, partValueInString);
    }

    /**
     * Read-modify-write in two steps: reads the current set, or a new empty HashSet when the key
     * is absent, adds the value and writes the set back. Adding a value already present leaves the
     * set unchanged: with {"a"} stored, adding "a" still stores {"a"}, while adding "b" stores
     * {"a","b"}.
     */
    public static void addToStringSet(final Context context, final String key, final String value) {
        final Set prevStringSet = getStringSetPreference(context, key, new HashSet());
        prevStringSet.add(value);
        setStringSetPreference(context, key, prevStringSet);
    }

    /**
     * The same read-modify-write as addToStringSet. Removing a value that is absent still commits
     * the unchanged set: with {"a"} stored, removing "b" writes {"a"} again, and on an absent key
     * it writes an empty set.
     */
    public static void removeFromStringSet(final Context context, final String key, final String value) {
        final Set prevStringSet = getStringSetPreference(context, key, new HashSet());
        prevStringSet.remove(value);
        setStringSetPreference(context, key, prevStringSet);
    }

    public static void removePreference(final Context context, final String key) {
        // Removes any single key; its accessor then returns the default it passes to the read.
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.remove(key);
        editor.commit();
    }

    private static final String MATERIAL_TOOL_TIPS = "material_tool_tips";
    /**
     * Empty set when unset; the tooltip tags are added and removed through the string-set helpers,
     * and this key is not removed by clearAllPreferences.
     */
    public static Set<String> getMaterialToolTips(final Context context) {
        return getStringSetPreference(context, MATERIAL_TOOL_TIPS, new HashSet());
    }
    public static void addMaterialToolTip(final Context context, final String hintTag) {
        addToStringSet(context, MATERIAL_TOOL_TIPS, hintTag);
    }

    public static void removeMaterialToolTip(final Context context, final String hintTag) {
        removeFromStringSet(context, MATERIAL_TOOL_TIPS, hintTag);
    }

    private static final String DISMISSED_CLINIC_CARDS = "dismissedClinicCards";

    private static final String DISMISSED_VALUE_PROPS = "dismissed_value_props";
    /**
     * Values can only be added through this class; the whole set goes when clearAllPreferences
     * removes DISMISSED_VALUE_PROPS.
     */
    public static Set<String> getDismissedValueProps(final Context context) {
        return getStringSetPreference(context, DISMISSED_VALUE_PROPS, new HashSet());
    }
    public static void addDismissedValueProp(final Context context, final String hintTag) {
        addToStringSet(context, DISMISSED_VALUE_PROPS, hintTag);
    }

    private static final String DISMISSED_STAT_CARDS = "dismissedStatCards";
    /**
     * Stat cards can be added and removed one at a time; each call is a separate read and commit.
     */
    public static Set<String> getDismissedStatCards(final Context context) {
        return getStringSetPreference(context, DISMISSED_STAT_CARDS, new HashSet());
    }
    public static void addDismissedStatCard(final Context context, final String statCard) {
        addToStringSet(context, DISMISSED_STAT_CARDS, statCard);
    }
    public static void removeDismissedStatCard(final Context context, final String statCard) {
        removeFromStringSet(context, DISMISSED_STAT_CARDS, statCard);
    }

    private static final String DISMISSED_DIAGNOSTICS_CONSENT_PROMPT = "dismissedDiagnosticsConsentPrompt";
    /**
     * Only a setter is declared here; the key is among those clearAllPreferences removes.
     */
    public static void setDismissedDiagnosticsConsentPrompt(Context context, boolean isDismissed) {
        setBooleanPreference(context, DISMISSED_DIAGNOSTICS_CONSENT_PROMPT, isDismissed);
    }

    private static final String DISMISSED_CLIENT_ALERT_DIALOGS = "dissmised_client_alert_dialogs";
    /**
     * The stored key text is used exactly as it stands; altering its spelling would leave earlier
     * dismissals unread under the old key.
     */
    public static Set<String> getDismissedClientAlertDialogs(final Context context) {
        return getStringSetPreference(context, DISMISSED_CLIENT_ALERT_DIALOGS, new HashSet());
    }
    public static void addDismissedClientAlertDialog(final Context context, final String dialogTag) {
        addToStringSet(context, DISMISSED_CLIENT_ALERT_DIALOGS, dialogTag);
    }

    public static Logging.DiagnosticsMode getDiagnosticsModePreference(Context context) {
        // Diagnostics mode is stored and decoded by the utility, not through the wrappers here.
        return SharedPreferencesUtility.getDiagnosticsModePreference(context);
    }
    public static void setDiagnosticsModePreference(Context context, Logging.DiagnosticsMode diagnosticsMode) {
        SharedPreferencesUtility.putDiagnosticsModePreference(context, diagnosticsMode);
    }

    private static final String HYPO_SHOW_TOOLTIP = "hypo_show_tooltip";
    public static boolean isHypoShowTooltip(final Context context) {
        // Defaults to true, so the tooltip shows until it is set to false; clearAllPreferences
        // removes it through the literal "hypo_show_tooltip".
        return getBooleanPreference(context, HYPO_SHOW_TOOLTIP, true);
    }
    public static void setHypoShowTooltip(final Context context, final boolean show) {
        setBooleanPreference(context, HYPO_SHOW_TOOLTIP, show);
    }
    private static final String FOOD_SEARCH_SHOW_TOOLTIP = "foodsearch_show_tooltip";

    /**
     * The constant equals the literal "foodsearch_show_tooltip" that clearAllPreferences removes;
     * the quick-add and mealtimes tooltips follow the same pattern.
     */
    public static void setFoodSearchShowTooltip(final Context context, final boolean show) {
        setBooleanPreference(context, FOOD_SEARCH_SHOW_TOOLTIP, show);
    }

    private static final String QUICK_ADD_SHOW_TOOLTIP = "quickadd_show_tooltip";
    public static void setQuickAddShowTooltip(final Context context, final boolean show) {
        setBooleanPreference(context, QUICK_ADD_SHOW_TOOLTIP, show);
    }

    private static final String MEALTIMES_SHOW_TOOLTIP = "mealtimes_show_tooltip";
    public static void setMealtimesShowTooltip(final Context context, final boolean show) {
        setBooleanPreference(context, MEALTIMES_SHOW_TOOLTIP, show);
    }
    public static String getSyncException(final Context context) {
        // The setter takes an Exception and the getter returns a String, so the conversion to text
        // happens inside the utility.
        return SharedPreferencesUtility.getSyncException(context);
    }
    public static void setSyncException(final Context context, final Exception e) {
        SharedPreferencesUtility.putSyncException(context, e);
    }
    // AUDIO
    private static final String AUDIO_PORT_CONFIG = "audio_port_config";
    public static String getAudioPortConfig(final Context context) {
        // Empty string when unset; the key is removed by clearAllPreferences through the literal
        // "audio_port_config".
        return getStringPreference(context, AUDIO_PORT_CONFIG, "");
    }
    public static void setAudioPortConfig(final Context context, final String audioPortConfig) {
        setStringPreference(context, AUDIO_PORT_CONFIG, audioPortConfig);
    }

    /**
     * Clears in four separate commits: the main key list first, then each nested group in turn. A
     * failure partway leaves the earlier groups already cleared.
     */
    public static void clearAllData(final Context context) {
        clearAllPreferences(context);
        CarelinkPreferences.clearCarelinkPrefs(context);
        CarelinkHistoryPreferences.clearCarelinkHistoryPrefs(context);
        KioskPreferences.clearKioskPrefs(context);
    }

    public static void clearDataForLogout(final Context context) {
        // A separate reset from clearAllData; which keys it touches is decided in the utility.
        SharedPreferencesUtility.clearDataForLogout(context);
    }

    private static final String DATABASE_PLAIN_TEXT = "database_plain_text";
    public static String getDatabasePlainText(final Context context) {
        // Null when absent; the key is not in the clearAllPreferences list, so it survives a full
        // clear.
        return getStringPreference(context, DATABASE_PLAIN_TEXT, null);
    }
    public static void setDatabasePlainText(final Context context, final String databasePlainText) {
        setStringPreference(context, DATABASE_PLAIN_TEXT, databasePlainText);
    }


    public static int getPreferredUnitOfMeasure(final Context context) {
        // Returns -1 when unset; the key is a public constant so other code can use it with the
        // generic int helpers.
        return getIntPreference(context, PREFERRED_UNIT_OF_MEASURE, -1);
    }

    public static void setPreferredUnitOfMeasure(final Context context, final int unitMeasure) {
        setIntPreference(context, PREFERRED_UNIT_OF_MEASURE, unitMeasure);
    }

    public static String getDefaultWeightUnit(final Context context) {
        // Null when unset; stored as a free string with no check on its value.
        return getStringPreference(context, DEFAULT_WEIGHT_UNIT, null);
    }

    public static void setDefaultWeightUnit(final Context context, final String weightUnit) {
        setStringPreference(context, DEFAULT_WEIGHT_UNIT, weightUnit);
    }

    public static int getMajorityAge(final Context context) {
        // -1 when no age has been stored; like IS_MINOR and the guardian keys, it is removed by
        // clearAllPreferences.
        return getIntPreference(context, MAJORITY_AGE, -1);
    }

    public static void setMajorityAge(final Context context, final int majorityAge) {
        setIntPreference(context, MAJORITY_AGE, majorityAge);
    }

    public static boolean isMinor(final Context context) {
        return getBooleanPreference(context, IS_MINOR, false);
    }

    public static void setMinor(final Context context, final boolean isMinor) {
        setBooleanPreference(context, IS_MINOR, isMinor);
    }

    public static void unpairMsb(final Context context, final UnpairBleHandler unpairBleHandler) {
        // The unpair handler is passed through unchanged; the unpairing steps run in the utility.
        SharedPreferencesUtility.unpairMsb(context, unpairBleHandler);
    }

    public static BloodGlucoseUnits getUnitPreferences(final Context context) {
        // Units are read through the utility, which decides where the value comes from.
        return SharedPreferencesUtility.getUnitPreferences(context);
    }

    private static final String PUMP_CGM_CALCULATION_METHOD = "pump_cgm_calculation_method";
    public static PumpCgmCalculationMethod getPumpCgmCalculationMethod(final Context context) {
        // The default is ALL's position in the enum declaration, so an unset key passes that
        // position to the converter; reordering the enum constants changes which method an unset
        // key maps to.
        return new SharedPreferencesUtility.PumpCgmCalculationMethodInt().get(getIntPreference(context, PUMP_CGM_CALCULATION_METHOD, PumpCgmCalculationMethod.ALL.ordinal()));
    }

    /**
     * The exercise, steps, insulin and carb graphs default to open when unset, while the weight
     * and blood pressure graphs default to closed; clearAllPreferences removes all six keys, which
     * restores those defaults.
     */
    public static void setExerciseBarGraphOpen(final Context context, final boolean exerciseBarGraphOpen) {
        setBooleanPreference(context, EXERCISE_BAR_GRAPH_OPEN, exerciseBarGraphOpen);
    }
    public static boolean isExerciseBarGraphOpen(final Context context) {
        return getBooleanPreference(context, EXERCISE_BAR_GRAPH_OPEN, true);
    }
    public static void setStepsBarGraphOpen(final Context context, final boolean stepsBarGraphOpen) {
        setBooleanPreference(context, STEPS_BAR_GRAPH_OPEN, stepsBarGraphOpen);
    }
    public static boolean isStepsBarGraphOpen(final Context context) {
        return getBooleanPreference(context, STEPS_BAR_GRAPH_OPEN, true);
    }
    public static void setInsulinBarGraphOpen(final Context context, final boolean insulinBarGraphOpen) {
        setBooleanPreference(context, INSULIN_BAR_GRAPH_OPEN, insulinBarGraphOpen);
    }
    public static boolean isInsulinBarGraphOpen(final Context context) {
        return getBooleanPreference(context, INSULIN_BAR_GRAPH_OPEN, true);
    }
    public static void setCarbBarGraphOpen(final Context context, final boolean carbBarGraphOpen) {
        setBooleanPreference(context, CARB_BAR_GRAPH_OPEN, carbBarGraphOpen);
    }
    public static boolean isCarbBarGraphOpen(final Context context) {
        return getBooleanPreference(context, CARB_BAR_GRAPH_OPEN, true);
    }
    public static void setWeightGraphOpen(final Context context, final boolean weightGraphOpen) {
        setBooleanPreference(context, WEIGHT_GRAPH_OPEN, weightGraphOpen);
    }
    public static boolean isWeightGraphOpen(final Context context) {
        return getBooleanPreference(context, WEIGHT_GRAPH_OPEN, false);
    }

    private static final String ALARM_PERMISSION_DIALOG_SHOWN = "alarmPermissionDialogShown";
    /**
     * False when unset, so the dialog counts as not yet shown after a fresh install or a full
     * clear.
     */
    public static void setAlarmPermissionDialogShown(final Context context, final boolean shown) {
        setBooleanPreference(context, ALARM_PERMISSION_DIALOG_SHOWN, shown);
    }
    public static boolean isAlarmPermissionDialogShown(final Context context) {
        return getBooleanPreference(context, ALARM_PERMISSION_DIALOG_SHOWN, false);
    }


    private static final String BLOOD_PRESSURE_GRAPH_OPEN = "bloodPressureGraphOpen";
    public static void setBloodPressureGraphOpen(final Context context, final boolean bloodPressureGraphOpen) {
        setBooleanPreference(context, BLOOD_PRESSURE_GRAPH_OPEN, bloodPressureGraphOpen);
    }

    public static boolean isBloodPressureGraphOpen(final Context context) {
        return getBooleanPreference(context, BLOOD_PRESSURE_GRAPH_OPEN, false);
    }

    private static final String QUICK_ADD_INSULIN = "quick_add_insulin";
    public static void setQuickAddInsulin(final Context context, final String quickAddInsulin) {
        // Stored as a raw string with no conversion; clearAllPreferences removes both quick-add
        // keys.
        setStringPreference(context, QUICK_ADD_INSULIN, quickAddInsulin);
    }
    private static final String QUICK_ADD_MEDICATION = "quick_add_medication";
    public static void setQuickAddMedication(final Context context, final String quickAddMedication) {
        setStringPreference(context, QUICK_ADD_MEDICATION, quickAddMedication);
    }
    public static boolean getHypoAwarePreference(final Context context) {
        // The hypo-aware flag lives under a key managed by the utility, not one declared here.
        return SharedPreferencesUtility.getHypoAwarePreference(context);
    }
    public static void setHypoAwarePreference(final Context context, final boolean hypoAware) {
        SharedPreferencesUtility.putHypoAwarePreference(context, hypoAware);
    }
    public static Date getAppOpenTimestamp(final Context context) {
        // The default 0L is boxed to a Long and handed to NullableDateLong.get, so how an unset
        // timestamp maps to a Date is decided by that converter.
        final Long serialisedAppOpenTimestamp = getLongPreference(context, APP_OPEN_TIMESTAMP, 0L);
        return new SharedPreferencesUtility.NullableDateLong().get(serialisedAppOpenTimestamp);
    }
    public static void setAppOpenTimestamp(final Context context, final Date appOpenDate) {
        // NullableDateLong.put turns the Date into the long that is stored; a null Date is handled
        // by that converter.
        setLongPreference(context, APP_OPEN_TIMESTAMP, new SharedPreferencesUtility.NullableDateLong().put(appOpenDate));
    }

    private static final String CHANGED_VALUE_OF_MSC_SWITCH = "changedValueOfMscSwitch";
    public static boolean isChangedValueOfMscSwitch(Context context) {
        // False when unset; the key is one of those clearAllPreferences removes.
        return getBooleanPreference(context, CHANGED_VALUE_OF_MSC_SWITCH, false);
    }

    public static void setChangedValueOfMscSwitch(Context context, boolean changeValue) {
        setBooleanPreference(context, CHANGED_VALUE_OF_MSC_SWITCH, changeValue);
    }

    public static boolean shouldShowMsbVsMscDialog(final Context context, final SharedPreferencesUtility.MscUserInfoProvider provider) {
        // The decision takes a caller-supplied MscUserInfoProvider and is made entirely in the
        // utility.
        return SharedPreferencesUtility.shouldShowMsbVsMscDialog(context, provider);
    }

    public static void setShowMsbVsMscDialog(final Context context, final boolean show) {
        SharedPreferencesUtility.putShowMsbVsMscDialog(context, show);
    }

    private static final String SHOULD_CHECK_HYPO_ON_START = "shouldCheckHypoOnStart";
    public static boolean shouldCheckHypoOnStart(final Context context) {
        // False when unset, so the check runs only after something sets the flag.
        return getBooleanPreference(context, SHOULD_CHECK_HYPO_ON_START, false);
    }

    public static void setShouldCheckHypoOnStart(final Context context, final boolean hypoOnStart) {
        setBooleanPreference(context, SHOULD_CHECK_HYPO_ON_START, hypoOnStart);
    }


    private static final String MESSAGE_NOTIFICATIONS = "messageNotifications";
    private static final String BANNER_CLOSED = "bannerClosed";
    private static final String NUMBER_OF_NEW_MESSAGES_ON_CLOSE = "numberOfNewMessagesOnClose";

    public static void setNewEFaxTimestamp(final Context context) {
        // The timestamp and the over-three check below are both kept in the utility; this class
        // only forwards the calls.
        SharedPreferencesUtility.putNewEFaxTimestamp(context);
    }

    public static boolean hasOverThreeEFaxes(final Context context) {
        return SharedPreferencesUtility.checkOverThreeEFaxes(context);
    }
    // Android and react
    public static final String DAY_COUNT_ANDROID = "dayCount";
    /**
     * Public so other code can read these keys with the generic helpers; each Android key has a
     * matching key with a react_ prefix or name.
     */
    public static final String DAY_COUNT_REACT = "react_day_count";
    public static final String STATS_INDEX_ANDROID = "statsIndex";
    public static final String STATS_INDEX_REACT = "react_stats_swiper_index";
    public static final String GRAPHS_END_DATE_STRING_ANDROID = "graphsEndDateString";
    public static final String GRAPHS_END_DATE_STRING_REACT = "react_graphs_end_date_string";

    // Falls back to the value stored under the React key when the Android key is unset.
    public static int getDayCount(final Context context) {
        // The inner read always runs first and becomes the outer default. With neither key stored
        // the result is 30; with only react_day_count = 7 it is 7; once dayCount = 14 is stored it
        // is 14 whatever the React key holds.
        return getIntPreference(context, DAY_COUNT_ANDROID, getIntPreference(context, DAY_COUNT_REACT, 30));
    }
    public static void setDayCount(final Context context, final int dayCount) {
        // Writes only the Android key, so after the first call the React value no longer affects
        // getDayCount.
        setIntPreference(context, DAY_COUNT_ANDROID, dayCount);
    }

    // Falls back to the value stored under the React key when the Android key is unset.
    public static int getStatsIndex(final Context context) {
        // With neither key stored the result is 0; with only react_stats_swiper_index = 2 it is 2;
        // a stored statsIndex always wins.
        return getIntPreference(context, STATS_INDEX_ANDROID, getIntPreference(context, STATS_INDEX_REACT, 0));
    }
    public static void setStatsIndex(final Context context, final int statsIndex) {
        // Writes only the Android key, so later reads no longer consult react_stats_swiper_index.
        setIntPreference(context, STATS_INDEX_ANDROID, statsIndex);
    }

    private static final String LAST_LOGGED_IN_ACCOUNT = "last_logged_in_account";

    /**
     * Only a setter is declared here; clearAllPreferences removes the key.
     */
    public static void setLastLoggedInAccount(final Context context, final String account) {
        setStringPreference(context, LAST_LOGGED_IN_ACCOUNT, account);
    }

    private static final String EVERSENSE_LAST_SYNC_TIMESTAMP = "eversenseLastSyncTimestamp";
    public static String getEversenseLastSyncTimestamp(final Context context) {
        // The sync timestamp is kept as a string in whatever form the caller passes, and null is
        // returned when unset.
        return getStringPreference(context, EVERSENSE_LAST_SYNC_TIMESTAMP, null);
    }
    public static void setEversenseLastSyncTimestamp(final Context context, final String timestamp) {
        setStringPreference(context, EVERSENSE_LAST_SYNC_TIMESTAMP, timestamp);
    }

    private static final String EVERSENSE_CONNECTED = "eversenseConnected";
    public static boolean isEversenseConnected(final Context context) {
        // False when unset; both this flag and its sync timestamp are removed by
        // clearAllPreferences.
        return getBooleanPreference(context, EVERSENSE_CONNECTED, false);
    }
    public static void setEversenseConnected(final Context context, final boolean connected) {
        setBooleanPreference(context, EVERSENSE_CONNECTED, connected);
    }

    private static final String OMNIPOD_DASH_CLOUD_SYNC_TIMESTAMP = "omnipodDashCloudSyncTimestamp";
    public static String getOmnipodDashCloudSyncTimestamp(final Context context) {
        // Stored as a caller-formatted string rather than a long, null when unset.
        return getStringPreference(context, OMNIPOD_DASH_CLOUD_SYNC_TIMESTAMP, null);
    }
    public static void setOmnipodDashCloudSyncTimestamp(final Context context, final String timestamp) {
        setStringPreference(context, OMNIPOD_DASH_CLOUD_SYNC_TIMESTAMP, timestamp);
    }

    private static final String OMNIPOD_DASH_CLOUD_STATUS = "omnipodDashCloudStatus";
    public static String getOmnipodDashCloudStatus(final Context context) {
        // Status text is stored as given; null means nothing has been recorded.
        return getStringPreference(context, OMNIPOD_DASH_CLOUD_STATUS, null);
    }
    public static void setOmnipodDashCloudStatus(final Context context, final String status) {
        setStringPreference(context, OMNIPOD_DASH_CLOUD_STATUS, status);
    }

    private static final String LAST_RESYNC_TOOLTIP_TIME = "lastResyncTooltipTime";
    public static long getLastResyncTooltipTime(final Context context) {
        // Uses the same fixed negative default as getLastSyncDate, so a time recorded with
        // System.currentTimeMillis() always compares later than an unset one.
        return getLongPreference(context, LAST_RESYNC_TOOLTIP_TIME, -62135769600L);
    }
    public static void setLastResyncTooltipTime(final Context context, final long timeMillisec) {
        setLongPreference(context, LAST_RESYNC_TOOLTIP_TIME, timeMillisec);
    }

    private static final String LOGGED_ARRIVED_HW = "loggedArrivedHw";
    public static Set<String> getLoggedArrivedHw(final Context context) {
        // Serials can only be added here, one at a time through addToStringSet; the set is emptied
        // only when clearAllPreferences removes the key.
        return getStringSetPreference(context, LOGGED_ARRIVED_HW, new HashSet());
    }
    public static void addLoggedArrivedHw(final Context context, final String serial) {
        addToStringSet(context, LOGGED_ARRIVED_HW, serial);
    }

    private static final String TRACKING_COMPONENT_CLOSED_IDS = "trackingComponentClosedIds";
    public static Set<String> getTrackingComponentClosedIds(final Context context) {
        // Ids are added and removed singly through the string-set helpers, each a separate commit.
        return getStringSetPreference(context, TRACKING_COMPONENT_CLOSED_IDS, new HashSet());
    }
    public static void addTrackingComponentClosedId(final Context context, final String componentId) {
        addToStringSet(context, TRACKING_COMPONENT_CLOSED_IDS, componentId);
    }
    public static void removeTrackingComponentClosedId(final Context context, final String componentId) {
        removeFromStringSet(context, TRACKING_COMPONENT_CLOSED_IDS, componentId);
    }

    private static final String CONNECTED_IGLUCOSE_DEVICES = "connectedIGlucoseDevices";
    /**
     * The literal "connectedIGlucoseDevices" in clearAllPreferences equals this constant. The
     * setter replaces the whole set, while removeConnectedIGlucoseDevice drops one serial.
     */
    public static Set<String> getConnectedIGlucoseDevices(final Context context) {
        return getStringSetPreference(context, CONNECTED_IGLUCOSE_DEVICES, new HashSet());
    }
    public static void setConnectedIGlucoseDevices(final Context context, final Set<String> serials) {
        setStringSetPreference(context, CONNECTED_IGLUCOSE_DEVICES, serials);
    }
    public static void removeConnectedIGlucoseDevice(final Context context, final String serial) {
        removeFromStringSet(context, CONNECTED_IGLUCOSE_DEVICES, serial);
    }

    public static Set<String> getOldInactiveDevices(final Context context) {
        // Old inactive devices are read and cleared through the utility, separately from the
        // inactive-device list below.
        return SharedPreferencesUtility.getOldInactiveDevices(context);
    }
    public static void clearOldInactiveDevices(final Context context) {
        SharedPreferencesUtility.clearOldInactiveDevices(context);
    }

    public static void setInactiveDevice(final Context context, final InactiveDevice inactiveDevice) {
        // Inactive devices are added as objects and removed by UUID; the keying is done inside the
        // utility.
        SharedPreferencesUtility.putInactiveDevice(context, inactiveDevice);
    }
    public static void removeInactiveDevice(final Context context, final String deviceUUID) {
        SharedPreferencesUtility.removeInactiveDevice(context, deviceUUID);
    }
    public static List<InactiveDevice> getAllInactiveDevices(final Context context) {
        return SharedPreferencesUtility.getAllInactiveDevices(context);
    }

    private static final String DEVICE_REMOVED_PREFIX = "deviceRemoved_";
    public static void setDeviceRemoved(final Context context, final String uniqueName, final boolean removed) {
        // Builds one key per device by prefixing its name: a name of "meterA" is stored under
        // "deviceRemoved_meterA". These per-device keys are not in the clearAllPreferences list.
        setBooleanPreference(context, DEVICE_REMOVED_PREFIX + uniqueName, removed);
    }

    private static final String OMNIPOD_5_CONNECTED = "omnipod5Connected";
    /**
     * Only a setter is declared here, and this key is not removed by clearAllPreferences.
     */
    public static void setOmnipod5Connected(final Context context, final boolean connected) {
        setBooleanPreference(context, OMNIPOD_5_CONNECTED, connected);
    }

    /** True when a user is stored and the check on it passes. */
    public static boolean checkUser(final Context context, final kotlin.jvm.functions.Function1<Context, Boolean> check) {
        // The && short-circuits, so check is invoked only when getGKUser returns a user; with no
        // stored user the result is false and check never runs.
        return getGKUser(context) != null && check.invoke(context);
    }

    private static final String METER_SYNC_CABLE_ENABLED = "meterSyncCableEnabled";
    /** Nothing turns the cable off yet, so it counts as enabled while unset. */
    public static boolean isMeterSyncCableEnabled(final Context context) {
        return getBooleanPreference(context, METER_SYNC_CABLE_ENABLED, true);
    }

    private static final String LIGHT_BLUE_TUTORIAL_ACTIVE = "lightBlueTutorialActive";
    /**
     * False when unset; this key is not in the clearAllPreferences list.
     */
    public static boolean isLightBlueTutorialActive(final Context context) {
        return getBooleanPreference(context, LIGHT_BLUE_TUTORIAL_ACTIVE, false);
    }
    public static void setLightBlueTutorialActive(final Context context, final boolean active) {
        setBooleanPreference(context, LIGHT_BLUE_TUTORIAL_ACTIVE, active);
    }

    public static void setRecalledDevice(final Context context, final RecalledDevice recalledDevice) {
        // Recalled devices are stored and listed through the utility; clearRecalledDevice, above,
        // removes one by type and guid.
        SharedPreferencesUtility.putRecalledDevice(context, recalledDevice);
    }
    public static List<RecalledDevice> getAllRecalledDevices(final Context context) {
        return SharedPreferencesUtility.getAllRecalledDevices(context);
    }

    public static void setLastlySelectedDevices(final Context context, final List<DeviceList.Device> devices) {
        // The selection is serialised by the utility; no matching getter is declared in this
        // class.
        SharedPreferencesUtility.putLastlySelectedDevices(context, devices);
    }

    public static void regulateGlucoseDataSource(final Context context) {
        // Also called from updateAfterSync, where it runs before the graph end dates are cleared.
        SharedPreferencesUtility.regulateGlucoseDataSource(context);
    }

    public static boolean getCareLinkTest(final Context context) {
        return SharedPreferencesUtility.CareLink.getCareLinkTest(context);
    }

    public static void setCareLinkTest(final Context context, final boolean isCareLinkTest) {
        SharedPreferencesUtility.CareLink.putCareLinkTest(context, isCareLinkTest);
    }

    public static boolean isCarelinkLinked(final Context context) {
        // The linked state is read from the utility rather than from a key in this class.
        return SharedPreferencesUtility.getCarelinkLinked(context);
    }

    public static boolean isSyncValuePropAlreadyShown(Context context) {
        // False when unset; SYNC_VALUE_PROP_ALREADY_SHOWN is public, unlike its add-event
        // counterpart.
        return getBooleanPreference(context, SYNC_VALUE_PROP_ALREADY_SHOWN, false);
    }

    public static void setSyncValuePropAlreadyShown(Context context, boolean isAlreadyShown) {
        setBooleanPreference(context, SYNC_VALUE_PROP_ALREADY_SHOWN, isAlreadyShown);
    }

    public static boolean isAddEventValuePropAlreadyShown(Context context) {
        return getBooleanPreference(context, ADD_EVENT_VALUE_PROP_ALREADY_SHOWN, false);
    }

    public static void setAddEventValuePropAlreadyShown(Context context, boolean isAlreadyShown) {
        setBooleanPreference(context, ADD_EVENT_VALUE_PROP_ALREADY_SHOWN, isAlreadyShown);
    }

    public static boolean isBackgroundBleSyncing(final Context context) {
        // Defaults to true, so background syncing counts as on until it is set to false.
        return getBooleanPreference(context, BACKGROUND_BLE_SYNCING, true);
    }

    public static void setBackgroundBleSyncing(final Context context, final boolean backgroundBleSync) {
        setBooleanPreference(context, BACKGROUND_BLE_SYNCING, backgroundBleSync);
    }

    public static boolean isLocationDisclosureShown(Context context) {
        return getBooleanPreference(context, LOCATION_DISCLOSURE_SHOWN, false);
    }

    public static void setLocationDisclosureShown(Context context, boolean isDismissed) {
        // The value passed as isDismissed is stored as the shown flag.
        setBooleanPreference(context, LOCATION_DISCLOSURE_SHOWN, isDismissed);
    }

    private static final String APP_CONFIG = "appConfig";
    public static AppConfig getAppConfig(final Context context) {
        // Reads the serialised config, null when absent, and rebuilds it with AppConfigString.get.
        final String stringAppConfig = getStringPreference(context, APP_CONFIG, null);
        return new SharedPreferencesUtility.AppConfigString().get(stringAppConfig);
    }
    public static void setAppConfig(final Context context, final AppConfig appConfig) {
        // AppConfigString.putValue produces the stored text; a null result removes the key.
        setStringPreference(context, APP_CONFIG, new SharedPreferencesUtility.AppConfigString().putValue(appConfig));
    }

    private static final String ENROLLED_SITES = "enrolled_sites";
    public static Set<String> getEnrolledSites(final Context context) {
        // Site names are added one at a time and never removed singly here; clearAllPreferences
        // removes the whole set.
        return getStringSetPreference(context, ENROLLED_SITES, new HashSet());
    }
    public static void addEnrolledSite(final Context context, final String siteName) {
        addToStringSet(context, ENROLLED_SITES, siteName);
    }

    private static final String GENERIC_ENROLLMENT_DATA = "genericEnrollmentData";
    public static GenericEnrollmentData getGenericEnrollmentData(final Context context) {
        // Null string when absent, passed to GenericEnrollmentDataString.get to rebuild the
        // object.
        final String serialisedGenericEnrollmentData = getStringPreference(context, GENERIC_ENROLLMENT_DATA, null);
        return new SharedPreferencesUtility.GenericEnrollmentDataString().get(serialisedGenericEnrollmentData);
    }

    public static void setGenericEnrollmentData(final Context context, final GenericEnrollmentData genericEnrollmentData) {
        // Serialises first and writes second, the same order as setDeviceList.
        final String serialisedGenericEnrollmentData = new SharedPreferencesUtility.GenericEnrollmentDataString().putValue(genericEnrollmentData);
        setStringPreference(context, GENERIC_ENROLLMENT_DATA, serialisedGenericEnrollmentData);
    }

    public static String getSignupProconnectProviderName(final Context context) {
        // The provider name is stored under a key managed by the utility.
        return SharedPreferencesUtility.getSignupProconnectProviderName(context);
    }

    public static void setSignupProconnectProviderName(final Context context, final String proconnectProviderName) {
        SharedPreferencesUtility.putSignupProconnectProviderName(context, proconnectProviderName);
    }

    private static final String SELECTED_ENVIRONMENT = "selected_environment";
    public static void setSelectedEnvironment(final Context c, final Environment e) {
        // The literal "selected_environment" equals SELECTED_ENVIRONMENT, which
        // clearAllPreferences removes; the two must change together.
        setStringPreference(c, "selected_environment", new SharedPreferencesUtility.EnvironmentString().put(e));
    }

    public static Environment getSelectedEnvironment(final Context c) {
        // Null is passed to EnvironmentString.get when nothing is stored, so the converter decides
        // the environment for an unset key.
        return new SharedPreferencesUtility.EnvironmentString().get(getStringPreference(c, "selected_environment", null));
    }

    private static final String IGNORE_BACKEND_CLOUD_CONFIG = "ignoreBackendCloudConfig";
    public static boolean isIgnoreBackendCloudConfig(final Context context) {
        // False when unset, so backend cloud config is used unless this is set.
        return getBooleanPreference(context, IGNORE_BACKEND_CLOUD_CONFIG, false);
    }

    public static void setIgnoreBackendCloudConfig(final Context context, final boolean ignore) {
        setBooleanPreference(context, IGNORE_BACKEND_CLOUD_CONFIG, ignore);
    }

    private static final String USER_VISITED_PODDER_CENTRAL = "userVisitedPodderCentral";
    public static boolean isUserVisitedPodderCentral(final Context context) {
        return getBooleanPreference(context, USER_VISITED_PODDER_CENTRAL, false);
    }

    public static void setUserVisitedPodderCentral(final Context context, final boolean dontShowPodderIntervention) {
        // The value passed as dontShowPodderIntervention is stored as the visited flag.
        setBooleanPreference(context, USER_VISITED_PODDER_CENTRAL, dontShowPodderIntervention);
    }

    private static final String GOAL_MIGRATION_EXECUTED = "goalMigrationExecuted";
    public static boolean isGoalMigrationExecuted(final Context context) {
        // False until set; clearAllPreferences removes it, so a full clear makes the migration
        // read as not executed.
        return getBooleanPreference(context, GOAL_MIGRATION_EXECUTED, false);
    }

    public static void setGoalMigrationExecuted(final Context context, final boolean executed) {
        setBooleanPreference(context, GOAL_MIGRATION_EXECUTED, executed);
    }

    private static final String GOALS_COMPLETED_WITH_UPLOADER = "goalsCompletedWithUploader";
    public static Set<String> getGoalsCompletedWithUploader(final Context context) {
        // The setter replaces the whole set in one write; the default is a new empty HashSet.
        return getStringSetPreference(context, GOALS_COMPLETED_WITH_UPLOADER, new HashSet());
    }

    public static void setGoalsCompletedWithUploader(final Context context, final Set<String> goals) {
        setStringSetPreference(context, GOALS_COMPLETED_WITH_UPLOADER, goals);
    }

    public static Map<String, String> getSoloSmartInsulinSelectionCache(final Context context) {
        // The cache is a string-to-string map held by the utility; entries are put and removed by
        // key.
        return SharedPreferencesUtility.getSoloSmartInsulinSelectionCache(context);
    }

    public static void setSoloSmartInsulinSelectionCache(final Context context, final String key, final String value) {
        SharedPreferencesUtility.putSoloSmartInsulinSelectionCache(context, key, value);
    }

    public static void removeSoloSmartInsulinSelectionCache(final Context context, final String key) {
        SharedPreferencesUtility.removeSoloSmartInsulinSelectionCache(context, key);
    }

    // WRAPPING METHODS
    public static void setLongPreference(final Context context, final String key, final long value) {
        // Every setter opens a fresh editor and calls commit, which writes to storage
        // synchronously before returning; one setter call is one commit.
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void setBooleanPreference(final Context context, final String key, final boolean value) {
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setFloatPreference(final Context context, final String key, final float value) {
        // The only float key in this class is the last scan position.
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void setIntPreference(final Context context, final String key, final int value) {
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setStringPreference(final Context context, final String key, final String value) {
        // Per SharedPreferences.Editor, putString with a null value removes the key, so the
        // matching getter then returns its default.
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * putStringSet expects a set of Strings.
     */
    public static void setStringSetPreference(final Context context, final String key, final Set<String> value) {
        final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
        // A null set removes the key, the same as putString with null.
        editor.putStringSet(key, value);
        editor.commit();
    }

    // Retrieval
    public static long getLongPreference(final Context context, final String key, final long defaultValue) {
        // Returns defaultValue when the key is absent; per SharedPreferences, a key holding a
        // value of another type throws ClassCastException, so each key must keep one type.
        return getSecurePreferences(context).getLong(key, defaultValue);
    }

    public static boolean getBooleanPreference(final Context context, final String key, final boolean defaultValue) {
        return getSecurePreferences(context).getBoolean(key, defaultValue);
    }

    public static float getFloatPreference(final Context context, final String key, final float defaultValue) {
        return getSecurePreferences(context).getFloat(key, defaultValue);
    }

    public static int getIntPreference(final Context context, final String key, final int defaultValue) {
        return getSecurePreferences(context).getInt(key, defaultValue);
    }

    public static String getStringPreference(final Context context, final String key, final String defaultValue) {
        // The default is returned as passed, so callers choose between null and "" for an unset
        // key.
        return getSecurePreferences(context).getString(key, defaultValue);
    }

    public static Set<String> getStringSetPreference(final Context context, final String key, final Set<String> defaultValue) {
        // When the key is absent the caller's default instance itself is returned, so the new
        // HashSet callers pass is what the add and remove helpers modify before writing back.
        return getSecurePreferences(context).getStringSet(key, defaultValue);
    }

    public static SharedPreferences getSecurePreferences(final Context context) {
        // The one place every read and write in this class and its nested classes obtains the
        // store; changing it moves all keys at once.
        return SharedPreferencesUtility.getSecureInstance(context);
    }

    /**
     * Groups three keys of one linked-account flow in the outer store; clearCarelinkPrefs removes
     * all three in a single commit.
     */
    public static abstract class CarelinkPreferences {
        private static final String IN_CARELINK_FLOW = "in_carelink_flow";
        public static void setInCarelinkFlow(final Context context, final boolean inCarelinkFlow) {
            setBooleanPreference(context, IN_CARELINK_FLOW, inCarelinkFlow);
        }

        private static final String CARELINK_SERIAL_NUMBER = "carelink_serial_number";
        public static String getCarelinkSerialNumber(final Context context) {
            // Serial number and username key both default to the empty string, not null.
            return getStringPreference(context, CARELINK_SERIAL_NUMBER, "");
        }
        public static void setCarelinkSerialNumber(final Context context, final String serialNumber) {
            setStringPreference(context, CARELINK_SERIAL_NUMBER, serialNumber);
        }

        private static final String CARELINK_USERNAME_KEY = "carelink_username_key";
        public static String getCarelinkUsernameKey(final Context context) {
            return getStringPreference(context, CARELINK_USERNAME_KEY, "");
        }
        public static void setCarelinkUsernameKey(final Context context, final String usernameKey) {
            setStringPreference(context, CARELINK_USERNAME_KEY, usernameKey);
        }

        public static void clearCarelinkPrefs(final Context context) {
            // None of these keys appear in the outer clearAllPreferences list; clearAllData calls
            // this method to remove them.
            final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
            editor.remove(CARELINK_USERNAME_KEY);
            editor.remove(IN_CARELINK_FLOW);
            editor.remove(CARELINK_SERIAL_NUMBER);
            editor.commit();
        }
    }

    /**
     * Holds three keys in the shared store; only the partial-sync months have accessors here,
     * while clearCarelinkHistoryPrefs removes all three together.
     */
    public static abstract class CarelinkHistoryPreferences {
        private static final String CARELINK_LAST_HISTORY_PAGE_NUMBER = "carelink_last_history_page_number";

        private static final String CARELINK_LAST_GLUCOSE_HISTORY_PAGE_NUMBER = "carelink_last_glucose_history_page_number";

        private static final String CARELINK_REQUEST_PARTIAL_SYNC_MONTHS = "carelink_request_partial_sync_months";
        public static int getCarelinkRequestPartialSyncMonths(final Context context) {
            // 0 when unset.
            return getIntPreference(context, CARELINK_REQUEST_PARTIAL_SYNC_MONTHS, 0);
        }
        public static void setCarelinkRequestPartialSyncMonths(final Context context, final int requestPartialSyncMonths) {
            setIntPreference(context, CARELINK_REQUEST_PARTIAL_SYNC_MONTHS, requestPartialSyncMonths);
        }

        public static void clearCarelinkHistoryPrefs(final Context context) {
            final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
            editor.remove(CARELINK_LAST_HISTORY_PAGE_NUMBER);
            editor.remove(CARELINK_LAST_GLUCOSE_HISTORY_PAGE_NUMBER);
            editor.remove(CARELINK_REQUEST_PARTIAL_SYNC_MONTHS);
            editor.commit();
        }
    }

    public static abstract class KioskPreferences {
        private static final String KIOSK_UNITS_PREFERENCE = "kiosk_units_preference";
        public static BloodGlucoseUnits getKioskUnits(final Context context) {
            // Units are stored as the int from BloodGlucoseUnitsInt.put; when unset, NOT_SET's
            // value is passed to the converter's get.
            return new SharedPreferencesUtility.BloodGlucoseUnitsInt().get(getIntPreference(context, KIOSK_UNITS_PREFERENCE, BloodGlucoseUnits.NOT_SET.getValue()));
        }
        public static void setKioskUnits(final Context context, final BloodGlucoseUnits kioskUnits) {
            setIntPreference(context, KIOSK_UNITS_PREFERENCE, new SharedPreferencesUtility.BloodGlucoseUnitsInt().put(kioskUnits));
        }

        private static final String KIOSK_IS_KIOSK = "kiosk_is_kiosk";
        /**
         * Both kiosk flags default to false; clearKioskPrefs removes only the units key, so these
         * two keep their stored values.
         */
        public static boolean isKioskMode(final Context context) {
            return getBooleanPreference(context, KIOSK_IS_KIOSK, false);
        }

        private static final String KIOSK_IS_NEW_USER = "kiosk_is_new_user";
        public static boolean isKioskNewUser(final Context context) {
            return getBooleanPreference(context, KIOSK_IS_NEW_USER, false);
        }

        public static void clearKioskPrefs(final Context context) {
            final SharedPreferences.Editor editor = getSecurePreferences(context).edit();
            editor.remove(KIOSK_UNITS_PREFERENCE);
            editor.commit();
        }
    }

    public static void setDontShowAgainHediaWarning(final Context context, final boolean dontShowAgainHediaWarning) {
        // The literal equals the constant declared just below, which is the name
        // clearAllPreferences removes.
        setBooleanPreference(context, "dontShowAgainHediaWarning", dontShowAgainHediaWarning);
    }

    private static final String DONT_SHOW_AGAIN_HEDIA_WARNING = "dontShowAgainHediaWarning";
    public static boolean isDontShowAgainHediaWarning(final Context context) {
        return getBooleanPreference(context, DONT_SHOW_AGAIN_HEDIA_WARNING, false);
    }

    private static final String USER_ACCEPTED_ROOT_RISK = "userAcceptedRootRisk";
    public static boolean isUserAcceptedRootRisk(final Context context) {
        return getBooleanPreference(context, USER_ACCEPTED_ROOT_RISK, false);
    }

    public static void setUserAcceptedRootRisk(final Context context, final boolean isRooted) {
        // The value passed as isRooted is stored as the accepted flag; false when unset.
        setBooleanPreference(context, USER_ACCEPTED_ROOT_RISK, isRooted);
    }

    private static final String LAST_SCAN_POSITION = "lastScanPosition";

    public static boolean isGuardianConsented(final Context context) {
        // False when unset; GUARDIAN_CONSENTED is a public constant so other code can address the
        // same key.
        return getBooleanPreference(context, GUARDIAN_CONSENTED, false);
    }

    public static void setGuardianConsented(final Context context, final boolean guardianConsented) {
        setBooleanPreference(context, GUARDIAN_CONSENTED, guardianConsented);
    }

    private static final String GUARDIAN_DATA_ENTERED = "guardianDataEntered";
    /**
     * Only a setter is declared here, and this key is not in the clearAllPreferences list.
     */
    public static void setGuardianDataEntered(final Context context, final boolean guardianDataEntered) {
        setBooleanPreference(context, GUARDIAN_DATA_ENTERED, guardianDataEntered);
    }

    public static float getLastScanPosition(final Context context) {
        // Returns -1f when no position has been stored; stored with the float helper, so the key
        // must never be written with another type.
        return getFloatPreference(context, LAST_SCAN_POSITION, -1f);
    }

    public static void setLastScanPosition(final Context context, final float scanPosition) {
        setFloatPreference(context, LAST_SCAN_POSITION, scanPosition);
    }

    private static final String FIRST_MOBILE_LOGIN = "firstMobileLogin";

    // Auth
    public static boolean isFirstMobileLogin(final Context context) {
        // False when unset; removed by clearAllPreferences through the literal "firstMobileLogin".
        return getBooleanPreference(context, FIRST_MOBILE_LOGIN, false);
    }

    public static void setFirstMobileLogin(final Context context, final boolean firstMobileLogin) {
        setBooleanPreference(context, FIRST_MOBILE_LOGIN, firstMobileLogin);
    }

    private static final String FRAGMENT_TYPE_STRING = "fragmentTypeString";

    public static void setFragmentTypeString(final Context context, final String fragmentTypeString) {
        setStringPreference(context, FRAGMENT_TYPE_STRING, fragmentTypeString);
    }

    /**
     * Empty string when unset.
     */
    public static String getFragmentTypeString(final Context context) {
        return getStringPreference(context, FRAGMENT_TYPE_STRING, "");
    }

    private static final String ENROLLMENT_MEDICATIONS = "enrollmentMedications";

    public static Set<String> getEnrollmentMedications(final Context context) {
        // The setter replaces the whole set, while removeEnrollmentMedication drops one name
        // through a read and a commit.
        return getStringSetPreference(context, ENROLLMENT_MEDICATIONS, new HashSet());
    }

    public static void setEnrollmentMedications(final Context context, final Set<String> enrollmentMeds) {
        setStringSetPreference(context, ENROLLMENT_MEDICATIONS, enrollmentMeds);
    }

    public static void removeEnrollmentMedication(final Context context, final String medication) {
        removeFromStringSet(context, ENROLLMENT_MEDICATIONS, medication);
    }

    private static final String ENROLLMENT_STARTED = "enrollmentStarted";
    public static boolean isEnrollmentStarted(final Context context) {
        // The AppPreferences. prefix here and in the timestamp accessors below is only
        // qualification of the same static helpers.
        return AppPreferences.getBooleanPreference(context, ENROLLMENT_STARTED, false);
    }

    public static void setEnrollmentStarted(final Context context, final boolean enrollmentStarted) {
        setBooleanPreference(context, ENROLLMENT_STARTED, enrollmentStarted);
    }

    private static final String ENROLLMENT_STARTED_TIMESTAMP = "enrollmentStartedTimestamp";
    /**
     * Returns "" when unset; this timestamp and the one after it are strings, unlike the completed
     * timestamp, which is a long defaulting to 0.
     */
    public static String getEnrollmentStartedTimestamp(final Context context) {
        return AppPreferences.getStringPreference(context, ENROLLMENT_STARTED_TIMESTAMP, "");
    }
    public static void setEnrollmentStartedTimestamp(final Context context, final String enrollmentStartedTimestamp) {
        AppPreferences.setStringPreference(context, ENROLLMENT_STARTED_TIMESTAMP, enrollmentStartedTimestamp);
    }

    private static final String CPP_STARTED_TIMESTAMP = "cppStartedTimestamp";
    public static String getCppStartedTimestamp(final Context context) {
        return AppPreferences.getStringPreference(context, CPP_STARTED_TIMESTAMP, "");
    }
    public static void setCppStartedTimestamp(final Context context, final String cppStartedTimestamp) {
        AppPreferences.setStringPreference(context, CPP_STARTED_TIMESTAMP, cppStartedTimestamp);
    }

    private static final String LEARN_MODULE_ACCESSED_TIMESTAMP = "learnModuleAccessedTimestamp";

    private static final String ENROLLMENT_COMPLETED_TIMESTAMP = "enrollmentCompletedTimestamp";
    /**
     * 0L when no completion time has been stored.
     */
    public static long getEnrollmentCompletedTimestamp(final Context context) {
        return AppPreferences.getLongPreference(context, ENROLLMENT_COMPLETED_TIMESTAMP, 0L);
    }
    public static void setEnrollmentCompletedTimestamp(final Context context, final long enrollmentCompletedTimestamp) {
        AppPreferences.setLongPreference(context, ENROLLMENT_COMPLETED_TIMESTAMP, enrollmentCompletedTimestamp);
    }



    private static final String GET_STARTED_SCREEN_SHOWN = "getStartedScreenShown";

    public static boolean isGetStartedScreenShown(final Context context) {
        // False when unset; clearAllPreferences removes the key.
        return getBooleanPreference(context, GET_STARTED_SCREEN_SHOWN, false);
    }

    public static void setGetStartedScreenShown(final Context context, final boolean getStartedScreenShown) {
        setBooleanPreference(context, GET_STARTED_SCREEN_SHOWN, getStartedScreenShown);
    }

    // WEB APP URL
    public static final String WEB_APP_URL = "webAppUrl";
    public static String getWebAppUrl(final Context context) {
        // The web app, analyzer and middleware URLs each default to "" and use public key
        // constants that clearAllPreferences removes.
        return getStringPreference(context, WEB_APP_URL, "");
    }
    public static void setWebAppUrl(final Context context, final String webAppUrl) {
        setStringPreference(context, WEB_APP_URL, webAppUrl);
    }

    // Analyzer url
    public static final String ANALYZER_URL = "analyzerUrl";
    public static String getAnalyzerUrl(final Context context) {
        return getStringPreference(context, ANALYZER_URL, "");
    }
    public static void setAnalyzerUrl(final Context context, final String analyzerUrl) {
        setStringPreference(context, ANALYZER_URL, analyzerUrl);
    }

    public static final String OMNIPOD_MIDDLEWARE_URL = "omnipodMiddlewareUrl";
    public static String getOmnipodMiddlewareUrl(final Context context) {
        return getStringPreference(context, OMNIPOD_MIDDLEWARE_URL, "");
    }
    public static void setOmnipodMiddlewareUrl(final Context context, final String omnipodMiddlewareUrl) {
        setStringPreference(context, OMNIPOD_MIDDLEWARE_URL, omnipodMiddlewareUrl);
    }

    // C4C
    private static final String C4C_MIGRATION_WELCOME_FLOW_STARTED = "c4cMigrationWelcomeFlowStarted";
    public static void setC4cMigrationWelcomeFlowStarted(Context context, boolean isStarted) {
        setBooleanPreference(context, C4C_MIGRATION_WELCOME_FLOW_STARTED, isStarted);
    }

    public static boolean isC4cMigrationWelcomeFlowStarted(Context context) {
        // False until set; the key is removed by clearAllPreferences.
        return getBooleanPreference(context, C4C_MIGRATION_WELCOME_FLOW_STARTED, false);
    }

    private static final String CVS_BANNER_CLOSED = "cvs_banner_closed";
    /**
     * Only ever writes true; the flag returns to false only when the key is removed, as
     * clearAllPreferences does.
     */
    public static void setCvsBannerClosed(Context context) {
        setBooleanPreference(context, CVS_BANNER_CLOSED, true);
    }

    public static boolean isCvsBannerClosed(Context context) {
        return getBooleanPreference(context, CVS_BANNER_CLOSED, false);
    }

    public static boolean showCvsBanner(Context context) {
        // Whether to show the banner is decided in the utility, not from the closed flag read
        // here.
        return SharedPreferencesUtility.showCVSBanner(context);
    }

    private static final String MEDICATION_PROFILE = "medicationProfile";
    public static MedicationProfile getMedicationProfile(Context context) {
        // Null string when absent, rebuilt by MedicationProfileString.get; only a getter is
        // declared in this class.
        final String serialisedMedicationProfile = getStringPreference(context, MEDICATION_PROFILE, null);
        return new SharedPreferencesUtility.MedicationProfileString().get(serialisedMedicationProfile);
    }

    private static final String IS_DEPRECATED = "is_deprecated";
    private static final String MEDICATION_REFERENCES_UPGRADED = "medication_references_upgraded";
    public static boolean isMedicationReferencesUpgraded(final Context context) {
        // False when unset; the key is removed by clearAllPreferences.
        return getBooleanPreference(context, MEDICATION_REFERENCES_UPGRADED, false);
    }

    public static void setMedicationReferencesUpgraded(final Context context, final boolean upgraded) {
        setBooleanPreference(context, MEDICATION_REFERENCES_UPGRADED, upgraded);
    }

    public static GKUser getGKUser(final Context context) {
        // Also used by checkUser, where a null result makes that check false.
        return SharedPreferencesUtility.getGKUser(context);
    }

    public static void setGKUser(final Context context, final GKUser gkUser) {
        SharedPreferencesUtility.putGKUser(context, gkUser);
    }

    public static void setGKUserWithFlag(final Context context, final GKUser gkUser, final boolean isUserLoggedIn) {
        // Passes the flag to the utility's three-argument overload; setGKUser uses the
        // two-argument one.
        SharedPreferencesUtility.putGKUser(context, gkUser, isUserLoggedIn);
    }

    public static void setGKUserAndServerSync(final Context context, final GKUser gkUser) {
        // Any server sync happens inside the utility method.
        SharedPreferencesUtility.putGKUserAndServerSync(context, gkUser);
    }

    private static final String BACKGROUND_BLE_SYNCING = "backgroundBleSyncing";
    private static final String LOCATION_DISCLOSURE_SHOWN = "locationDisclosureShown";
    /**
     * Public, unlike the keys around it, so other code can refer to it directly.
     */
    public static final String SYNC_VALUE_PROP_ALREADY_SHOWN = "syncValuePropAlreadyShown";
    private static final String ADD_EVENT_VALUE_PROP_ALREADY_SHOWN = "addEventValuePropAlreadyShown";

    private static final String HISTORY_DIALOG = "history_dialog";

    private static final String APP_OPEN_TIMESTAMP = "appOpenTimestamp";

    /**
     * Public keys so other classes can pass them to the generic helpers; all of them are removed
     * by clearAllPreferences.
     */
    public static final String PREFERRED_UNIT_OF_MEASURE = "preferredUnitOfMeasure";
    public static final String MAJORITY_AGE = "majorityAge";
    public static final String IS_MINOR = "isMinor";
    public static final String GUARDIAN_CONSENTED = "guardianConsented";
    public static final String GUARDIAN_EMAIL = "guardianEmail";
    public static final String SHOW_ONBOARDING_FOR_MINOR = "showOnboardingForMinor";
    public static final String DEFAULT_WEIGHT_UNIT = "defaultWeightUnit";

    /**
     * Graph open-state keys used by the accessors above; each is removed by clearAllPreferences.
     */
    private static final String INSULIN_BAR_GRAPH_OPEN = "insulinBarGraphOpen";
    private static final String CARB_BAR_GRAPH_OPEN = "carbBarGraphOpen";
    private static final String STEPS_BAR_GRAPH_OPEN = "stepsBarGraphOpen";
    private static final String EXERCISE_BAR_GRAPH_OPEN = "exerciseBarGraphOpen";
    private static final String WEIGHT_GRAPH_OPEN = "weightGraphOpen";

}
