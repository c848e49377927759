/*
 * Binds app-wide state (secure preferences, the pen database, the shared app config and the
 * current user) into library calls that otherwise take it as parameters. One group keeps, for each
 * Environment, a set of known URLs for three servers plus the one selected, under preference keys
 * that end with the environment suffix. The add, get and put functions for each server must build
 * the same key strings to see each other's data. Other helpers build Retrofit clients for the
 * current user, pick a device's transport and connection state, walk from a medication to its pen
 * and device, and turn sync exceptions into localized messages.
 */
package com.garvelin.library.utilities

import android.content.Context
import android.net.Uri
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.Country
import com.garvelin.data.models.PartnerConsent
import com.garvelin.data.models.device.DeviceList
import com.garvelin.data.util.UserDateUtil
import com.garvelin.data.util.isPrimeDetectionAllowed
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.localpersistence.DefaultCookieProvider
import com.garvelin.localpersistence.DefaultUrlProvider
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.strings.R
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.isContourNextOne
import com.garvelin.util.DateUtil
import com.garvelin.util.Environment
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.exception.AudioCableUnpluggedException
import com.garvelin.util.exception.AudioDeviceException
import com.garvelin.util.exception.AudioFocusException
import com.garvelin.util.exception.AudioRecordUninitializedException
import com.garvelin.util.exception.AuthenticationProtocolOutOfDateException
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.BluetoothDiscoverServicesException
import com.garvelin.util.exception.DatabaseSaveException
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.MeterParserException
import com.garvelin.util.exception.MeterSyncException
import com.garvelin.util.exception.MicrocontrollerTimeoutException
import com.garvelin.util.exception.ParameterDetectionException
import com.garvelin.util.exception.SyncDeviceError
import com.garvelin.util.exception.TransportNotSupportedException
import com.garvelin.util.exception.UsbCableUnpluggedException
import com.garvelin.util.exception.UsbDeviceException
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.FensalorDeviceType
import retrofit2.Retrofit
import java.util.Date

/**
 * Reads the stored set, or the environment's defaults when nothing is stored yet, adds the URL and
 * saves the whole set. The first add therefore also saves the defaults. Adding a URL already in
 * the set leaves it unchanged.
 */
fun addFensalorAnalyzerUrl(context: Context?, url: String, environment: Environment) {
    // Must match the key read by getFensalorAnalyzerUrls, or added URLs will never be listed.
    val key = "fensalor_analyzer_urls${environment.getSuffix()}"
    val preferences = AppPreferences.getSecurePreferences(context)
    // The set returned by getStringSet must not be modified in place, so work on a copy
    val urls = preferences.getStringSet(key, environment.getDefaultFensalorAnalyzerUrls())!!.toMutableSet()
    urls.add(url)
    // commit writes to storage before returning, unlike apply.
    preferences.edit().putStringSet(key, urls).commit()
}

/**
 * Same read, add and save steps as addFensalorAnalyzerUrl, paired with getMiddlewareUrls through
 * the same key.
 */
fun addMiddlewareUrl(context: Context?, url: String, environment: Environment) {
    val key = "middleware_urls${environment.getSuffix()}"
    val preferences = AppPreferences.getSecurePreferences(context)
    // The set returned by getStringSet must not be modified in place, so work on a copy
    val urls = preferences.getStringSet(key, environment.getDefaultMiddlewareUrls())!!.toMutableSet()
    urls.add(url)
    preferences.edit().putStringSet(key, urls).commit()
}

/**
 * Same read, add and save steps as addFensalorAnalyzerUrl, paired with getWebApiUrls through the
 * same key.
 */
fun addWebApiUrl(context: Context?, url: String, environment: Environment) {
    val key = "web_api_urls${environment.getSuffix()}"
    val preferences = AppPreferences.getSecurePreferences(context)
    // The set returned by getStringSet must not be modified in place, so work on a copy
    val urls = preferences.getStringSet(key, environment.getDefaultWebApiUrls())!!.toMutableSet()
    urls.add(url)
    preferences.edit().putStringSet(key, urls).commit()
}

