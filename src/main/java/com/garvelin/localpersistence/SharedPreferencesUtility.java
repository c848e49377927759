/*
 * Keeps the app's settings and small persisted objects in one shared SharedPreferences instance: a
 * SecurePreferences store, or a MockSharedPreferences when a test is running. Most reads and
 * writes go through AppPreferences using the key constants declared here. Per-device records are
 * kept as one JSON map per category, whose keys join a device type's uniqueName and a serial
 * number or address. Each such map is changed by reading it, editing it and writing it back whole.
 * Several nested classes each pair a put that turns a value into a storable form with a get that
 * turns it back, and the @PreferenceField fields take their starting values from the constructor.
 */
package com.garvelin.localpersistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.preferences.AppPreferences;

import com.garvelin.config.AppConfig;
import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKProvider;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.models.BleCommunicationError;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.CompatiblePenList;
import com.garvelin.data.models.DeviceMetadata;
import com.garvelin.data.models.DialoqMetadata;
import com.garvelin.data.models.GenericEnrollmentData;
import com.garvelin.data.models.InactiveDevice;
import com.garvelin.data.models.LillyTempoMetadata;
import com.garvelin.data.models.MedicationProfile;
import com.garvelin.data.models.PartnerConsent;
import com.garvelin.data.models.ProviderGroupSite;
import com.garvelin.data.models.PumpCgmCalculationMethod;
import com.garvelin.data.models.RecalledDevice;
import com.garvelin.data.models.ShareReportOption;
import com.garvelin.data.models.device.CloudConnection;
import com.garvelin.data.models.device.DeviceList;
import com.garvelin.data.util.AlarmUtility;
import com.garvelin.data.util.GKObjectDateUtil;
import com.garvelin.localpersistence.mock.MockSharedPreferences;
import com.garvelin.networking.retrofit2.CookieJar;
import com.garvelin.serversync.GetParamManager;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Environment;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.StringUtility;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.fensalor.device.FensalorConnectionType;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import annotations.Alignment;
import annotations.PreferenceField;

import com.annimon.stream.Stream;
import com.securepreferences.SecurePreferences;

import javax.inject.Singleton;

@SuppressWarnings(value = {"WeakerAccess", "UnusedDeclaration"})
@Alignment
public class SharedPreferencesUtility {
    // Compared with ProviderGroupSite.authCode in isCvsProviderSitePresent and looked up among
    // enrolled sites in showCVSBanner.
    public static final String CVS_AUTH_CODE = "cvs";
    // This value and the next two are the only ones setGlucoseDataSource stores; any other string
    // is logged and dropped.
    public static final String DATA_SOURCE_EGV = "cgm";
    public static final String DATA_SOURCE_BG = "bg";
    public static final String DATA_SOURCE_NOT_SPECIFIED = "not_specified";
    private static final Logging logger = Logging.getLoggerForThisClass();
    // Passed with the file name to SecurePreferences when the shared instance is first built.
    private static final String PREFERENCES_PASSWORD = "PREFERENCES_PASSWORD_PLACEHOLDER";
    private static final String PROVIDER_GROUP_SITES = "provider_group_sites";
    private static final String SIGNUP_PROCONNECT_PROVIDER_NAME = "signup_proconnect_provider_name";
    private static final String METER_KEY = "meter";
    private static final String LAST_SYNC_KEY = "last_sync_date";
    private static final String COOKIE_KEY = "cookie_key";
    private static final String COOKIES_KEY = "cookies_key";
    private static final String GK_USER_KEY = "gkuser";
    private static final String DEVICE_GUID_KEY = "device_guid";
    // Used as a prefix with the user id appended, so user "42" reads and writes the key
    // "getParams42" and each user keeps separate data.
    private static final String GET_PARAMS = "getParams";
    // Prefix with the user id appended, as for GET_PARAMS, giving one migration flag per user.
    private static final String MIGRATED_GET_PARAMS = "migratedGetParams";
    private static final String IS_DEPRECATED = "is_deprecated";
    private static final String LAST_SELECTED_DEVICES = "last_selected_devices";
    // Holds a JSON object whose keys come from getKeyForDevice and whose values are each a
    // RecalledDevice serialized to JSON.
    private static final String DEVICE_RECALLED_MAP = "device_recalled_map";
    // JSON map keyed by device type and BLE address, each value a serialized
    // BleCommunicationError.
    private static final String BLE_COMMUNICATION_ERROR_MAP = "ble_communication_error_map";
    // JSON map keyed by device guid, each value a serialized InactiveDevice; it replaces the plain
    // string set kept under "inactive_devices".
    private static final String INACTIVE_DEVICES_MAP = "inactive_devices_map";
    // JSON map keyed by "uniqueName.serial", each value a serialized DeviceMetadata or one of its
    // subclasses.
    private static final String DEVICE_METADATA_MAP = "device_metadata_map";
    private static final String DIAGNOSTICS_MODE_KEY = "diagnostics_mode";
    private static final String SYNC_EXCEPTION = "sync_exception";
    private static final String MSB_VS_MSC_DIALOG = "msb_vs_msc_dialog";
    private static final String MSB_VS_MSC_USER_SELECTED = "msb_vs_msc_user_touched";

    // The serial number is appended, so each device has its own stored connection type.
    private static final String MULTI_DEVICE_TRANSFER_TYPE = "multi_device_transfer_type_";

    // Checked first by getMigratedGlucoseDataSource; the REACT_GLUCOSE_DATA_SOURCE value is used
    // only when this key has none.
    private static final String GLUCOSE_DATA_SOURCE = "glucoseDataSource";
    private static final String REACT_GLUCOSE_DATA_SOURCE = "react_glucose_data_source";

    private static final String PRO_CONNECT_CODE = "pro_connect_code";
    // JSON map from a caller-chosen cache key to an injection pen name.
    private static final String SOLOSMART_INSULIN_SELECTION_CACHE = "solosmart_insulin_selection_cache";
    private static final String PROVIDER_COOKIE_KEY = "provider_cookie_key";
    private static final String CLOUD_CONNECTIONS = "cloud_devices";
    private static final String PARTNER_CONSENTS = "partner_consents";

    // e-fax tracking
    private static final String EFAX_1 = "efax_1";
    // EFAX_1, EFAX_2 and EFAX_3 are three slots of epoch-millisecond timestamps, filled by
    // putNewEFaxTimestamp and checked by checkOverThreeEFaxes.
    private static final String EFAX_2 = "efax_2";
    private static final String EFAX_3 = "efax_3";

    // Built on the first getSecureInstance call and returned to every caller after that, whatever
    // context they pass.
    private static SharedPreferences sSecureInstance;

    // Combines the stored server offset with the last sync date through GKObjectDateUtil;
    // putGKUser uses the result as updatedAt for user-made edits.
    public static long getModificationTimestamp(Context context) {
        return GKObjectDateUtil.getModificationTime(AppPreferences.getServerOffset(context), AppPreferences.getLastSyncDate(context));
    }

    // Whether a test is running is checked only on the first call, so the choice between mock and
    // real storage holds for the rest of the process.
    @Singleton
    public static SharedPreferences getSecureInstance(Context context) {
        if (sSecureInstance == null) {
            if (MockUtil.isRunningTest()) {
                sSecureInstance = new MockSharedPreferences();
                MockSharedPreferences.fillMockData(context);
            } else {
                // Uses the application context so the process-wide instance doesn't keep the
                // caller's Activity alive.
                sSecureInstance = new SecurePreferences(context.getApplicationContext(), PREFERENCES_PASSWORD, "garvelin_prefs.xml");
            }
        }
        return sSecureInstance;
    }

    // Copies each entry of the default SharedPreferences into the secure instance under the same
    // key and type, then empties the old file and records that migration ran. The secure commit
    // comes before the old file is cleared, so the values are written to the new store before the
    // only other copy is removed.
    public static void migratePrefs(Context context) {
        logger.d("Starting shared preferences migration");
        SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences secureInstance = SharedPreferencesUtility.getSecureInstance(context);
        SharedPreferences.Editor secureEditor = secureInstance.edit();

        Map<String, ?> keys = oldPref.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            if (value instanceof String) {
                secureEditor.putString(key, (String) value);
            } else if (value instanceof Set<?>) {
                // SharedPreferences only stores string sets, so the unchecked cast matches what
                // getAll can return.
                secureEditor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                secureEditor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                secureEditor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                secureEditor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                secureEditor.putBoolean(key, (Boolean) value);
            }
        }

        // commit writes synchronously, so the copied values are on disk before the old store is
        // cleared below.
        secureEditor.commit();

        // The counts can differ when the secure store already held keys of its own, since those
        // add to the new total.
        logger.d("Shared prefs migration complete, old entries: " + oldPref.getAll().size() + ", new entries: " + secureInstance.getAll().size());

