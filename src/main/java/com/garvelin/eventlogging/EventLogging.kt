/*
 * A process-wide singleton that sends analytics events to a Segment client picked by the user's
 * country of residence, and also forwards custom events to Braze and exceptions or user ids to
 * Firebase Crashlytics. An init call stores the Context and DataHandler, picks a regional write
 * key and builds the client. After that, each logging helper builds a Properties map and hands it
 * to logEvent, which merges in base properties from the DataHandler, sets the ip context and calls
 * track. Until an init call gets a non-null country, and after logout, events are silently dropped
 * because the shared client is null. The one-shot parameter map and the active-activity list are
 * shared mutable state that callers fill and drain themselves.
 */
package com.garvelin.eventlogging

import android.annotation.SuppressLint
import android.content.Context
import com.braze.Braze
import com.garvelin.data.gkmodels.GKGoal.GoalCompletionSource
import com.garvelin.data.gkmodels.GKGoal.GoalType
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.data.models.device.DeviceList
import com.garvelin.data.util.isCanCountryCode
import com.garvelin.data.util.isDeOrFrCountryCode
import com.garvelin.data.util.isEuCountryCode
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.BrazeEvent
import com.garvelin.eventlogging.EventLoggingConstants.Event
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.BluetoothCommInitState
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.exception.AudioCableUnpluggedException
import com.garvelin.util.exception.AudioDeviceException
import com.garvelin.util.exception.AudioFocusException
import com.garvelin.util.exception.AudioRecordUninitializedException
import com.garvelin.util.exception.AuthenticationProtocolOutOfDateException
import com.garvelin.util.exception.BleTimeoutException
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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import java.util.Date
import java.util.EnumMap
import java.util.HashSet
import java.util.Random

/**
 * The object keeps a Context in sContext, which this lint check would otherwise flag.
 */
@SuppressLint("StaticFieldLeak")
object EventLogging {
    /**
     * Production write keys, one per region; getSegmentKeyForCountryCode only ever returns one of
     * these four.
     */
    private const val SEGMENT_KEY_US_PROD = "YOUR_SEGMENT_WRITE_KEY_US_PROD"
    private const val SEGMENT_KEY_EU_PROD = "YOUR_SEGMENT_WRITE_KEY_EU_PROD"
    private const val SEGMENT_KEY_CA_PROD = "YOUR_SEGMENT_WRITE_KEY_CA_PROD"
    private const val SEGMENT_KEY_DEFR_PROD = "YOUR_SEGMENT_WRITE_KEY_DEFR_PROD"
    private const val SEGMENT_KEY_US_DEBUG = "YOUR_SEGMENT_WRITE_KEY_US_DEBUG"
    private const val SEGMENT_KEY_EU_DEBUG = "YOUR_SEGMENT_WRITE_KEY_EU_DEBUG"
    private const val SEGMENT_KEY_CA_DEBUG = "YOUR_SEGMENT_WRITE_KEY_CA_DEBUG"
    private const val SEGMENT_KEY_CRO_DEBUG = "YOUR_SEGMENT_WRITE_KEY_CRO_DEBUG"
    private const val SEGMENT_KEY_DEFR_DEBUG = "YOUR_SEGMENT_WRITE_KEY_DEFR_DEBUG"
    /**
     * Null before init, after logout, and after an init with a null country or a null user; every
     * tracking path returns early while it is null.
     */
    private var segmentAnalytics: Analytics? = null

    /**
     * Write key used to build the current client; initSegmentLogging compares against it to decide
     * whether to rebuild.
     */
    private var lastSegmentWriteKey: String? = null

    /**
     * Only replaced when an init call passes a non-null handler, so a later init without one keeps
     * the earlier handler.
     */
    private var dataHandler: DataHandler? = null

    private var logger = Logging.getLoggerForThisClass()

    /**
     * Needed by logBrazeEvent for Braze.getInstance; set by refreshLogger and by
     * initSegmentLogging once it gets past its early returns.
     */
    private var sContext: Context? = null

    /**
     * True from the first logAppOpen until a logAppClose leaves the activity list empty.
     */
    private var sAppIsOpen = false
    /**
     * Set by identifySegmentUser and cleared by logout and by logEventAnonymously's reset; while
     * true, a re-init with the same key is skipped.
     */
    private var userIdentified = false