/**
 * Fills in the user saved in preferences and the default cookie provider, so callers pass only a
 * Context. The three wrappers below also add DefaultUrlProvider.
 */
fun RetrofitUtil.createFoodServerRetrofit(context: Context): Retrofit {
    return createFoodServerRetrofit(context, AppPreferences.getGKUser(context), DefaultCookieProvider)
}

fun RetrofitUtil.createRetrofit(context: Context): Retrofit {
    return createRetrofit(context, DefaultUrlProvider, AppPreferences.getGKUser(context), DefaultCookieProvider)
}

fun RetrofitUtil.createRetrofitWithSerializedNull(context: Context): Retrofit {
    return createRetrofitWithSerializedNulls(context, DefaultUrlProvider, AppPreferences.getGKUser(context), DefaultCookieProvider)
}

/**
 * The no-cookie-jar variant still receives DefaultCookieProvider; what it does with it is up to
 * RetrofitUtil.
 */
fun RetrofitUtil.createRetrofitWithoutCookieJar(context: Context): Retrofit {
    return createRetrofitWithoutCookieJar(context, DefaultUrlProvider, AppPreferences.getGKUser(context), DefaultCookieProvider)
}

/**
 * Prefers the main activity from the shared config and falls back to the manager's own context.
 * Both can be null, and the result is passed on as is.
 */
fun createSyncManager(meterSyncManager: MeterSyncManager?, syncDevice: SyncDevice, cacheData: Boolean): SyncManager {
    val context = GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.mainActivityInstance ?: meterSyncManager?.context
    return SyncManager.createInstance(context, meterSyncManager, syncDevice, cacheData)
}

/**
 * A Contour Next One can transfer over more than one transport, so the type that this pen saved
 * for the device's guid decides. Every other type uses its fixed capability. A null receiver gives
 * false in both branches, because of the explicit null check and the == true comparison.
 */
fun SyncDeviceType?.doesUseBluetooth(context: Context, guid: String = ""): Boolean = if (this.isContourNextOne()) {
    this != null && AppPreferences.getMultiDeviceTransferType(context, guid) == FensalorConnectionType.BLE
} else {
    this?.usesBluetooth() == true
}

/**
 * Mirrors doesUseBluetooth. For a Contour Next One the saved transfer type must be USB; other
 * types use usesUsb().
 */
fun SyncDeviceType?.doesUseUSB(context: Context, guid: String = ""): Boolean = if (this.isContourNextOne()) {
    this != null && AppPreferences.getMultiDeviceTransferType(context, guid) == FensalorConnectionType.USB
} else {
    this?.usesUsb() == true
}

/**
 * A stored base URL always wins. Only when it is null or empty does kiosk mode pick its fixed
 * host; otherwise GKConfig's WEB_API_BASE_URL is used.
 */
fun GKConfig.getBaseApiUrl(context: Context): String {
    var baseUrl = AppPreferences.getApiBaseUrl(context)
    if (baseUrl.isNullOrEmpty()) baseUrl = if (AppPreferences.KioskPreferences.isKioskMode(context)) "https://api.vendor.example" else WEB_API_BASE_URL
    return baseUrl
}

/**
 * Only the one listed device type reports a three-state status that includes standby. Every other
 * type is judged by its connection state alone, which gives just connected or disconnected.
 */
fun FensalorDeviceConfig.getConnectivityStatus(): ConnectedStatus =
    when (fensalorDeviceType) {
        FensalorDeviceType.FENSALOR_DEVICE_SANOFI_SOLO_SMART -> getConnectivityByDeviceStatus()
        else -> getConnectivityByConnectedStatus()
    }

private fun FensalorDeviceConfig.getConnectivityByConnectedStatus(): ConnectedStatus =
    when (connectionState) {
        FensalorConnectionState.CONNECTED -> ConnectedStatus.CONNECTED
        else -> ConnectedStatus.DISCONNECTED
    }