        oldPref.edit().clear().commit();
        // The flag is recorded last, after the old entries are gone.
        AppPreferences.setDidMigratePrefs(context);
    }

    // Stores an Environment as its suffix string and rebuilds it with Environment.fromSuffix. The
    // Object overloads cast and pass on to the typed ones, and put needs a non-null value because
    // it calls getSuffix.
    public static class EnvironmentString {

        public Object put(Object value) {
            return put((Environment) value);
        }

        public String put(Environment value) {
            return value.getSuffix();
        }

        public Object get(Object stored) {
            return get((String) stored);
        }

        public Environment get(String stored) {
            return Environment.fromSuffix(stored);
        }
    }

    // Stores a Date as epoch milliseconds; get turns a null stored value into 0, so it returns a
    // Date at the epoch rather than null.
    public static class NonNullDateLong {
        public Object put(Object value) {
            return put((Date) value);
        }

        public Long put(Date value) {
            return value.getTime();
        }

        public Object get(Object stored) {
            return get((Long) stored);
        }

        public Date get(Long stored) {
            long longVal = stored != null ? stored : 0;
            Date date = new Date(longVal);
            return date;
        }
    }

    // Writes a null Date as 0L and reads 0 back as null, so a Date that is exactly at the epoch is
    // also read back as null.
    public static class NullableDateLong {
        public Object put(Object value) {
            return put((Date) value);
        }

        public Long put(Date value) {
            return value != null ? value.getTime() : 0L;
        }

        public Object get(Object stored) {
            return get((Long) stored);
        }

        public Date get(Long stored) {
            if (stored == 0) {
                return null;
            } else {
                return new Date(stored);
            }
        }
    }

    // JSON converter for AppConfig; the whole conversion is inherited from JsonableToString.
    public static class AppConfigString extends JsonableToString<AppConfig> {
        public AppConfigString() {
            super(AppConfig.class);
        }
    }

    // Stores a TimeFrame by its toString and reads it with valueOf. That round-trips only while
    // toString returns the constant name, because valueOf throws IllegalArgumentException for any
    // other string.
    public static class TimeFrameString {
        public Object put(Object value) {
            return put((DateUtil.TimeFrame) value);
        }

        public String put(DateUtil.TimeFrame value) {
            return value.toString();
        }

        public Object get(Object stored) {
            return get((String) stored);
        }

        public DateUtil.TimeFrame get(String stored) {
            return DateUtil.TimeFrame.valueOf(stored);
        }
    }

    // Groups the CareLink preference key with its field declarations and their removal on logout.
    @Alignment
    static public class CareLink {
        private static final String CARELINK_TEST_METER = "carelink_test_meter";

        public static boolean getCareLinkTest(Context context) {
            return false;
        }
        /**
         * Writes under CARELINK_TEST_METER through AppPreferences.
         */
        public static void putCareLinkTest(Context context, boolean value) {
            AppPreferences.setBooleanPreference(context, CARELINK_TEST_METER, value);
        }

        /**
         * Only queues the removal on the caller's editor; clearDataForLogout commits it together
         * with the other logout removals.
         */
        public static void clear(SharedPreferences.Editor editor) {
            editor.remove(CARELINK_TEST_METER);
        }

        @Alignment
        static public class CareLinkPumpIndices {
            @PreferenceField
            int requestedPartialSyncMonths;
            @PreferenceField
            int lastHistoryPageNumber;
            @PreferenceField
            int lastGlucoseHistoryPageNumber;
        }
        @PreferenceField
        String serialNumber;
        @PreferenceField
        boolean inFlow;
        @PreferenceField
        String username;
    }

    // Kiosk-mode settings: field declarations plus the stored provider, the print options and the
    // timeout-resume timestamp.
    @Alignment
    static public class Kiosk {
        @PreferenceField
        boolean acceptTermsOfUse;
        @PreferenceField
        DateUtil.TimeFrame timeFrame;
        @PreferenceField
        boolean inDeviceSync;
        @PreferenceField
        BloodGlucoseUnits unitPreference;
        @PreferenceField
        boolean isNewUser;
        @PreferenceField
        boolean isKiosk;
        @PreferenceField
        boolean mrnShow;
        @PreferenceField
        boolean mrnRequired;
        @PreferenceField
        boolean typeOfDiabetesShow;
        @PreferenceField
        boolean typeOfDiabetesRequired;
        @PreferenceField
        boolean phoneNumberShow;
        @PreferenceField
        boolean phoneNumberRequired;
        // GKProvider parameters
        private static final String GK_PROVIDER_KEY = "kiosk_gk_provider";
        private static final String KIOSK_TIMEOUT_RESUME_TIMESTAMP = "kiosk_timeout_resume_timestamp";
        /**
         * printFormat and requireEmail are final, so their only values are the ones the Kiosk
         * constructor assigns (30 and true).
         */
        @PreferenceField
        final int printFormat;
        @PreferenceField
        final boolean requireEmail;
        private static final String KIOSK_PRINT_OPTIONS = "kiosk_print_options";

        public Kiosk() {
            printFormat = 30;
            requireEmail = true;
        }

        /**
         * Removes GK_USER_KEY directly from the secure instance and commits at once.
         */
        public static void clearKioskUser(Context context) {
            SharedPreferences.Editor editor = getSecureInstance(context).edit();
            editor.remove(GK_USER_KEY);
            editor.commit();
        }

        /**
         * Reads the provider JSON, which gives null when nothing is stored. If the parsed object
         * has no groupName, the same JSON is parsed again in the GKProviderV1 layout, its
         * garvelinCode, groupName and siteName are copied over, and the result is written back.
         * The write-back means the next read already has groupName and skips this step.
         */
        public static GKProvider getGKProvider(Context context) {
            String jsonObject = AppPreferences.getStringPreference(context, GK_PROVIDER_KEY, null);
            if (jsonObject == null) {
                return null;
            }

            Gson gson = new Gson();
            GKProvider provider = gson.fromJson(jsonObject, GKProvider.class);
            if (provider != null && provider.groupName == null) {
                // Migrate using old object
                GKProvider.GKProviderV1 providerV1 = gson.fromJson(jsonObject, GKProvider.GKProviderV1.class);
                provider.garvelinCode = providerV1.garvelinCode;
                provider.groupName = providerV1.groupName;
                provider.siteName = providerV1.siteName;
                putGKProvider(context, provider);
            }

            return provider;
        }

        /**
         * Serializes with the declared GKProvider type, so the stored JSON has the layout
         * getGKProvider parses first.
         */
        public static void putGKProvider(Context context, GKProvider provider) {
            Gson gson = new Gson();
            String json = gson.toJson(provider, GKProvider.class);
            AppPreferences.setStringPreference(context, GK_PROVIDER_KEY, json);
        }

        /**
         * Returns an empty set when nothing is stored. Each stored string goes through valueOf, so
         * a name that no longer matches a ShareReportOption constant throws
         * IllegalArgumentException.
         */
        public static Set<ShareReportOption> getKioskPrintOptions(Context context) {
            SharedPreferences prefs = getSecureInstance(context);
            Set<String> stringValues = prefs.getStringSet(Kiosk.KIOSK_PRINT_OPTIONS, new HashSet<String>());

            Set<ShareReportOption> shareOptions = new HashSet<>(stringValues.size());

            for (String str : stringValues) {
                shareOptions.add(ShareReportOption.valueOf(str));
            }

            return shareOptions;
        }

        /**
         * Writes each option's toString, which getKioskPrintOptions reads back with valueOf, so
         * the two only round-trip while toString returns the constant name.
         */
        public static void putKioskPrintOptions(Context context, Set<ShareReportOption> options) {
            Set<String> stringValues = new HashSet<>(options.size());

            for (ShareReportOption option : options) {
                stringValues.add(option.toString());
            }

            SharedPreferences.Editor editor = getSecureInstance(context).edit();
            editor.putStringSet(Kiosk.KIOSK_PRINT_OPTIONS, stringValues);
            editor.commit();
        }

        /**
         * When no timestamp is stored, the current time is returned, so a missing value reads as
         * "now".
         */
        public static long getKioskTimeoutResumeTimestamp(Context context) {
            return AppPreferences.getLongPreference(context, KIOSK_TIMEOUT_RESUME_TIMESTAMP, System.currentTimeMillis());
        }

        public static void putKioskTimeoutResumeTimestamp(Context context, long timestamp) {
            AppPreferences.setLongPreference(context, KIOSK_TIMEOUT_RESUME_TIMESTAMP, timestamp);
        }
    }

    // Final fields get their starting values in the constructor; the non-final ones keep Java
    // defaults (false, 0 or null) until set.
    @PreferenceField
    final float lastScanPosition;

    @PreferenceField
    final boolean pushEnabled;

    @PreferenceField
    final boolean dayViewShowtutorial;

    @PreferenceField
    final String quickAddInsulin;

    @PreferenceField
    final String quickAddMedication;

    @PreferenceField
    final boolean hypoShowTooltip;

    @PreferenceField
    final boolean foodSearchToolTip;

    @PreferenceField
    final boolean quickAddToolTip;

    @PreferenceField
    final boolean mealTimesToolTip;

    @PreferenceField
    Date appOpenTimestamp;

    @PreferenceField
    String enrollmentStartedTimestamp;

    @PreferenceField
    int numberOfNewMessagesOnClose;

    @PreferenceField
    long serverOffset;

    @PreferenceField
    final long lastSyncTime;

    @PreferenceField
    final boolean exerciseBarGraphOpen;
    @PreferenceField
    final boolean stepsBarGraphOpen;
    @PreferenceField
    final boolean insulinBarGraphOpen;
    @PreferenceField
    final boolean carbBarGraphOpen;
    @PreferenceField
    final boolean weightGraphOpen;
    @PreferenceField
    final boolean alarmPermissionDialogShown;
    @PreferenceField
    final boolean bloodPressureGraphOpen;

    @PreferenceField
    final int dayCount;

    @PreferenceField
    String lastLoggedInAccount;

    @PreferenceField
    String fragmentTypeString;

    @PreferenceField
    boolean meterAvailablePreference;

    @PreferenceField
    boolean commErrorPreference;

    @PreferenceField
    boolean finishedLoggingIn;

    @PreferenceField
    String deviceParameters;

    @PreferenceField
    String appVersion;

    @PreferenceField
    Set<String> dismissedTooltips;

    @PreferenceField
    Set<String> connectedIGlucoseDevices;

    @PreferenceField
    String cppStartedTimestamp;

    @PreferenceField
    boolean dontShowThisMessageAgainVideoTutorial;

    @PreferenceField
    String eversenseLastSyncTimestamp;

    @PreferenceField
    boolean eversenseConnected;

    @PreferenceField
    String graphsEndDateString;

    @PreferenceField
    String omnipodDashCloudStatus;

    @PreferenceField
    String omnipodDashCloudSyncTimestamp;

    @PreferenceField
    boolean addEventValuePropAlreadyShown;
    @PreferenceField
    String analyzerUrl;
    @PreferenceField
    String apiBaseUrl;
    @PreferenceField
    AppConfig appConfig;
    @PreferenceField
    boolean bannerClosed;
    @PreferenceField
    Set<String> bleMeterAddresses;
    @PreferenceField
    boolean bleMeterShouldGetUnits;
    @PreferenceField
    boolean changedValueOfMscSwitch;
    @PreferenceField
    CompatiblePenList compatiblePenList;
    @PreferenceField
    String cookie;
    // getCookiesString reads the stored jar through AppPreferences.getCookieJar and falls back to
    // the single cookie string when the jar is empty.
    @PreferenceField
    CookieJar cookies;
    @PreferenceField
    boolean cvsBannerClosed;
    @PreferenceField
    String databasePlainText;
    @PreferenceField
    DeviceList deviceList;
    @PreferenceField
    boolean didMigrate;
    @PreferenceField
    Set<String> dismissedClinicCards;
    @PreferenceField
    boolean dismissedHowToUseGraph;
    @PreferenceField
    Set<String> dismissedStatCards;
    @PreferenceField
    Set<String> dismissedValueProps;
    @PreferenceField
    Set<String> dissmisedClientAlertDialogs;
    @PreferenceField
    Set<String> enrolledSites;
    @PreferenceField
    long enrollmentCompletedTimestamp;
    @PreferenceField
    Set<String> enrollmentMedications;
    @PreferenceField
    boolean enrollmentStarted;
    @PreferenceField
    GKUser.EnrollmentType enrollmentType;
    @PreferenceField
    boolean firstMobileLogin;
    @PreferenceField
    GenericEnrollmentData genericEnrollmentData;
    @PreferenceField
    String genericEnrollmentUrl;
    @PreferenceField
    boolean getStartedScreenShown;
    @PreferenceField
    Set<String> goalsCompletedWithUploader;
    @PreferenceField
    boolean isDeprecated;
    @PreferenceField
    String learnModuleAccessedTimestamp;
    @PreferenceField
    Set<String> loggedArrivedHw;
    @PreferenceField
    MedicationProfile medicationProfile;
    @PreferenceField
    boolean medicationReferencesUpgraded;
    @PreferenceField
    String msbAddress;
    @PreferenceField
    String oAuthToken;
    @PreferenceField
    String oAuthTokenSecret;
    @PreferenceField
    String omnipodMiddlewareUrl;
    @PreferenceField
    String providerCookie;
    @PreferenceField
    PumpCgmCalculationMethod pumpCgmCalculationMethod;
    @PreferenceField
    Environment selectedEnvironment;
    @PreferenceField
    boolean shouldCheckHypoOnStart;
    @PreferenceField
    boolean showDialogHistory;
    @PreferenceField
    int statsIndex;
    @PreferenceField
    boolean syncValuePropAlreadyShown;
    @PreferenceField
    boolean termsOfUseAccepted;
    @PreferenceField
    boolean testMeterInRelease;
    @PreferenceField
    Set<String> trackingComponentClosedIds;
    @PreferenceField
    boolean usbCNeeded;
    @PreferenceField
    boolean userAcceptedRootRisk;
    @PreferenceField
    String verifyUserList;
    @PreferenceField
    String webAppUrl;
    @PreferenceField
    boolean writingAudioSamplesToDisk;

    @PreferenceField
    boolean messageNotifications;
    @PreferenceField
    final boolean hasHardwareAlready;
    @PreferenceField
    final long lastResyncTooltipTime;
    @PreferenceField
    final boolean backgroundBleSyncing;
    @PreferenceField
    final boolean locationDisclosureShown;
    @PreferenceField
    final int dexcomTransmitterDaysUntilExpiration;
    @PreferenceField
    final int dexcomTransmitterLastNotificationSent;
    @PreferenceField
    final long dexcomTransmitterLastInvalidEgvTime;
    @PreferenceField
    final int preferredUnitOfMeasure;
    @PreferenceField
    final String defaultWeightUnit;
    @PreferenceField
    boolean hasMigratedToSqlCipher4;
    @PreferenceField
    final int majorityAge;
    @PreferenceField
    final boolean isMinor;
    @PreferenceField
    final boolean guardianConsented;
    @PreferenceField
    final String guardianEmail;
    @PreferenceField
    final boolean showOnboardingForMinor;
    @PreferenceField
    final boolean dismissedDiagnosticsConsentPrompt;
    @PreferenceField
    final boolean c4cMigrationWelcomeFlowStarted;
    @PreferenceField
    final boolean goalMigrationExecuted;
    @PreferenceField
    final boolean ignoreBackendCloudConfig;
    @PreferenceField
    final boolean userVisitedPodderCentral;
    @PreferenceField
    final boolean dontShowAgainHediaWarning;

    // Sets the starting values of the final fields. lastSyncTime and lastResyncTooltipTime start
    // at DateUtil.distantPastTime, several ints start at -1, and
    // dexcomTransmitterLastInvalidEgvTime starts at 0.
    public SharedPreferencesUtility() {
        lastScanPosition = -1;
        pushEnabled = true;
        dayViewShowtutorial = true;
        quickAddInsulin = "Insulin";
        quickAddMedication = "Medication";
        hypoShowTooltip = true;
        foodSearchToolTip = true;
        quickAddToolTip = true;
        mealTimesToolTip = true;
        lastSyncTime = DateUtil.distantPastTime;
        exerciseBarGraphOpen = true;
        stepsBarGraphOpen = true;
        insulinBarGraphOpen = true;
        carbBarGraphOpen = true;
        weightGraphOpen = false;
        alarmPermissionDialogShown = false;
        bloodPressureGraphOpen = false;
        dayCount = 30;
        messageNotifications = true;
        hasHardwareAlready = true;
        lastResyncTooltipTime = DateUtil.distantPastTime;
        backgroundBleSyncing = true;
        locationDisclosureShown = false;
        dexcomTransmitterDaysUntilExpiration = -1;
        dexcomTransmitterLastNotificationSent = -1;
        dexcomTransmitterLastInvalidEgvTime = 0L;
        preferredUnitOfMeasure = -1;
        defaultWeightUnit = null;
        hasMigratedToSqlCipher4 = false;
        majorityAge = -1;
        isMinor = false;
        guardianConsented = false;
        guardianEmail = null;
        showOnboardingForMinor = false;
        dismissedDiagnosticsConsentPrompt = false;
        c4cMigrationWelcomeFlowStarted = false;
        goalMigrationExecuted = false;
        ignoreBackendCloudConfig = false;
        userVisitedPodderCentral = false;
        dontShowAgainHediaWarning = false;
    }

    // Removes both the single cookie string and the cookie jar, so getCookiesString has nothing
    // left under either key.
    public static void clearCookie(Context context) {
        AppPreferences.removePreference(context, COOKIE_KEY);
        AppPreferences.removePreference(context, COOKIES_KEY);
    }

    // Uses the cookie jar when it holds entries and the single cookie string otherwise. The jar's
    // pairs are joined as name=value with "; " between them, so entries a→1 and b→2 give "a=1;
    // b=2", in the order the jar iterates.
    public static String getCookiesString(Context context) {
        CookieJar cookies = AppPreferences.getCookieJar(context);

        if (cookies == null || cookies.isEmpty()) {
            return AppPreferences.getCookieKey(context);
        } else {
            return StringUtility.join(Stream.of(cookies).map(pair -> pair.getKey() + "=" + pair.getValue()).toList(), "; ");
        }
    }

    public static void clearLastSyncKey(Context context) {
        AppPreferences.removePreference(context, LAST_SYNC_KEY);
    }

    public static void clearProviderCookie(Context context) {
        AppPreferences.removePreference(context, PROVIDER_COOKIE_KEY);
    }

    // Creates a random UUID on first use and stores it, so later calls return the same GUID.
    // clearDataForLogout removes DEVICE_GUID_KEY, so the next call after a logout creates a new
    // one.
    public static String getDeviceGuid(Context context) {
        String deviceGuid = AppPreferences.getStringPreference(context, DEVICE_GUID_KEY, null);

        if (deviceGuid == null) {
            deviceGuid = UUID.randomUUID().toString();
            AppPreferences.setStringPreference(context, DEVICE_GUID_KEY, deviceGuid);
        }

        return deviceGuid;
    }

    // Reads and writes use the key GET_PARAMS followed by the user id, so each user's JSON is
    // separate; null is returned when nothing is stored.
    public static String getGetParamsJson(Context context, String userId) {
        return AppPreferences.getStringPreference(context, GET_PARAMS + userId, null);
    }

    public static void putGetParamsJson(Context context, String userId, String json) {
        AppPreferences.setStringPreference(context, GET_PARAMS + userId, json);
    }

    // Returns false until putMigratedGetParams stores a value for this user.
    public static boolean hasMigratedGetParams(Context context, String userId) {
        return AppPreferences.getBooleanPreference(context, MIGRATED_GET_PARAMS + userId, false);
    }

    public static void putMigratedGetParams(Context context, String userId, boolean value) {
        AppPreferences.setBooleanPreference(context, MIGRATED_GET_PARAMS + userId, value);
    }

    // Logout clearing runs in a fixed order: stored data, then tutorial flags, then BLE unpairing
    // outside kiosk mode, then reminder alarms, then the GetParamManager values. In kiosk mode the
    // Bluetooth address and its pairing are kept.
    public static void clearAllLogbook(Context context, UnpairBleHandler unpairBleHandler) throws SQLException {
        clearDataForLogout(context);
        clearTutorialPreferences(context);

        // Keep Bluetooth address on kiosk
        if (!AppPreferences.KioskPreferences.isKioskMode(context)) {
            unpairMsb(context, unpairBleHandler);
        }

        Context appContext = context.getApplicationContext();

        // Alarms are cancelled with the application context, not the caller's context.
        AlarmUtility.cancelAllReminderAlarms(appContext);

        GetParamManager.lastUpdatedAt().clear(context);
        GetParamManager.lastGuid().clear(context);
    }

    // The handler receives the stored address before it is set to null; swapping the two steps
    // would pass null to removePairing.
    public static void unpairMsb(Context context, UnpairBleHandler handler) {
        handler.removePairing(AppPreferences.getBluetoothAddress(context));
        AppPreferences.setBluetoothAddress(context, null);
    }

    // Removes the meter key and the stored sync devices. When asked, it also sets the user's
    // meterUnits to 0 and saves the user again. That save only happens when a user exists, and
    // putGKUser marks it as a user edit.
    public static void clearData(Context context, boolean shouldClearUnitPreferences) {
        AppPreferences.removePreference(context, METER_KEY);
        SyncDeviceStorageManager.removeDevices(context);

        if (shouldClearUnitPreferences) {
            GKPreferences prefs = getGKPreferences(context);

            if (prefs != null) {
                prefs.meterUnits = 0;
                putGKPreferences(context, prefs);
            }
        }
    }

    // Runs AppPreferences.clearAllData first, then queues removal of the listed secure-store keys
    // on one editor. CareLink and SyncDeviceStorageManager add their own removals to that same
    // editor, and a single commit at the end applies them together.
    public static void clearDataForLogout(Context context) {
        AppPreferences.clearAllData(context);

        SharedPreferences.Editor editor = SharedPreferencesUtility.getSecureInstance(context).edit();
        editor.remove(METER_KEY);
        editor.remove(COOKIE_KEY);
        editor.remove(COOKIES_KEY);
        editor.remove(DEVICE_GUID_KEY);
        editor.remove(GK_USER_KEY);
        editor.remove(PRO_CONNECT_CODE);
        editor.remove(IS_DEPRECATED);
        editor.remove(SYNC_EXCEPTION);
        editor.remove(PROVIDER_GROUP_SITES);
        editor.remove(MSB_VS_MSC_DIALOG);
        editor.remove(MSB_VS_MSC_USER_SELECTED);
        editor.remove(GLUCOSE_DATA_SOURCE);
        editor.remove(REACT_GLUCOSE_DATA_SOURCE);
        editor.remove(LAST_SELECTED_DEVICES);
        editor.remove(SOLOSMART_INSULIN_SELECTION_CACHE);

        SyncDeviceStorageManager.clearValidicStatusPreference(editor);

        CareLink.clear(editor);
        SyncDeviceStorageManager.clear(editor);

        editor.commit();
    }

    // Uses the same getKeyForDevice key that putRecalledDevice writes, then saves the smaller map
    // back.
    public static void clearRecalledDevice(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        Map<String, String> recalledDeviceMap = getDeviceRecallMap(context);
        recalledDeviceMap.remove(getKeyForDevice(syncDeviceType, serialNumber));
        putDeviceRecallMap(context, recalledDeviceMap);
    }

    // Builds the key with the same "%s.%s" pattern as getKeyForDevice, so it matches the entries
    // written by putDeviceMetadata.
    public static void clearDeviceMetadata(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        HashMap<String, String> metadataMap = getDeviceMetadataMap(context);
        metadataMap.remove(String.format("%s.%s", syncDeviceType.uniqueName, serialNumber));
        putDeviceMetadataMap(context, metadataMap);
    }

    // Loads the whole metadata map, replaces or adds this device's JSON, and writes the whole map
    // back; a second call for the same device overwrites the earlier entry.
    public static void putDeviceMetadata(Context context, SyncDeviceType syncDeviceType, String serialNumber, DeviceMetadata metadata) {
        HashMap<String, String> metaMap = getDeviceMetadataMap(context);

        Gson gson = new Gson();
        String metadataAsString = gson.toJson(metadata);

        metaMap.put(String.format("%s.%s", syncDeviceType.uniqueName, serialNumber), metadataAsString);
        putDeviceMetadataMap(context, metaMap);
    }

    // Two device types have their own metadata classes and are parsed into them, so callers can
    // cast the result; every other type is parsed as plain DeviceMetadata. null is returned when
    // the device has no entry.
    public static DeviceMetadata getDeviceMetadata(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        Map<String, String> deviceMetadataMap = getDeviceMetadataMap(context);
        String key = String.format("%s.%s", syncDeviceType.uniqueName, serialNumber);
        String metadataAsString = deviceMetadataMap.get(key);
        if (metadataAsString == null) {
            return null;
        } else {
            Gson gson = new Gson();

            if (syncDeviceType == SyncDeviceType.TEMPO_SMART_BUTTON) {
                return gson.fromJson(metadataAsString, LillyTempoMetadata.class);
            } else if (syncDeviceType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
                return gson.fromJson(metadataAsString, DialoqMetadata.class);
            } else {
                return gson.fromJson(metadataAsString, DeviceMetadata.class);
            }
        }
    }


    public static void putDeviceMetadataMap(Context context, HashMap<String, String> map) {
        String mapAsString = new Gson().toJson(map);
        AppPreferences.setStringPreference(context, DEVICE_METADATA_MAP, mapAsString);
    }

    // The raw cast holds because getMapFromJson returns either a new HashMap or Gson's parse into
    // HashMap<String, String>.
    public static HashMap<String, String> getDeviceMetadataMap(Context context) {
        String mapAsString = AppPreferences.getStringPreference(context, DEVICE_METADATA_MAP, null);
        return (HashMap) getMapFromJson(mapAsString);
    }

    // Removes both the plain and the "_usb" tutorial flags for every device type with a single
    // commit.
    public static void clearTutorialPreferences(Context context) {
        SharedPreferences.Editor editor = getSecureInstance(context).edit();
        clearTutorialPreference(editor);
        clearUsbTutorialPreference(editor);
        editor.commit();
    }

    // The tutorial flag key is the bare uniqueName, the same key putTutorialPreference writes.
    private static void clearTutorialPreference(SharedPreferences.Editor editor) {
        SyncDeviceType[] syncDeviceTypes = SyncDeviceType.values();

        for (SyncDeviceType syncDeviceType : syncDeviceTypes) {
            editor.remove(syncDeviceType.uniqueName);
        }
    }

    private static void clearUsbTutorialPreference(SharedPreferences.Editor editor) {
        SyncDeviceType[] syncDeviceTypes = SyncDeviceType.values();

        for (SyncDeviceType syncDeviceType : syncDeviceTypes) {
            editor.remove(syncDeviceType.uniqueName + "_usb");
        }
    }

    // NO_METER gives false. For any other meter, a missing entry in the map counts as true, so the
    // tutorial shows until a flag is stored.
    public static boolean doShowTutorialForCurrentMeter(Context context) {
        SyncDeviceType currentMeter = getMeterPreference(context);
        boolean showTutorial = false;

        if (currentMeter != SyncDeviceType.NO_METER) {
            TreeMap<String, Boolean> map = AppPreferences.getTutorialPreferencesMap(context);
            Boolean result = map.get(currentMeter.uniqueName);
            showTutorial = (result != null) ? result : true;
        }

        return showTutorial;
    }

    // Same rule as doShowTutorialForCurrentMeter, but for the meter passed in rather than the
    // stored one.
    public static boolean doShowTutorialForDevice(Context context, SyncDeviceType meter) {
        boolean showTutorial = false;

        if (meter != SyncDeviceType.NO_METER) {
            TreeMap<String, Boolean> map = AppPreferences.getTutorialPreferencesMap(context);
            Boolean result = map.get(meter.uniqueName);
            showTutorial = (result != null) ? result : true;
        }

        return showTutorial;
    }

    // A missing entry gives false here, not true. getUsbCableTutorialPreferencesMap already fills
    // in true for every supported USB type, so a type only has no entry when it is unsupported or
    // doesn't use USB.
    public static boolean doShowUsbCableTutorialForSyncDevice(Context context, SyncDeviceType meter) {
        boolean showTutorial = false;

        if (meter != SyncDeviceType.NO_METER) {
            TreeMap<SyncDeviceType, Boolean> map = getUsbCableTutorialPreferencesMap(context);
            Boolean result = map.get(meter);
            showTutorial = result != null && result;
        }

        return showTutorial;
    }

    // Only device types with supportedThisRelease get an entry, and a type with no stored flag
    // gets true.
    public static TreeMap<String, Boolean> getTutorialPreferencesMap(Context context) {
        TreeMap<String, Boolean> treeMap = new TreeMap<>();
        SharedPreferences prefs = getSecureInstance(context);
        SharedPreferences.Editor editor = prefs.edit();

        SyncDeviceType[] syncDeviceTypes = SyncDeviceType.values();

        for (SyncDeviceType syncDeviceType : syncDeviceTypes) {
            if (syncDeviceType.supportedThisRelease) {
                treeMap.put(syncDeviceType.uniqueName, prefs.getBoolean(syncDeviceType.uniqueName, true));
            }
        }

        editor.commit();

        return treeMap;
    }

    // Filters on supportedThisRelease and usesUsb(). The TreeMap is keyed by the enum, so its
    // entries follow the enum's declaration order.
    private static TreeMap<SyncDeviceType, Boolean> getUsbCableTutorialPreferencesMap(Context context) {
        TreeMap<SyncDeviceType, Boolean> treeMap = new TreeMap<>();
        SharedPreferences prefs = getSecureInstance(context);
        SharedPreferences.Editor editor = prefs.edit();
        SyncDeviceType[] syncDeviceTypes = SyncDeviceType.values();

        for (SyncDeviceType syncDeviceType : syncDeviceTypes) {
            if (syncDeviceType.supportedThisRelease && syncDeviceType.usesUsb()) {
                treeMap.put(syncDeviceType, prefs.getBoolean(syncDeviceType.uniqueName + "_usb", true));
            }
        }

        editor.commit();

        return treeMap;
    }

    // The key is the bare uniqueName, the same key clearTutorialPreference removes and
    // getTutorialPreferencesMap reads.
    public static void putTutorialPreference(Context context, String uniqueName, boolean doShowTutorial) {
        SharedPreferences.Editor editor = getSecureInstance(context).edit();
        editor.putBoolean(uniqueName, doShowTutorial);
        editor.commit();
    }

    public static void putShowUsbCableTutorialPreference(Context context, SyncDeviceType meter, boolean doShowTutorial) {
        SharedPreferences.Editor editor = getSecureInstance(context).edit();
        editor.putBoolean(meter.uniqueName + "_usb", doShowTutorial);
        editor.commit();
    }

    // Passes null to DeviceListManager.getByName when no meter is stored; the device type returned
    // is whatever that lookup gives for the name.
    public static SyncDeviceType getMeterPreference(Context context) {
        String meterName = AppPreferences.getStringPreference(context, METER_KEY, null);
        return DeviceListManager.getByName(context, meterName);
    }

    public static void putMeterPreference(Context context, SyncDeviceType meter) {
        AppPreferences.setStringPreference(context, METER_KEY, meter.uniqueName);
    }

    // Any stored value other than FULL's, and a missing value, give ALWAYS_ON, so only two modes
    // can come back.
    public static Logging.DiagnosticsMode getDiagnosticsModePreference(Context context) {
        int value = AppPreferences.getIntPreference(context, DIAGNOSTICS_MODE_KEY, Logging.DiagnosticsMode.ALWAYS_ON.getValue());

        if (value == Logging.DiagnosticsMode.FULL.getValue()) {
            return Logging.DiagnosticsMode.FULL;
        } else {
            return Logging.DiagnosticsMode.ALWAYS_ON;
        }
    }

    public static void putDiagnosticsModePreference(Context context, Logging.DiagnosticsMode diagnosticsMode) {
        AppPreferences.setIntPreference(context, DIAGNOSTICS_MODE_KEY, diagnosticsMode.getValue());
    }

    // A null connection type is stored as an empty string. When read back, that string fails
    // valueOf and getMultiDeviceTransferTypePreference returns null.
    public static void putMultiDeviceTransferTypePreference(Context context, FensalorConnectionType connectionType, String serialNumber) {
        AppPreferences.setStringPreference(context, MULTI_DEVICE_TRANSFER_TYPE + serialNumber, connectionType != null ? connectionType.name() : "");
    }

    public static FensalorConnectionType getMultiDeviceTransferTypePreference(Context context, String serialNumber) {
        String connectionTypeString = AppPreferences.getStringPreference(context, MULTI_DEVICE_TRANSFER_TYPE + serialNumber, null);

        if (connectionTypeString == null) {
            return null;
        }

        try {
            // Any name that is not a current FensalorConnectionType constant returns null after
            // logging. It does not throw.
            FensalorConnectionType connectionType = FensalorConnectionType.valueOf(connectionTypeString);
            return connectionType;
        } catch (IllegalArgumentException e) {
            logger.e("Failed to get FensalorConnectionType from connectionType: " + connectionTypeString);
            e.printStackTrace();
            return null;
        }
    }

    // Holds only an exception class name, as written by putSyncException.
    public static String getSyncException(Context context) {
        return AppPreferences.getStringPreference(context, SYNC_EXCEPTION, null);
    }

    // Only the exception's class name is kept, not its message; a null exception stores null.
    public static void putSyncException(Context context, Exception exception) {
        AppPreferences.setStringPreference(context, SYNC_EXCEPTION, exception != null ? exception.getClass().getName() : null);
    }

    // The preferences live inside the stored user, so with no stored user there are none to
    // return.
    public static GKPreferences getGKPreferences(Context context) {
        GKUser user = getGKUser(context);

        if (user == null) {
            return null;
        } else {
            return user.preferences;
        }
    }

    // Reads through AppPreferences.getGKPreferences and gives NOT_SET unless meterUnits equals the
    // MGDL or MMOL value exactly.
    public static BloodGlucoseUnits getUnitPreferences(Context context) {
        GKPreferences prefs = AppPreferences.getGKPreferences(context);
        BloodGlucoseUnits units = BloodGlucoseUnits.NOT_SET;

        if (prefs != null) {
            if (prefs.meterUnits == BloodGlucoseUnits.MGDL.getValue()) {
                units = BloodGlucoseUnits.MGDL;
            } else if (prefs.meterUnits == BloodGlucoseUnits.MMOL.getValue()) {
                units = BloodGlucoseUnits.MMOL;
            }
        }

        return units;
    }

    // When no user is stored, the given preferences are dropped without being saved.
    public static void putGKPreferences(Context context, GKPreferences prefs) {
        GKUser user = getGKUser(context);

        if (user != null) {
            user.preferences = prefs;
            putGKUser(context, user);
        }
    }

    // The server sync runs even when no user is stored and nothing was saved.
    public static void putGKPreferencesAndServerSync(Context context, GKPreferences prefs) {
        GKUser user = getGKUser(context);

        if (user != null) {
            user.preferences = prefs;
            putGKUser(context, user);
        }

        ServerSyncUtility.syncUser(context.getApplicationContext(), null);
    }

    // User Functions
    public static void putGKUserAndServerSync(Context context, GKUser user) {
        if (user != null) {
            putGKUser(context, user);
            ServerSyncUtility.syncUser(context, null);
        }
    }

    // Treats the save as a user edit, so updatedAt and updatedByClient are set.
    public static void putGKUser(Context context, GKUser user) {
        putGKUser(context, user, true);
    }

    // Changes the caller's object in place before saving. A null or "Etc/UTC" time zone becomes
    // the device default. User edits are stamped with getModificationTimestamp. The isMinor,
    // guardianConsented and guardianEmail fields are set to null, so they are absent from what is
    // saved.
    public static void putGKUser(Context context, GKUser user, boolean isUserInput) {
        if (user.timeZone == null || user.timeZone.equals("Etc/UTC")) {
            user.timeZone = TimeZone.getDefault().getID();
        }

        if (isUserInput) {
            user.updatedAt = getModificationTimestamp(context);
            user.updatedByClient = true;
        }

        user.isMinor = null;
        user.guardianConsented = null;
        user.guardianEmail = null;

        // Uses the user's own getJsonElement; getGKUser reads that JSON back through
        // GKUser.GKUserGson.
        String jsonString = user.getJsonElement(context).toString();
        AppPreferences.setStringPreference(context, GK_USER_KEY, jsonString);
    }

    // Returns null when no user is stored. Otherwise the JSON is parsed to a tree, mapped onto
    // GKUserGson by Gson, and turned into a GKUser by its constructor.
    public static GKUser getGKUser(Context context) {
        String userJsonString = AppPreferences.getStringPreference(context, GK_USER_KEY, null);

        if (userJsonString == null) {
            return null;
        }

        JsonParser parser = new JsonParser();
        JsonElement userJsonElement = parser.parse(userJsonString);

        Gson gson = new Gson();
        GKUser.GKUserGson userGson = gson.fromJson(userJsonElement, GKUser.GKUserGson.class);

        return new GKUser(userGson);
    }

    private static Map<String, String> getBleCommunicationErrorMap(Context context) {
        String mapAsString = AppPreferences.getStringPreference(context, BLE_COMMUNICATION_ERROR_MAP, null);
        return getMapFromJson(mapAsString);
    }

    // Looks up by serialNumber, but putBleCommunicationError builds the key from the error's
    // address, so callers must pass that address here to find the entry.
    public static BleCommunicationError getBleCommunicationError(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        Map<String, String> bleCommunicationErrorMap = getBleCommunicationErrorMap(context);
        String bleCommunicationErrorString = bleCommunicationErrorMap.get(getKeyForDevice(syncDeviceType, serialNumber));

        if (bleCommunicationErrorString == null) {
            return null;
        } else {
            BleCommunicationError bleCommunicationError = new Gson().fromJson(bleCommunicationErrorString, BleCommunicationError.class);
            return bleCommunicationError;
        }
    }

    private static void putBleCommunicationErrorMap(Context context, Map<String, String> map) {
        String mapAsString = new Gson().toJson(map);
        AppPreferences.setStringPreference(context, BLE_COMMUNICATION_ERROR_MAP, mapAsString);
    }

    // Keyed by the error's device type and address, so a new error for the same device replaces
    // the earlier one.
    public static void putBleCommunicationError(Context context, BleCommunicationError bleCommunicationError) {
        Map<String, String> bleCommunicationMap = getBleCommunicationErrorMap(context);
        String bleCommunicationAsString = new Gson().toJson(bleCommunicationError);
        bleCommunicationMap.put(getKeyForDevice(bleCommunicationError.getSyncDeviceType(), bleCommunicationError.getAddress()), bleCommunicationAsString);
        putBleCommunicationErrorMap(context, bleCommunicationMap);
    }

    public static void clearBleCommunicationError(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        Map<String, String> bleCommunicationErrorMap = getBleCommunicationErrorMap(context);
        bleCommunicationErrorMap.remove(getKeyForDevice(syncDeviceType, serialNumber));
        putBleCommunicationErrorMap(context, bleCommunicationErrorMap);
    }

    // Entries whose JSON parses to null are skipped; the list follows the map's iteration order.
    public static List<RecalledDevice> getAllRecalledDevices(Context context) {
        List<RecalledDevice> recalledDevicesList = new ArrayList<>();
        Map<String, String> recallMap = getDeviceRecallMap(context);
        Gson gson = new Gson();

        for (Map.Entry<String, String> entry : recallMap.entrySet()) {
            RecalledDevice device = gson.fromJson(entry.getValue(), RecalledDevice.class);

            if (device != null) {
                recalledDevicesList.add(device);
            }
        }

        return recalledDevicesList;
    }

    public static Map<String, String> getDeviceRecallMap(Context context) {
        return getMapFromJson(AppPreferences.getStringPreference(context, DEVICE_RECALLED_MAP, null));
    }

    // A missing string gives a new, empty HashMap that callers can change and save back; stored
    // JSON is parsed into a HashMap<String, String>.
    private static Map<String, String> getMapFromJson(String jsonString) {
        Gson gson = new Gson();

        if (jsonString == null) {
            return new HashMap<>();
        } else {
            Type collectionType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            return gson.fromJson(jsonString, collectionType);
        }
    }

    public static void putDeviceRecallMap(Context context, Map<String, String> map) {
        String mapAsString = new Gson().toJson(map);
        AppPreferences.setStringPreference(context, DEVICE_RECALLED_MAP, mapAsString);
    }

    // Returns null when this type and serial have no entry; otherwise the stored JSON is parsed
    // into a RecalledDevice.
    public static RecalledDevice getRecalledDevice(Context context, SyncDeviceType syncDeviceType, String serialNumber) {
        Map<String, String> recalledDeviceMap = getDeviceRecallMap(context);
        String recalledDeviceString = recalledDeviceMap.get(getKeyForDevice(syncDeviceType, serialNumber));

        if (recalledDeviceString == null) {
            return null;
        } else {
            RecalledDevice recalledDevice = new Gson().fromJson(recalledDeviceString, RecalledDevice.class);
            return recalledDevice;
        }
    }

    // Inactive devices are keyed by guid alone, unlike the recall and error maps, which also use
    // the device type.
    public static InactiveDevice getInactiveDevice(Context context, String guid) {
        Map<String, String> inactiveDeviceMap = getInactiveDeviceMap(context);
        String inactiveDeviceString = inactiveDeviceMap.get(guid);

        if (inactiveDeviceString == null) {
            return null;
        } else {
            InactiveDevice inactiveDevice = new Gson().fromJson(inactiveDeviceString, InactiveDevice.class);
            return inactiveDevice;
        }
    }

    public static void removeInactiveDevice(Context context, String guid) {
        Map<String, String> inactiveDeviceMap = getInactiveDeviceMap(context);
        inactiveDeviceMap.remove(guid);
        putInactiveDeviceMap(context, inactiveDeviceMap);
    }

    // Same pattern as getAllRecalledDevices: every value is parsed and null results are skipped.
    public static List<InactiveDevice> getAllInactiveDevices(Context context) {
        List<InactiveDevice> inactiveDeviceList = new ArrayList<>();
        Map<String, String> inactiveMap = getInactiveDeviceMap(context);
        Gson gson = new Gson();

        for (Map.Entry<String, String> entry : inactiveMap.entrySet()) {
            InactiveDevice device = gson.fromJson(entry.getValue(), InactiveDevice.class);

            if (device != null) {
                inactiveDeviceList.add(device);
            }
        }

        return inactiveDeviceList;
    }

    // Inactive devices stored as a plain string set under the older key
    public static Set<String> getOldInactiveDevices(Context context) {
        return AppPreferences.getStringSetPreference(context, "inactive_devices", new HashSet<String>());
    }

    public static void clearOldInactiveDevices(Context context) {
        AppPreferences.removePreference(context, "inactive_devices");
    }

    private static Map<String, String> getInactiveDeviceMap(Context context) {
        return getMapFromJson(AppPreferences.getStringPreference(context, INACTIVE_DEVICES_MAP, null));
    }

    private static void putInactiveDeviceMap(Context context, Map<String, String> map) {
        String mapAsString = new Gson().toJson(map);
        AppPreferences.setStringPreference(context, INACTIVE_DEVICES_MAP, mapAsString);
    }

    // Keyed by the device's type and serial through getKeyForDevice, so a second recall for the
    // same device replaces the first.
    public static void putRecalledDevice(Context context, RecalledDevice recalledDevice) {
        Map<String, String> recalledDeviceMap = getDeviceRecallMap(context);
        String recalledDeviceAsString = new Gson().toJson(recalledDevice);
        recalledDeviceMap.put(getKeyForDevice(recalledDevice.getSyncDeviceType(), recalledDevice.getSerialNumber()), recalledDeviceAsString);
        putDeviceRecallMap(context, recalledDeviceMap);
    }

    public static void putInactiveDevice(Context context, InactiveDevice inactiveDevice) {
        Map<String, String> inactiveDeviceMap = getInactiveDeviceMap(context);
        String inactiveDeviceString = new Gson().toJson(inactiveDevice);
        inactiveDeviceMap.put(inactiveDevice.getGuid(), inactiveDeviceString);
        putInactiveDeviceMap(context, inactiveDeviceMap);
    }

    // The string set is stored under the userId itself as its key. At most one element is removed:
    // the first whose text contains the given fragment. Stopping right after the remove also keeps
    // the for-each loop from running on over a set it has just changed. With a null fragment the
    // set is written back unchanged.
    public static void removePartValueFromPreferencesField(Context context, String userId, String partOfProviderGroupSiteA1cDateString) {
        Set<String> stringSet = AppPreferences.getStringSetPreference(context, userId, new HashSet<String>());

        if (partOfProviderGroupSiteA1cDateString != null) {
            for (String s : stringSet) {
                if (s.contains(partOfProviderGroupSiteA1cDateString)) {
                    stringSet.remove(s);
                    break;
                }
            }
        }

        AppPreferences.setStringSetPreference(context, userId, stringSet);
    }

    // For example, uniqueName "meterA" and serial "123" give "meterA.123"; a null serial gives
    // "meterA.null".
    public static String getKeyForDevice(SyncDeviceType syncDeviceType, String serialNumber) {
        return String.format("%s.%s", syncDeviceType.uniqueName, serialNumber);
    }

    // Provider Functions
    public static void putProviderGroupSites(Context context, List<ProviderGroupSite> providerGroupSiteList) {
        Collections.sort(providerGroupSiteList, (lhs, rhs) -> lhs.authCode.compareTo(rhs.authCode));

        ProviderGroupSite[] providerGroupSites = providerGroupSiteList.toArray(new ProviderGroupSite[providerGroupSiteList.size()]);
        String jsonString = new Gson().toJson(providerGroupSites, ProviderGroupSite[].class);
        AppPreferences.setStringPreference(context, PROVIDER_GROUP_SITES, jsonString);
    }

    // Returns an empty list when nothing is stored; the list returned is a fresh, changeable
    // ArrayList.
    public static List<ProviderGroupSite> getProviderGroupSites(Context context) {
        List<ProviderGroupSite> providerGroupSitesList = new ArrayList<>();

        String jsonString = AppPreferences.getStringPreference(context, PROVIDER_GROUP_SITES, null);

        if (jsonString != null) {
            Gson gson = new Gson();
            ProviderGroupSite[] providerGroupSites = gson.fromJson(jsonString, ProviderGroupSite[].class);
            providerGroupSitesList.addAll(Arrays.asList(providerGroupSites));
        }

        return providerGroupSitesList;
    }

    // Stores the devices as a JSON array; getLastlySelectedDevices reads that array back.
    public static void putLastlySelectedDevices(Context context, List<DeviceList.Device> devices) {
        DeviceList.Device[] devicesArray = devices.toArray(new DeviceList.Device[0]);
        String lastlySelectedDevicesAsString = new Gson().toJson(devicesArray, DeviceList.Device[].class);
        AppPreferences.setStringPreference(context, LAST_SELECTED_DEVICES, lastlySelectedDevicesAsString);
    }

    public static List<DeviceList.Device> getLastlySelectedDevices(Context context) {
        List<DeviceList.Device> devicesList = new ArrayList<>();
        String lastlySelectedDevicesAsString = AppPreferences.getStringPreference(context, LAST_SELECTED_DEVICES, null);

        if (lastlySelectedDevicesAsString != null) {
            DeviceList.Device[] devicesArray = new Gson().fromJson(lastlySelectedDevicesAsString, DeviceList.Device[].class);
            devicesList.addAll(Arrays.asList(devicesArray));
        }

        return devicesList;
    }

    // Converts between an object and its Gson JSON string, with null mapped to null both ways.
    // Subclasses pass the target class to the constructor, and get uses that class to parse.
    private static class JsonableToString<T> {
        protected Class<T> mClass;

        public Object put(Object value) {
            // Unchecked cast: a value of the wrong type fails only later, when Gson serializes it
            // or the result is used.
            return putValue((T) value);
        }

        public String putValue(T value) {
            if (value == null) {
                return null;
            } else {
                return new Gson().toJson(value);
            }
        }

        public Object get(Object stored) {
            return get((String) stored);
        }

        public T get(String stored) {
            if (stored == null) {
                return null;
            } else {
                return new Gson().fromJson(stored, mClass);
            }
        }

        JsonableToString(Class<T> classType) {
            mClass = classType;
        }

        JsonableToString() {
        }
    }

    public static class DeviceListString extends JsonableToString<DeviceList> {
        public DeviceListString() {
            super(DeviceList.class);
        }
    }

    public static class CompatiblePenListString extends JsonableToString<CompatiblePenList> {
        public CompatiblePenListString() {
            super(CompatiblePenList.class);
        }
    }

    public static class MedicationProfileString extends JsonableToString<MedicationProfile> {
        public MedicationProfileString() {
            super(MedicationProfile.class);
        }
    }

    // put stores getValue() but get indexes values() by that number. The two round-trip only while
    // each constant's value equals its position; a number outside the array throws
    // ArrayIndexOutOfBoundsException.
    public static class BloodGlucoseUnitsInt {
        public Object put(Object value) {
            return put((BloodGlucoseUnits) value);
        }

        public Integer put(BloodGlucoseUnits value) {
            return value.getValue();
        }

        public Object get(Object stored) {
            return get((Integer) stored);
        }

        public BloodGlucoseUnits get(Integer stored) {
            return BloodGlucoseUnits.values()[stored];
        }
    }

    // Stored as the ordinal, so reordering or inserting constants changes which method an existing
    // stored number means.
    public static class PumpCgmCalculationMethodInt {
        public Object put(Object value) {
            return put((PumpCgmCalculationMethod) value);
        }

        public Integer put(PumpCgmCalculationMethod value) {
            return value.ordinal();
        }

        public Object get(Object stored) {
            return get((Integer) stored);
        }

        public PumpCgmCalculationMethod get(Integer stored) {
            return PumpCgmCalculationMethod.values()[stored];
        }
    }

    public static class GenericEnrollmentDataString extends JsonableToString<GenericEnrollmentData> {
        public GenericEnrollmentDataString() {
            super(GenericEnrollmentData.class);
        }
    }

    // Writes the constant name and reads it back through GKUser.EnrollmentType.toEnrollmentType.
    public static class EnrollmentTypeString {
        public Object put(Object value) {
            return put((GKUser.EnrollmentType) value);
        }

        public String put(GKUser.EnrollmentType value) {
            return value.name();
        }

        public Object get(Object stored) {
            return get((String) stored);
        }

        public GKUser.EnrollmentType get(String stored) {
            return GKUser.EnrollmentType.toEnrollmentType(stored);
        }
    }

    // A missing user or a null carelinkLinked both count as not linked.
    public static boolean getCarelinkLinked(Context context) {
        GKUser user = getGKUser(context);

        if (user != null && user.carelinkLinked != null && user.carelinkLinked) {
            return true;
        } else {
            return false;
        }
    }

    // Uses the stored value when either key has one. Otherwise regulateGlucoseDataSource works one
    // out from the database and stores it, and the read is repeated.
    public static String getGlucoseDataSource(Context context) {
        String glucoseDataSourceNewKey = getMigratedGlucoseDataSource(context);

        if (glucoseDataSourceNewKey != null) {
            return glucoseDataSourceNewKey;
        } else {
            regulateGlucoseDataSource(context);
            return getMigratedGlucoseDataSource(context);
        }
    }

    // Needs a non-null argument, since equals is called on it; only the three DATA_SOURCE values
    // are written.
    public static void setGlucoseDataSource(Context context, String glucoseDataSource) {
        if (glucoseDataSource.equals(DATA_SOURCE_BG) || glucoseDataSource.equals(DATA_SOURCE_EGV) || glucoseDataSource.equals(DATA_SOURCE_NOT_SPECIFIED)) {
            AppPreferences.setStringPreference(context, GLUCOSE_DATA_SOURCE, glucoseDataSource);
        } else {
            logger.e("Tried to set react glucose data source to something not accepted: " + glucoseDataSource);
        }
    }

    // The value under GLUCOSE_DATA_SOURCE wins. The value under REACT_GLUCOSE_DATA_SOURCE is only
    // the default, and null comes back when neither is set.
    private static String getMigratedGlucoseDataSource(Context context) {
        return AppPreferences.getStringPreference(context, GLUCOSE_DATA_SOURCE, AppPreferences.getStringPreference(context, REACT_GLUCOSE_DATA_SOURCE, null));
    }

    // CGM data takes precedence over BG data, so a database holding both sets DATA_SOURCE_EGV;
    // with neither, DATA_SOURCE_NOT_SPECIFIED is stored.
    public static void regulateGlucoseDataSource(Context context) {
        GarvelinDatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        if (databaseHelper.hasCgmData()) {
            setGlucoseDataSource(context, SharedPreferencesUtility.DATA_SOURCE_EGV);
        } else if (databaseHelper.hasBgData()) {
            setGlucoseDataSource(context, SharedPreferencesUtility.DATA_SOURCE_BG);
        } else {
            setGlucoseDataSource(context, SharedPreferencesUtility.DATA_SOURCE_NOT_SPECIFIED);
        }
    }

    // A missing user or a null hypoAware both give false.
    public static boolean getHypoAwarePreference(Context context) {
        GKUser user = getGKUser(context);

        if (user == null) {
            return false;
        } else {
            return user.hypoAware != null && user.hypoAware;
        }
    }

    // Needs a stored user: getGKUser returns null otherwise, and the assignment below would throw
    // NullPointerException.
    public static void putHypoAwarePreference(Context context, boolean hypoAware) {
        GKUser user = getGKUser(context);
        user.hypoAware = hypoAware;
        SharedPreferencesUtility.putGKUser(context, user);
    }

    public static void putPartnerConsents(Context context, List<PartnerConsent> partnerConsents) {
        AppPreferences.setStringPreference(context, PARTNER_CONSENTS, new Gson().toJson(partnerConsents));
    }

    // An empty string, which is also the default, gives a new ArrayList. Otherwise the result
    // comes from Arrays.asList, so it has a fixed size and add or remove throw
    // UnsupportedOperationException.
    public static List<PartnerConsent> getPartnerConsents(Context context) {
        Gson gson = new Gson();
        String consentsJson = AppPreferences.getStringPreference(context, PARTNER_CONSENTS, "");

        if (consentsJson.isEmpty()) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(gson.fromJson(consentsJson, PartnerConsent[].class).clone());
        }
    }

    /**
     * Checks whether a provider site entry is present for CVS
     * @return true if a provider site entry is present
     */
    public static boolean isCvsProviderSitePresent(Context context) {
        // equals is called on each site's authCode, so a stored site with a null authCode throws
        // NullPointerException.
        List<ProviderGroupSite> groupSites = AppPreferences.getProviderGroupSites(context);
        return Stream.of(groupSites).anyMatch(site -> site.authCode.equals(CVS_AUTH_CODE));
    }

    // True only while the banner has not been closed and either an enrolled site is CVS_AUTH_CODE
    // or a matching provider site is stored.
    public static boolean showCVSBanner(Context context) {
        return !AppPreferences.isCvsBannerClosed(context) &&
                (AppPreferences.getEnrolledSites(context).contains(CVS_AUTH_CODE) || AppPreferences.isCvsProviderSitePresent(context));
    }

    // Listeners are registered on the shared secure instance, so they only hear about changes made
    // to that instance.
    public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSecureInstance(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSecureInstance(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Tells whether the user is an msc user or not.
     */
    public interface MscUserInfoProvider {
        boolean isMscUser(Context context);
    }

    /**
     * Checks whether the msb vs msc dialog should be shown.
     * @return the stored choice if the user has already chosen, otherwise whether the user is an msc user
     */
    public static boolean shouldShowMsbVsMscDialog(Context context, MscUserInfoProvider mscUserInfoProvider) {
        // Until a choice is saved, the provider's answer decides; after that, only the saved value
        // counts.
        boolean answerKnown = AppPreferences.getBooleanPreference(context, MSB_VS_MSC_USER_SELECTED, false);
        return answerKnown ? AppPreferences.getBooleanPreference(context, MSB_VS_MSC_DIALOG, false) : mscUserInfoProvider.isMscUser(context);
    }

    /**
     * Marks the msb vs msc choice as made and stores the given value.
     */
    public static void putShowMsbVsMscDialog(Context context, boolean showMSCB) {
        // The selected flag is written first, and from then on shouldShowMsbVsMscDialog reads the
        // stored value instead of asking the provider.
        AppPreferences.setBooleanPreference(context, MSB_VS_MSC_USER_SELECTED, true);
        AppPreferences.setBooleanPreference(context, MSB_VS_MSC_DIALOG, showMSCB);
    }

    public static void putSignupProconnectProviderName(Context context, String providername) {
        AppPreferences.setStringPreference(context, SIGNUP_PROCONNECT_PROVIDER_NAME, providername);
    }

    // Gives an empty string, not null, when no name was stored.
    public static String getSignupProconnectProviderName(Context context) {
        return AppPreferences.getStringPreference(context, SIGNUP_PROCONNECT_PROVIDER_NAME, "");
    }

    // Loads the whole cache map, sets this key (replacing any earlier pen name), and writes the
    // map back as JSON.
    public static void putSoloSmartInsulinSelectionCache(Context context, String soloSmartInsulinSelectionCacheKey, String injectionPenName) {
        Map<String, String> soloSmartInsulinSelectionMap = getSoloSmartInsulinSelectionCache(context);
        soloSmartInsulinSelectionMap.put(soloSmartInsulinSelectionCacheKey, injectionPenName);
        AppPreferences.setStringPreference(context, SOLOSMART_INSULIN_SELECTION_CACHE, new Gson().toJson(soloSmartInsulinSelectionMap));
    }

    public static Map<String, String> getSoloSmartInsulinSelectionCache(Context context) {
        String soloSmartInsulinSelectionCacheString = AppPreferences.getStringPreference(context, SOLOSMART_INSULIN_SELECTION_CACHE, null);
        return getMapFromJson(soloSmartInsulinSelectionCacheString);
    }

    // Removing a key that isn't there still rewrites the map unchanged.
    public static void removeSoloSmartInsulinSelectionCache(Context context, String soloSmartInsulinSelectionCacheKey) {
        Map<String, String> soloSmartInsulinSelectionMap = getSoloSmartInsulinSelectionCache(context);
        soloSmartInsulinSelectionMap.remove(soloSmartInsulinSelectionCacheKey);
        AppPreferences.setStringPreference(context, SOLOSMART_INSULIN_SELECTION_CACHE, new Gson().toJson(soloSmartInsulinSelectionMap));
    }

    public static void putCloudConnections(Context context, List<CloudConnection> cloudConnections) {
        AppPreferences.setStringPreference(context, CLOUD_CONNECTIONS, new Gson().toJson(cloudConnections));
    }

    // Same rule as getPartnerConsents: an empty string gives a new ArrayList, and otherwise the
    // list has a fixed size.
    public static List<CloudConnection> getCloudConnections(Context context) {
        Gson gson = new Gson();
        String connectionsJson = AppPreferences.getStringPreference(context, CLOUD_CONNECTIONS, "");

        if (connectionsJson.isEmpty()) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(gson.fromJson(connectionsJson, CloudConnection[].class).clone());
        }
    }

    // e-fax tracking

    public static boolean checkOverThreeEFaxes(Context context) {
        long last30Days = DateUtil.getDateOfDaysAgoGMT(30).getTime();

        SharedPreferences prefs = getSecureInstance(context);

        long lastFax_1 = prefs.getLong(EFAX_1, 0);
        if (lastFax_1 < last30Days) return false;

        long lastFax_2 = prefs.getLong(EFAX_2, 0);
        if (lastFax_2 < last30Days) return false;

        long lastFax_3 = prefs.getLong(EFAX_3, 0);
        if (lastFax_3 < last30Days) return false;

        return true;
    }

    // Writes the current time into the first slot older than 30 days, checking slot 1 before slot
    // 2. When slots 1 and 2 are both recent, slot 3 is overwritten even if it is recent too, so
    // only three timestamps are ever kept. For example, slots at 5, 12 and 40 days ago get the new
    // time in slot 3.
    public static void putNewEFaxTimestamp(Context context) {
        long currentFaxTime = System.currentTimeMillis();
        long last30Days = DateUtil.getDateOfDaysAgoGMT(30).getTime();

        SharedPreferences prefs = getSecureInstance(context);
        SharedPreferences.Editor editor = prefs.edit();

        long lastFax_1 = prefs.getLong(EFAX_1, 0);

        if (lastFax_1 < last30Days) {
            editor.putLong(EFAX_1, currentFaxTime);
        } else {
            long lastFax_2 = prefs.getLong(EFAX_2, 0);

            if (lastFax_2 < last30Days) {
                editor.putLong(EFAX_2, currentFaxTime);
            } else {
                editor.putLong(EFAX_3, currentFaxTime);
            }
        }

        editor.commit();
    }
}