    // holds at most one value for each property
    private val sOneShotParams = EnumMap<EventProperty, Any>(EventProperty::class.java)
    /**
     * ArrayList keeps duplicates and remove drops only the first match, so an activity name added
     * twice needs two logAppClose calls before APP_CLOSE fires.
     */
    private var sCurrentActiveActivities: MutableList<String>? = null

    /**
     * Lets a builder such as getSegmentDeviceSyncEvent return an event together with its
     * parameters, which logEventWithParameters then unpacks and tracks.
     */
    class ParametrizedEvent<T : Event?>(val event: T, val params: ParamMap)

    /**
     * Merged into every event that logEvent tracks. Both provider lists are always present, and
     * they are empty when there is no handler or the handler returns null; app_open_timestamp
     * appears only when a timestamp is stored.
     */
    private fun createBaseProperties(): Properties {
        var properties = Properties()

        // Provider groups
        val providerGroups: MutableList<String?> = ArrayList()
        val providerGroupSites: MutableList<String?> = ArrayList()
        /**
         * Both lists are filled in the same loop, so index i of each belongs to the same site.
         */
        for (pgs in dataHandler?.getProviderGroupSites() ?: emptyList<ProviderGroupSite>()) {
            providerGroupSites.add(pgs.authCode)
            providerGroups.add(pgs.groupName)
        }
        properties.putValue("provider_groups", providerGroups)
        properties.putValue("provider_group_sites", providerGroupSites)

        // app open timestamp
        val timestamp = dataHandler?.getAppOpenTimestamp()
        if (timestamp != null) {
            properties = properties.putValue(
                "app_open_timestamp",
                DateUtil.formatDateAsExtendedISO8601String(timestamp)
            )
        }

        return properties
    }

    /**
     * Null when no client exists; otherwise this reads the anonymous id from the client's stored
     * traits.
     */
    @JvmStatic
    val anonymousId: String?
        get() {
            if (segmentAnalytics == null) {
                return null
            }
            return segmentAnalytics?.analyticsContext?.traits()?.anonymousId()
        }

    /**
     * Each call builds a new client. With flushQueueSize(10), queued events are sent once ten have
     * built up. Callers always pass a tag ending in a random number, so repeated builds get
     * different tags.
     */
    @JvmStatic
    fun getSegmentAnalytics(
        context: Context,
        apiKey: String,
        tag: String
    ): Analytics {
        return Analytics.Builder(context, apiKey)
            .flushQueueSize(10)
            .tag(tag)
            .build()
    }

    /**
     * Builds the sync event without sending it. The id comes from the DataHandler device looked up
     * by the type's toString; without a match it falls back to uniqueName, and either value being
     * null throws at the !! operator.
     */
    @JvmStatic
    fun getSegmentDeviceSyncEvent(
        context: Context?, success: Boolean,
        syncDeviceType: SyncDeviceType, exception: MeterSyncException?, startDate: Date
    ): ParametrizedEvent<AnalyticsEvent> {
        val params = ParamMap()
        val dataHandler = dataHandler
        val syncDeviceInfo = dataHandler?.getDeviceForName(syncDeviceType.toString())
        val id = if (syncDeviceInfo == null) syncDeviceType.uniqueName!! else syncDeviceInfo.id!!
        params[EventProperty.ATTEMPT_SUCCESSFUL] = success
        // The error key is present only on failure paths that pass an exception, with a label from
        // makeMixpanelErrorString.
        if (exception != null) {
            params[EventProperty.ERROR_SEGMENT] = makeMixpanelErrorString(exception)
        }
        params[EventProperty.REFERENCE_DEVICE_ID] = id
        // True only for MICROCONTROLLER transport; identity comparison on an enum constant gives
        // the same result as equality.
        params[EventProperty.MSB_ATTEMPT] =
            syncDeviceType.transportType === TransportType.MICROCONTROLLER
        params[EventProperty.SYNC_START_TIMESTAMP] =
            DateUtil.formatDateAsExtendedISO8601String(startDate)
        return ParametrizedEvent(AnalyticsEvent.SYNC_ATTEMPT, params)
    }

    /**
     * The checks run in order: Canada first, then DE/FR, then the wider EU. A code that passes
     * both the DE/FR and EU checks therefore gets the DE/FR key. Any code that passes none of
     * them, including an unknown one, gets the US key.
     */
    @JvmStatic
    fun getSegmentKeyForCountryCode(context: Context, countryCode: String): String {
        return if (countryCode.isCanCountryCode()) {
            SEGMENT_KEY_CA_PROD
        } else if (countryCode.isDeOrFrCountryCode()) {
            SEGMENT_KEY_DEFR_PROD
        } else if (countryCode.isEuCountryCode()) {
            SEGMENT_KEY_EU_PROD
        } else {
            SEGMENT_KEY_US_PROD
        }
    }