/**
 * Any status other than Active or Standby, including null, counts as disconnected.
 */
private fun FensalorDeviceConfig.getConnectivityByDeviceStatus(): ConnectedStatus =
    when (deviceStatus) {
        is FensalorDeviceStatus.Active -> ConnectedStatus.CONNECTED
        is FensalorDeviceStatus.Standby -> ConnectedStatus.STANDBY
        else -> ConnectedStatus.DISCONNECTED
    }

/**
 * Follows insulinPenGuid to the pen row, then the pen's referenceDeviceId, then the device list
 * entry. A missing guid returns null right away. A missing pen or reference id still runs the
 * lookup, with an empty id.
 */
fun GKInsulin.getDevice(context: Context): DeviceList.Device? {
    val deviceSerialNumber = insulinPenGuid ?: return null
    return (DatabaseHelper.getHelper(context).penDao.queryForId(deviceSerialNumber) as GKInsulinPen?)
        .let { DeviceListManager.getOrEmpty(context).getForId(it?.referenceDeviceId ?: "") }
}

fun GKConfig.getFensalorAnalyzerUrl(context: Context): String {
    val url = AppPreferences.getAnalyzerUrl(context)
    return if (url!!.isEmpty()) FENSALOR_ANALYZER_URL else "https://" + Uri.parse(url).host
}

/**
 * This key must match the one written by addFensalorAnalyzerUrl. The environment suffix keeps each
 * environment's set separate.
 */
fun getFensalorAnalyzerUrls(context: Context?, environment: Environment) =
    AppPreferences.getSecurePreferences(context)
        .getStringSet("fensalor_analyzer_urls${environment.getSuffix()}", environment.getDefaultFensalorAnalyzerUrls())

/**
 * The CGM flag is true only when the saved glucose data source is exactly "cgm".
 */
fun UserDateUtil.getLastSyncDate(context: Context) =
    getLastSyncDate(AppPreferences.getGKUser(context), AppPreferences.getGlucoseDataSource(context).equals("cgm"))

/**
 * May return null; getStartDateOf90DayCroLimit passes that null through.
 */
fun UserDateUtil.getLastSyncDateOrEndOfTodayWithContext(context: Context): Date? =
    getLastSyncDateOrEndOfToday(AppPreferences.getGKUser(context), AppPreferences.getGlucoseDataSource(context).equals("cgm"))

/**
 * Chooses a message from meterError and, for some errors, from the meter type. Error values not
 * listed here log a warning and fall back to the default message.
 */
fun MeterParserException.getLocalizedMeterErrorString(context: Context): String = when (meterError) {
    // Two meter types have their own unsupported messages and are compared by identity. Every
    // other type gets the generic incorrect-meter message.
    SyncDeviceError.INCOMPATIBLE_DEVICE -> when {
        deviceType === SyncDeviceType.NIPRO_TRUE_METRIX_AIR -> context.getString(R.string.sync_error_meter_not_supported)
        deviceType === SyncDeviceType.VERIO_SYNC_OR_IQ -> context.getString(R.string.sync_error_verio_sync_not_supported)
        else -> context.getString(R.string.sync_error_incorrect_meter)
    }
    // Reports the unit the user used before. A saved mg/dL unit gives the mg/dL message. Any other
    // value, or missing preferences, gives the mmol message.
    SyncDeviceError.INCOMPATIBLE_UNITS -> AppPreferences.getGKPreferences(context)?.let {
        if (it.meterUnits == BloodGlucoseUnits.MGDL.value) context.getString(R.string.sync_error_previously_mgdl) else context.getString(R.string.sync_error_previously_mmol)
    } ?: context.getString(R.string.sync_error_previously_mmol)
    SyncDeviceError.INCOMPATIBLE_VERIO_IQ_MMOLL -> context.getString(R.string.sync_error_mmoll_verio_iq)
    // All four errors share one string array, indexed by meter family, so the array needs at least
    // six entries. For example, FREESTYLE_LITE takes entry 0, ONETOUCH_ULTRA2 takes entry 5, and
    // unlisted types also take entry 0.
    SyncDeviceError.BAD_STATE, SyncDeviceError.CHECKSUM, SyncDeviceError.PARSE, SyncDeviceError.TIMEOUT -> context.resources.getStringArray(R.array.sync_error_meter_not_responding).let {
        val retValue = when (deviceType as SyncDeviceType) {
            SyncDeviceType.FREESTYLE_LITE,
            SyncDeviceType.FREESTYLE_FREEDOM_LITE,
            SyncDeviceType.NIPRO_TRUERESULT,
            SyncDeviceType.NIPRO_TRUEBALANCE,
            SyncDeviceType.NIPRO_TRUETRACK,
            SyncDeviceType.NIPRO_TRUEREAD,
            SyncDeviceType.GLUCOCARD_SHINE_XL,
            SyncDeviceType.RELION_PREMIER_CLASSIC,
            SyncDeviceType.RELION_PREMIER_VOICE -> it[0]
            // The older Bayer meters take entry 3, while the Contour Next USB family below takes
            // entry 4.
            SyncDeviceType.BAYER_BREEZE2,
            SyncDeviceType.BAYER_CONTOUR,
            SyncDeviceType.BAYER_CONTOUR_XT,
            SyncDeviceType.BAYER_CONTOUR_NEXT_EZ -> it[3]
            SyncDeviceType.ACCU_CHEK_AVIVA,
            SyncDeviceType.ACCU_CHEK_AVIVA_NANO,
            SyncDeviceType.ACCU_CHEK_AVIVA_EXPERT,
            SyncDeviceType.ACCU_CHEK_AVIVA_BLACK,
            SyncDeviceType.ACCU_CHEK_NANO,
            SyncDeviceType.ACCU_CHEK_COMPACT_PLUS,
            SyncDeviceType.ACCU_CHEK_PERFORMA,
            SyncDeviceType.ACCU_CHEK_PERFORMA_NANO,
            SyncDeviceType.ACCU_CHEK_GO -> it[1]
            SyncDeviceType.GLUCOCARD_VITAL,
            SyncDeviceType.GLUCOCARD_01,
            SyncDeviceType.RELION_CONFIRM,
            SyncDeviceType.RELION_PRIME -> it[2]
            SyncDeviceType.ONETOUCH_ULTRALINK,
            SyncDeviceType.ONETOUCH_ULTRA2,
            SyncDeviceType.ONETOUCH_ULTRAMINI -> it[5]
            SyncDeviceType.BAYER_CONTOUR_NEXT,
            SyncDeviceType.BAYER_CONTOUR_NEXT_LINK,
            SyncDeviceType.BAYER_CONTOUR_USB,
            SyncDeviceType.BAYER_CONTOUR_NEXT_USB -> it[4]
            else -> it[0]
        }
        retValue
    }
    else -> context.getString(R.string.sync_error_default).also {
        Logging.getLoggerForThisClass().w("Meter.Error value [$meterError] not mapped to string resource")
    }
}

/**
 * Branches are tried from top to bottom, so an exception type listed earlier wins over any
 * supertype listed later. For BLE meters, parser errors collapse to the generic Bluetooth message.
 * The two unit errors are the exception; they keep their specific text.
 */