    @JvmStatic
    fun identifySegmentUser(user: GKUser?) {
        // A user without a guid is never identified, even though identify() uses garvelinCode.
        if (segmentAnalytics == null || sContext == null || user == null || user.guid == null) {
            return
        }
        resetIpTracking()
        segmentAnalytics?.identify(user.garvelinCode)
        userIdentified = true
    }

    /**
     * Without a tag, the private overload names the client "anon" plus a random int.
     */
    @JvmStatic
    fun initSegmentLogging(context: Context, countryCode: String?, theDataHandler: DataHandler? = null) {
        initSegmentLogging(context, countryCode, theDataHandler, null)
    }

    /**
     * For a user, the tag is garvelinCode followed by a random int; for example, code "ab" with
     * nextInt -5 gives "ab-5". A null user only nulls the client and leaves userIdentified and
     * lastSegmentWriteKey as they were.
     */
    @JvmStatic
    fun initSegmentLoggingAndIdentify(
        context: Context,
        user: GKUser?,
        theDataHandler: DataHandler? = null
    ) {
        if (user != null) {
            initSegmentLogging(
                context,
                user.countryOfResidence,
                theDataHandler,
                user.garvelinCode + Random().nextInt()
            )
            // If init was skipped because the user is already identified, identification is
            // skipped too; if init nulled the client over a null country, identifySegmentUser
            // returns without doing anything.
            if (!userIdentified) {
                identifySegmentUser(user)
            }
        } else {
            segmentAnalytics = null
        }
    }

    private fun initSegmentLogging(
        context: Context,
        countryCode: String?,
        theDataHandler: DataHandler?,
        segmentTag: String?
    ) {
        // A missing country disables tracking rather than falling back to the US key.
        if (countryCode == null) {
            segmentAnalytics = null
            return
        }
        val keyCode = getSegmentKeyForCountryCode(context, countryCode)
        // Rebuilding is skipped only when all three hold. An anonymous session (userIdentified
        // false) gets a new client on every call, even when the key has not changed.
        if (segmentAnalytics != null && keyCode == lastSegmentWriteKey && userIdentified) {
            return
        }

        sContext = context
        if (theDataHandler != null) {
            dataHandler = theDataHandler
        }

        // The new client replaces the old reference before lastSegmentWriteKey is updated, so the
        // pair always describes the current client.
        if (segmentTag != null) {
            segmentAnalytics = getSegmentAnalytics(context, keyCode, segmentTag)
        } else {
            val random = Random()
            segmentAnalytics = getSegmentAnalytics(context, keyCode, "anon" + random.nextInt())
        }
        lastSegmentWriteKey = keyCode
    }

    @JvmStatic
    fun logAppClose(activityString: String) {
        // No-op if logAppOpen never ran. APP_CLOSE is logged on each call that leaves the list
        // empty, and sAppIsOpen goes false so the next open logs APP_OPEN again.
        sCurrentActiveActivities?.let {
            it.remove(activityString)
            if (it.isEmpty()) {
                sAppIsOpen = false
                logEvent(AnalyticsEvent.APP_CLOSE)
            }
        }
    }

    /**
     * Should be called when an activity is starting.
     */
    @JvmStatic
    fun logAppOpen(activityString: String, theContext: Context?) {
        // The list starts null, so this branch and its error log run on the first call of the
        // process.
        if (sCurrentActiveActivities == null) {
            sCurrentActiveActivities = ArrayList()
            logger.e("sCurrentActivities in EventLogging was null")
        }
        sCurrentActiveActivities!!.add(activityString)

        // The timestamp is stored before logEvent, so createBaseProperties already adds
        // app_open_timestamp to the APP_OPEN event itself.
        if (!sAppIsOpen) {
            sAppIsOpen = true
            dataHandler?.setAppOpenTimestamp(Date())
            logEvent(AnalyticsEvent.APP_OPEN)
        }
    }

    @JvmStatic
    fun logBrazeEvent(event: BrazeEvent) {
        // When Braze is disabled the event is dropped with a warning instead of being sent.
        if (Braze.isDisabled) {
            logger.w(
                "Attempting to log $event while Braze is disabled."
            )
            return
        }

        // Throws if no init or refreshLogger call has set a Context, or if refreshLogger was
        // passed null; the Braze event name is the enum's toString.
        Braze.getInstance(
            sContext ?: throw IllegalArgumentException(
                "sContext is not initialized. You must call initSegmentLoggingAndIdentify() or refreshLogger()"
            )
        ).logCustomEvent(event.toString())
    }