fun MeterSyncException.getLocalizedString(context: Context, meterSyncManager: MeterSyncManager?) = when {
    this is MeterParserException -> if ((deviceType as SyncDeviceType).isBleMeter && meterError != SyncDeviceError.INCOMPATIBLE_UNITS && meterError != SyncDeviceError.INCOMPATIBLE_VERIO_IQ_MMOLL)
        context.getString(R.string.sync_error_bluetooth_device_default)
    else
        getLocalizedMeterErrorString(context)
    this is AuthenticationProtocolOutOfDateException -> context.getString(R.string.sync_error_authentication_protocol_out_of_date)
    this is AudioCableUnpluggedException -> context.getString(R.string.sync_error_unplugged_audio_cable)
    this is AudioFocusException -> context.getString(R.string.sync_error_audio_focus)
    this is AudioRecordUninitializedException -> context.getString(R.string.sync_error_record_uninitialized)
    this is UsbCableUnpluggedException -> context.getString(R.string.sync_error_unplugged_usb_cable)
    this is DatabaseSaveException -> context.getString(R.string.sync_error_default)
    this is MicrocontrollerTimeoutException -> context.getString(R.string.sync_error_microcontroller_not_responding)
    this is ParameterDetectionException -> context.getString(R.string.sync_error_parameter_detection)
    this is MeterNotSupportedException -> context.getString(R.string.sync_error_meter_not_supported)
    this is TransportNotSupportedException -> context.getString(R.string.sync_error_transport_not_supported)
    this is AudioDeviceException -> context.getString(R.string.sync_error_audio_device_default)
    // The message depends on the meter of the current sync. Dexcom and VERIO get their own text,
    // and VERIO's text includes the support email for the user's country. A null manager gives the
    // default USB message.
    this is UsbDeviceException -> when {
        meterSyncManager != null && meterSyncManager.syncManager.meter.syncDeviceType.isDexcom() -> context.getString(R.string.sync_error_dexcom)
        meterSyncManager != null && meterSyncManager.syncManager.meter.syncDeviceType === SyncDeviceType.VERIO -> context.getString(
            R.string.sync_error_verio,
            Country.getSupportEmail(AppPreferences.getGKUser(context).countryOfResidence)
        )
        else -> context.getString(R.string.sync_error_usb_device_default)
    }
    // Listed before BluetoothDeviceException, so this message is chosen first when an exception
    // matches both checks.
    this is BluetoothDiscoverServicesException -> context.getString(R.string.sync_eror_ble_discover_services)
    this is BluetoothDeviceException -> context.getString(R.string.sync_error_bluetooth_device_default)
    else -> context.getString(R.string.sync_error_default).also {
        Logging.getLoggerForThisClass().w("Meter sync exception not mapped to string resource - ${this.javaClass.simpleName}: $message")
    }
}

/**
 * Returns the stored set, or the environment defaults when none is stored. The key must match
 * addMiddlewareUrl.
 */
fun getMiddlewareUrls(context: Context?, environment: Environment) =
    AppPreferences.getSecurePreferences(context)
        .getStringSet("middleware_urls${environment.getSuffix()}", environment.getDefaultMiddlewareUrls())

/**
 * A stored URL overrides the fixed default host only when it is not null or empty.
 */
fun GKConfig.getOmnipodMiddlewareUrl(context: Context?): String {
    val url = AppPreferences.getOmnipodMiddlewareUrl(context)
    return if (url.isNullOrEmpty()) "https://api-v2-middleware.vendor.example" else url
}

/**
 * The key must match putSelectedFensalorAnalyzerUrl. defaultApiUrl is returned by the preference
 * lookup when nothing is selected.
 */
fun getSelectedFensalorAnalyzerUrl(context: Context?, defaultApiUrl: String?, environment: Environment) =
    AppPreferences.getStringPreference(context, "selected_fensalor_analyzer_url${environment.getSuffix()}", defaultApiUrl)

fun getSelectedMiddlewareUrl(context: Context?, defaultApiUrl: String?, environment: Environment) =
    AppPreferences.getStringPreference(context, "selected_middleware_url${environment.getSuffix()}", defaultApiUrl)

fun getSelectedWebApiUrl(context: Context?, defaultApiUrl: String?, environment: Environment) =
    AppPreferences.getStringPreference(context, "selected_web_api_url${environment.getSuffix()}", defaultApiUrl)

/**
 * Counts back 89 days from the end date, then snaps to the start of that GMT day, so the window
 * spans 90 calendar days including the end day. For example, end day 100 gives day 11, and days 11
 * through 100 are 90 days.
 */
fun getStartDateOf90DayCroLimit(context: Context): Date? {
    return UserDateUtil.getLastSyncDateOrEndOfTodayWithContext(context)?.let {
        DateUtil.getStartOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(it, -89))
    }
}

/**
 * Uses the country of residence of the user saved in preferences.
 */
fun Country.Companion.getSupportEmail(context: Context): String {
    val gkUser = AppPreferences.getGKUser(context)
    return getSupportEmail(gkUser.countryOfResidence)
}

/**
 * A missing pen guid returns null. A guid with no pen row still passes a null pen to identify.
 */
fun GKMedication.getSyncDeviceType(context: Context): SyncDeviceType? {
    val deviceSerialNumber = insulinPenGuid ?: return null

    val pen = DatabaseHelper.getHelper(context).penDao.queryForId(deviceSerialNumber) as GKInsulinPen?
    return SyncDeviceStorageManager.identify(context, pen)
}

fun getUserCountryOfResidence(context: Context) = AppPreferences.getGKUser(context).countryOfResidence

/**
 * The key must match addWebApiUrl. The environment defaults are returned when nothing is stored.
 */
fun getWebApiUrls(context: Context?, environment: Environment) = AppPreferences.getSecurePreferences(context)
    .getStringSet("web_api_urls${environment.getSuffix()}", environment.getDefaultWebApiUrls())

/**
 * The Dexcom and Omnipod flags are nullable and count as false when null. Eversense status comes
 * from preferences rather than the user object.
 */
fun GKUser.hasCloudConnected(context: Context?) = dexcomConnected ?: false || AppPreferences.isEversenseConnected(context) || insuletOp5Connected ?: false

/**
 * Only insulin entries carry override flags, so any other medication is never edited.
 */
fun GKMedication.isEdited() = if (this is GKInsulin) {
    isValueOverridden || isCompatiblePenOverridden
} else {
    false
}

/**
 * A primed dose counts only while prime detection is allowed for the user. An incomplete dose is
 * always excluded.
 */
fun GKInsulin.isExcludedFromCalculations(context: Context) =
    (AppPreferences.getGKUser(context).isPrimeDetectionAllowed() && primedStatus() === GKInsulin.PrimedStatus.PRIMED) || isIncomplete

/**
 * The same two errors are exempted from the BLE fallback in getLocalizedString.
 */
fun MeterSyncException.isIncompatibleUnits() = this is MeterParserException &&
        (meterError == SyncDeviceError.INCOMPATIBLE_UNITS || meterError == SyncDeviceError.INCOMPATIBLE_VERIO_IQ_MMOLL)

fun GKMedication.isIncomplete() = this is GKInsulin && isIncomplete

/**
 * Only the partner value is lowercased, so the match depends on NNDEM's json value being
 * lowercase.
 */
fun PartnerConsent.isNndemConsent() = partner.lowercase() == GKConsent.AgreementType.NNDEM.json

/**
 * This key must match the one read by getSelectedFensalorAnalyzerUrl.
 */
fun putSelectedFensalorAnalyzerUrl(context: Context?, url: String?, environment: Environment) =
    AppPreferences.setStringPreference(context, "selected_fensalor_analyzer_url${environment.getSuffix()}", url)

/**
 * Writes the key read by getSelectedMiddlewareUrl. A null url is passed straight to
 * setStringPreference.
 */
fun putSelectedMiddlewareUrl(context: Context?, url: String?, environment: Environment) =
    AppPreferences.setStringPreference(context, "selected_middleware_url${environment.getSuffix()}", url)

/**
 * Writes the key read by getSelectedWebApiUrl.
 */
fun putSelectedWebApiUrl(context: Context?, url: String?, environment: Environment) =
    AppPreferences.setStringPreference(context, "selected_web_api_url${environment.getSuffix()}", url)