    @JvmStatic
    fun logCrashlyticsException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    @JvmStatic
    fun logCrashlyticsUserId(user: GKUser) {
        // Crashlytics is keyed by garvelinCode, while the debug line prints the guid.
        FirebaseCrashlytics.getInstance().setUserId(user.garvelinCode)
        logger.d("Set Crashlytics user ID [" + user.guid + "]")
    }

    @JvmStatic
    fun logDeviceSyncEvent(
        context: Context?, success: Boolean,
        syncDeviceType: SyncDeviceType, exception: MeterSyncException?, startDate: Date
    ) {
        // Sent as an identified event through logEventWithParameters and then logEvent; none of
        // the anonymous-ip handling applies.
        logEventWithParameters(
            getSegmentDeviceSyncEvent(
                context,
                success,
                syncDeviceType,
                exception,
                startDate
            )
        )
    }

    @JvmStatic
    fun logDeviceSyncSuccessIfApplicable(type: SyncDeviceType?) {
        // Only these device types log a Braze success event; a null or any other type does
        // nothing, and the Dexcom G5 and G6 receivers share one event.
        when (type) {
            SyncDeviceType.NOVO_NORDISK_DIALOQ -> {
                logBrazeEvent(BrazeEvent.SYNC_SUCCESS_DIALOQ)
            }
            SyncDeviceType.TEMPO_SMART_BUTTON -> {
                logBrazeEvent(BrazeEvent.SYNC_SUCCESS_TEMPO_SMART_BUTTON)
            }
            SyncDeviceType.NOVO_NOVOPEN -> {
                logBrazeEvent(BrazeEvent.SYNC_SUCCESS_NOVOPEN_6)
            }
            SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER,
            SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER -> {
                logBrazeEvent(BrazeEvent.SYNC_SUCCESS_DEXCOM_TOUCHSCREEN)
            }
            else -> {}
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logEnrollmentEvent(
        analyticsEvent: AnalyticsEvent,
        cppDate: String? = null,
        selection: Array<String>? = null,
    ) {
        // The enrollment start key is always written, with a null value when there is no handler
        // or the handler has no timestamp; the cpp date and selection are written only when given.
        val params = Properties()
        if (cppDate != null) {
            params.put(EventProperty.CPP_START_TIMESTAMP.toString(), cppDate)
        }
        params.put(EventProperty.ENROLLMENT_START_TIMESTAMP.toString(), dataHandler?.getEnrollmentStartedTimestamp())

        if (selection != null) {
            params.put(EventProperty.SELECTION.toString(), selection)
        }

        logEvent(analyticsEvent, params, false)
    }

    @JvmStatic
    fun logEvent(event: AnalyticsEvent, property: EventProperty, param: Any?) {
        // Wraps one property and value in a new Properties and tracks it non-anonymously.
        logEvent(event, Properties().putValue(property.toString(), param), false)
    }

    @JvmStatic
    fun logEventAnonymously(event: AnalyticsEvent, property: EventProperty, param: Any?) {
        // Without a client nothing happens, and no reset is done either.
        val analyticsSafe = segmentAnalytics
        if (analyticsSafe == null) {
            return
        }
        // Resetting drops the stored user id, and clearing userIdentified makes the next init
        // rebuild the client. After that the event is sent with ip 0.0.0.0.
        if (analyticsSafe.analyticsContext.traits().userId() != null) {
            analyticsSafe.reset()
            userIdentified = false
        }
        logEvent(event, Properties().putValue(property.toString(), param), true)
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(event: Event, properties: Properties? = null, anonymously: Boolean = false) {
        // Tests never reach Segment; the check comes before the null-client check.
        if (MockUtil.isRunningTest()) {
            return
        }

        val analyticsSafe = segmentAnalytics ?: return
        // A caller-supplied Properties object is modified in place. Base keys overwrite the
        // caller's keys of the same name, so a caller's provider_groups value is replaced.
        val withBaseProps = if (properties == null) {
            Properties()
        } else {
            properties
        }
        withBaseProps.putAll(createBaseProperties())
        if (anonymously) {
            analyticsSafe.analyticsContext.put("ip", "0.0.0.0")
        } else {
            resetIpTracking()
        }

        analyticsSafe.track(event.toString(), withBaseProps)
    }

    @JvmStatic
    fun logEventWithParameters(parameterizedEvent: ParametrizedEvent<*>) {
        val event = parameterizedEvent.event
        // ParametrizedEvent allows a null event, and one throws here at the !! operator.
        logEventWithParameters(event!!, parameterizedEvent.params)
    }

    @JvmStatic
    fun logEventWithParameters(event: Event, params: ParamMap) {
        var properties = Properties()
        // Null or empty keys are skipped; for example, {null: 1, "": 2, "a": 3} tracks only "a".
        for ((key, value) in params) {
            if (!key.isNullOrEmpty()) {
                properties = properties.putValue(key, value)
            }
        }
        logEvent(event, properties)
    }

    @JvmStatic
    fun logGoalEvent(
        goalType: GoalType,
        source: GoalCompletionSource,
        goalRefreshTimestamp: String?,
        goalAlreadyExisted: Boolean
    ) {
        // Only insulin and blood glucose goals have separate events for goals that already
        // existed; any goal type not listed maps to null and nothing is logged.
        val analyticsEnum = when (goalType) {
            GoalType.ADD_FOOD -> AnalyticsEvent.GOAL_FOOD_COMPLETED
            GoalType.COMPLETE_PATIENT_PROFILE -> AnalyticsEvent.GOAL_PROFILE_COMPLETED
            GoalType.TRACK_YOUR_INSULIN -> if (goalAlreadyExisted) {
                AnalyticsEvent.GOAL_INSULIN_EXISTING_COMPLETED
            } else {
                AnalyticsEvent.GOAL_INSULIN_COMPLETED
            }
            GoalType.SYNC_BLOOD_GLUCOSE_DEVICE -> if (goalAlreadyExisted) {
                AnalyticsEvent.GOAL_BG_EXISTING_COMPLETED
            } else {
                AnalyticsEvent.GOAL_BG_COMPLETED
            }
            else -> null
        }

        if (analyticsEnum != null) {
            // The start timestamp key is written even when the value is null.
            val params = Properties()
                .putValue(EventProperty.COMPLETION_SOURCE.toString(), source.getValue())
                .putValue(EventProperty.GOAL_START_TIMESTAMP.toString(), goalRefreshTimestamp)

            logEvent(analyticsEnum, params)
        }
    }

    private fun makeMixpanelErrorString(e: MeterSyncException): String {
        // Stays "DefaultSyncError" when no branch matches, and also for a parser error whose
        // meterError is not listed.
        var mixpanelErrorString = "DefaultSyncError"
        // Checks run top to bottom and the first match wins, so if one listed type extends a later
        // one, the earlier, more specific label is used.
        if (e is MeterParserException) {
            when (e.meterError) {
                SyncDeviceError.BAD_STATE -> mixpanelErrorString = "BadState"
                SyncDeviceError.CHECKSUM -> mixpanelErrorString = "ChecksumError"
                SyncDeviceError.PARSE -> mixpanelErrorString = "ParseError"
                SyncDeviceError.TIMEOUT -> mixpanelErrorString = "Timeout"
                SyncDeviceError.INCOMPATIBLE_DEVICE -> mixpanelErrorString = "IncompatibleMeter"
                SyncDeviceError.INCOMPATIBLE_UNITS -> mixpanelErrorString = "IncompatibleUnits"
                else -> {}
            }
        } else if (e is AuthenticationProtocolOutOfDateException) {
            mixpanelErrorString = "AthenticationProtocol"
        } else if (e is AudioCableUnpluggedException) {
            mixpanelErrorString = "MeterUnplugged"
        } else if (e is AudioRecordUninitializedException) {
            mixpanelErrorString = "RecordUninitialized"
        } else if (e is AudioFocusException) {
            mixpanelErrorString = "AudioFocusRequestFailed"
        } else if (e is UsbCableUnpluggedException) {
            mixpanelErrorString = "UsbMeterUnplugged"
        } else if (e is DatabaseSaveException) {
            mixpanelErrorString = "SavingToDatabase"
        } else if (e is MicrocontrollerTimeoutException) {
            mixpanelErrorString = "MicrocontrollerTimeout"
        } else if (e is ParameterDetectionException) {
            mixpanelErrorString = "ParameterDetection"
        } else if (e is MeterNotSupportedException) {
            mixpanelErrorString = "MeterNotSupported"
        } else if (e is TransportNotSupportedException) {
            mixpanelErrorString = "TransportNotSupported"
        } else if (e is AudioDeviceException) {
            mixpanelErrorString = "DefaultAudioDeviceError"
        } else if (e is UsbDeviceException) {
            mixpanelErrorString = "DefaultUsbDeviceError"
        } else if (e is BleTimeoutException) {
            mixpanelErrorString = when (e.initState) {
                BluetoothCommInitState.CONNECTING -> "BleConnectionTimeout"
                BluetoothCommInitState.DISCOVERING_SERVICES -> "BleDiscoveringServicesTimeout"
                BluetoothCommInitState.CONFIGURING_CHARACTERISTICS -> "BleConfiguringCharacteristicsTimeout"
                // other states keep the default error string
                else -> mixpanelErrorString
            }
        } else if (e is BluetoothDiscoverServicesException) {
            mixpanelErrorString = "BleDiscoveringServicesException"
        } else if (e is BluetoothDeviceException) {
            mixpanelErrorString = "DefaultBluetoothDeviceError"
        }
        return mixpanelErrorString
    }

    /**
     * Reads and removes in one call, so a second pop of the same property returns null until it is
     * put again.
     */
    @JvmStatic
    fun popOneShotParameter(property: EventProperty): Any? {
        val value = sOneShotParams[property]
        sOneShotParams.remove(property)
        return value
    }

    /**
     * Puts a parameter into a map that is intended to be used for only one event.
     *
     * PLEASE NOTE: There can be _ONE_ of each parameter value, meaning each time that putOneShotParameter is called,
     * previous values will be replaced.
     */
    @JvmStatic
    fun putOneShotParameter(property: EventProperty, param: Any) {
        sOneShotParams[property] = param
    }

    /**
     * Keeps the first value; for example, putting A and then calling this with B leaves A.
     */
    @JvmStatic
    fun putOneShotParameterOnce(property: EventProperty, param: Any) {
        if (!sOneShotParams.containsKey(property)) {
            putOneShotParameter(property, param)
        }
    }

    /**
     * Sets sContext even when given null, after which logBrazeEvent throws until a non-null
     * Context is set again.
     */
    @JvmStatic
    fun refreshLogger(context: Context?) {
        sContext = context
        logger = Logging.getLogger(EventLogging::class.java.simpleName)
    }

    private fun resetIpTracking() {
        val analyticsSafe = segmentAnalytics
        if (analyticsSafe != null) {
            analyticsSafe.analyticsContext.put("ip", "")
        }
    }

    /**
     * Builds a set for the property on first use and adds to it after that, so duplicates collapse
     * and null is allowed. A value stored earlier by putOneShotParameter that is not a MutableSet
     * makes the cast throw ClassCastException.
     */
    @JvmStatic
    fun unionOneShotParameter(property: EventProperty, param: Any?) {
        var paramSet = sOneShotParams[property] as MutableSet<Any?>?
        if (paramSet == null) {
            paramSet = HashSet()
            sOneShotParams[property] = paramSet
        }
        paramSet.add(param)
    }

    /**
     * Clearing the key and the flag along with the client makes the next init always build a new
     * client. sContext, dataHandler, the one-shot parameters and the activity list are left as
     * they are.
     */
    @JvmStatic
    fun logout() {
        segmentAnalytics = null
        userIdentified = false
        lastSegmentWriteKey = null
    }

    /**
     * Stores each EventProperty under its toString, which is the same key form
     * logEventWithParameters then copies into Properties.
     */
    class ParamMap : HashMap<String?, Any?>() {
        fun put(property: EventProperty, value: Any?) {
            set(property, value)
        }

        /**
         * Lets callers write params[EventProperty.X] = value; this delegates to the HashMap put
         * that takes a String key.
         */
        operator fun set(property: EventProperty, value: Any?) {
            put(property.toString(), value)
        }
    }

    /**
     * Supplied by the app through the init calls; createBaseProperties, logAppOpen,
     * logEnrollmentEvent and getSegmentDeviceSyncEvent all use it and tolerate it being null.
     */
    interface DataHandler {
        fun getEnrollmentStartedTimestamp(): String?

        // MAY BE NULL
        fun getProviderGroupSites(): List<ProviderGroupSite>?
        fun getAppOpenTimestamp(): Date?
        fun setAppOpenTimestamp(date: Date?)
        fun isKiosk(): Boolean
        fun getDeviceForName(name: String): DeviceList.Device?
    }

    interface FragmentSessionLogger {
        fun startSession()
        fun closeSession()
    }
}
