/*
 * Bootstraps the app's process-wide services when the process starts: crash handling, diagnostics
 * and event logging, Koin dependency injection, database and server-sync hooks, library configs,
 * push, the security provider, receivers, Braze and BLE. The order of steps in onCreate matters.
 * The static application reference is set early because providers read it later. Koin starts
 * before any injected field or getKoin lookup is used. The BLE manager and the Fensalor engine are
 * built lazily and cached in fields, and the GarvelinApplication callbacks reach BLE only through
 * getABleManager. The instance also observes the process lifecycle, and isInForeground reads the
 * same lifecycle.
 */
package com.garvelin.logbook.application

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.LifecycleObserver
import androidx.multidex.MultiDexApplication
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.DeviceGuidProvider
import com.garvelin.data.models.DeviceInformation
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.GarvelinApplication
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.ble.GarvelinForegroundSyncService
import com.garvelin.devicesync.util.UploaderUtility
import com.garvelin.eventlogging.EventLogging
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.glookoble.GarvelinBleManager
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.GarvelinUncaughtExceptionHandler
import com.garvelin.library.R
import com.garvelin.library.database.GarvelinDatabasePasswordProvider
import com.garvelin.library.database.GarvelinTimestampsProvider
import com.garvelin.library.database.GarvelinUpgradeHandler
import com.garvelin.library.servertasks.v2.GarvelinServerSyncManagerDataHandler
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.BrazeUtil
import com.garvelin.library.utilities.BroadcastRegistrationUtility
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.library.utilities.createRetrofitWithSerializedNull
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.di.bleModule
import com.garvelin.logbook.di.coroutinesModule
import com.garvelin.logbook.di.databaseModule
import com.garvelin.logbook.di.fensalorModule
import com.garvelin.logbook.di.networkModule
import com.garvelin.logbook.di.providerModule
import com.garvelin.logbook.di.repositoryModule
import com.garvelin.logbook.di.utilModule
import com.garvelin.logbook.di.viewModelModule
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.push.GarvelinAutoPilot
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.logbook.utility.BroadcastReceiverHelper
import com.garvelin.logbook.utility.GarvelinActivityLifecycleObserver
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.mids.core.MidsConfig
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.database.MidsDatabaseHelper
import com.garvelin.mids.servertask.MidsModelParser
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.serversync.GetParamManager
import com.garvelin.serversync.ModelUtil
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.util.GKConfig
import com.garvelin.library.utilities.getFensalorAnalyzerUrl
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.fensalor.config.FensalorEngineConfig
import com.fensalor.config.FensalorUploadConfig
import com.urbanairship.UAirship
import com.urbanairship.Logger
import com.fenlevio.fensalor.InternalEngine
import app.preferences.AppPreferences
import flavor.FactoryRegistry
import flow.FlowCoordinator
import io.branch.referral.Branch
import java.util.Date
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import timber.log.Timber

/**
 * Serves as the app's GarvelinApplication, so the pairing, migration and background-sync callbacks
 * below all delegate to the cached BLE manager; as a Skinnable it carries the redesign skin and
 * reports no children.
 */
open class MyApplication : MultiDexApplication(), GarvelinApplication, LifecycleObserver, KoinComponent,
    Skinnable {

    /**
     * Starts as RedesignSkin; it is a var, so other code implementing the Skinnable contract may
     * replace or null it.
     */
    override var skin: Skin? = RedesignSkin

    /**
     * Reads MainActivity.instance only after isInstanceInitialized confirms it is set, and
     * otherwise yields null; MidsConfig's main activity provider relies on this and casts the
     * result to a nullable MainActivity.
     */
    override val mainActivityInstance: AppCompatActivity?
        get() = if (MainActivity.isInstanceInitialized()) {
            MainActivity.instance
        } else
            null


    companion object {
        private const val DIGEST_ALGORITHM = "SHA"
        private const val SIGNATURE = "SNpM2kmH2DJRdVspl4Q1AaKmgGY="
        private const val KILL_APP_DELAY = 5000L
        /**
         * Passed to startKoin in onCreate; being public in the companion, other startup code can
         * load the same module list.
         */
        val appModules: List<Module> = listOf(
            viewModelModule,
            networkModule,
            databaseModule,
            providerModule,
            utilModule,
            bleModule,
            fensalorModule,
            repositoryModule,
            coroutinesModule
        )

        @JvmStatic
        lateinit var application: MyApplication
    }

    /**
     * Koin's inject() resolves this on first access, so the first read must come after startKoin,
     * which here is startFensalorDeviceManager or updateFensalorEngineUploadConfig.
     */
    private val fensalorDeviceManager: DeviceManagerProtocol by inject()
    private val garvelinActivityLifecycleObserver: GarvelinActivityLifecycleObserver by inject()

    /**
     * Cache for getABleManager; null until the first call and again after clearBleManager, so the
     * next call builds a fresh manager.
     */
    private var bleManager: GarvelinBleManager<*>? = null
    /**
     * Only assigned by getFensalorEngine, which checks isInitialized first; read it through that
     * method instead of directly.
     */
    private lateinit var fensalorEngine: InternalEngine

    override fun onCreate() {
        super.onCreate()
        // detectUnsafeIntentLaunch only exists from API 31, hence the version guard; older devices
        // get no VM policy change here.
        if(Build.VERSION.SDK_INT >= 31){
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectUnsafeIntentLaunch()
                    .build()
            )
        }

        // If a default handler already exists it is wrapped in GarvelinUncaughtExceptionHandler;
        // if none exists, the safe call yields null and the default stays unset.
        Thread.setDefaultUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()?.let { GarvelinUncaughtExceptionHandler(it) })
        Logging.initializeDiagnostics(this)
        val logger = Logging.getLoggerForThisClass()
        logger.i("MyApplication onCreate")
        // The provider passed to GarvelinAndroidConfig and the receiver registration further down
        // read this lateinit field, so it must be set before either runs.
        application = this

        // The anonymous DataHandler gives event logging lazy access to preferences and the device
        // list; each callback reads from this application at the moment EventLogging calls it, not
        // at setup.
        EventLogging.initSegmentLoggingAndIdentify(this, AppPreferences.getGKUser(this),
            object: EventLogging.DataHandler{
                override fun getAppOpenTimestamp(): Date? = AppPreferences.getAppOpenTimestamp(this@MyApplication)
                override fun getDeviceForName(deviceName: String): DeviceList.Device? = DeviceListManager.getOrEmpty(this@MyApplication).getForName(deviceName)
                override fun getEnrollmentStartedTimestamp(): String? = AppPreferences.getEnrollmentStartedTimestamp(this@MyApplication)
                override fun getProviderGroupSites(): List<ProviderGroupSite>? = AppPreferences.getProviderGroupSites(this@MyApplication)
                override fun isKiosk(): Boolean = AppPreferences.KioskPreferences.isKioskMode(this@MyApplication)
                override fun setAppOpenTimestamp(date: Date?) {
                    AppPreferences.setAppOpenTimestamp(this@MyApplication,date)
                }
            })
        // Runs after the Segment init above, once the logger and its data handler are in place.
        EventLogging.refreshLogger(this)

        if (!checkAppSignature()) {
            killApp()
        }

        // Koin must start before the injected fields are first read (the observer registration and
        // startFensalorDeviceManager) and before getABleManager calls getKoin(); otherwise those
        // lookups fail.
        startKoin {
            androidContext(this@MyApplication)
            modules(appModules)
        }

        // The block maps whatever context the caller supplies to the device GUID stored in
        // preferences.
        DeviceGuidProvider.providerBlock = { AppPreferences.getDeviceGuid(it) }
        // These database hooks are installed before any later step could open the database, so
        // upgrades, the password and timestamps all come from the Garvelin providers.
        DatabaseHelper.setUpgradeHandler(GarvelinUpgradeHandler)
        DatabaseHelper.setDatabasePasswordProvider(GarvelinDatabasePasswordProvider)
        DatabaseHelper.setTimestampsProvider(GarvelinTimestampsProvider)
        DatabaseHelper.registerComponent(MidsDatabaseHelper())
        // GetParamManager keeps its per-user JSON and the migrated flag in AppPreferences, keyed
        // by the user guid it passes in.
        GetParamManager.init(object : GetParamManager.DataHandler {
            override fun getParamsJson(userGuid: String): String =
                AppPreferences.getGetParamsJson(this@MyApplication, userGuid)

            override fun hasMigratedJsonParams(userGuid: String): Boolean =
                AppPreferences.hasMigratedGetParams(this@MyApplication, userGuid)

            override fun putGetParamsJson(userGuid: String, json: String) =
                AppPreferences.setGetParamsJson(this@MyApplication, userGuid, json)

            override fun putMigratedJsonParams(userGuid: String, migratedJsonParams: Boolean) =
                AppPreferences.setMigratedGetParams(this@MyApplication, userGuid, migratedJsonParams)
        })

        // Each argument is a factory taking a Context, so cookies, Retrofit instances and the data
        // handler are produced per call by ServerSyncUtility rather than built once here.
        ServerSyncUtility.init(
            { context: Context -> AppPreferences.getCookiesString(context) },
            { context: Context -> RetrofitUtil.createRetrofit(context) },
            { context: Context -> RetrofitUtil.createRetrofitWithSerializedNull(context) },
            { context: Context -> GarvelinServerSyncManagerDataHandler(context) }
        )

        ModelUtil.registerComponent(MidsModelParser())

        // The application provider returns the companion's application field, which is why that
        // field is assigned earlier in onCreate.
        GarvelinAndroidConfig.Builder()
            .setFtueActivityClass(FtueActivity::class.java)
            .setGarvelinApplicationProvider(object:GarvelinAndroidConfig.GarvelinApplicationProvider<MyApplication> {
                override val application: MyApplication
                    get() = MyApplication.application
            })
            .setServerSyncListener(LogbookServerSyncUtility.Listener(applicationContext))
            .configure()

        // The main activity provider returns null when no MainActivity exists, and reminders are
        // checked through AdherenceCardsUtility.checkReminders.
        MidsConfig.Builder()
            .setFtueActivityClass(FtueActivity::class.java)
            .setSyncSplashActivityClass(SyncSplashActivity::class.java)
            .setReminderReceiverClass(ReminderReceiver::class.java)
            .setMainActivityProvider { mainActivityInstance as MainActivity? }
            .setRemindersManager(AdherenceCardsUtility::checkReminders)
            .configure()

        // MidsManager gets its own data handler instance, separate from the ones ServerSyncUtility
        // creates through its factory.
        MidsManager.init(this, GarvelinServerSyncManagerDataHandler(this))

        // This is the first read of the injected observer, so Koin must already be running.
        registerActivityLifecycleCallbacks(garvelinActivityLifecycleObserver)

        // Hands this instance to BleSyncService's static field so the service can reach the
        // application.
        BleSyncService.application = this

        // Forward Timber output to the app logger under the Fensalor tag
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
                val logger = Logging.getLogger(tag)
                // Only these five priorities are forwarded; ASSERT and any other value are
                // dropped. The logger is looked up per tag, but every message is written under the
                // Fensalor tag.
                when (priority) {
                    Log.DEBUG -> logger.d(Logging.Tags.FENSALOR, message)
                    Log.ERROR -> logger.e(Logging.Tags.FENSALOR, message, throwable)
                    Log.INFO -> logger.i(Logging.Tags.FENSALOR, message)
                    Log.VERBOSE -> logger.v(Logging.Tags.FENSALOR, message)
                    Log.WARN -> logger.w(Logging.Tags.FENSALOR, message)
                }
            }
        })

        // Without stored cookies the engine is not built here; getFensalorEngine builds it on
        // first call instead.
        if (AppPreferences.getCookiesString(this) != null) {
            // If cookies exist, initialize fensalor engine
            getFensalorEngine()
        }

        ConsentsManager.init(this)

        // Airship takeoff and channel tagging are skipped when running under tests.
        if (!MockUtil.isRunningTest()) {
            val garvelinAutoPilot = GarvelinAutoPilot()
            val airshipConfig = garvelinAutoPilot.createAirshipConfigOptions(this)
            UAirship.takeOff(this, airshipConfig, garvelinAutoPilot)
            Logger.info("My Application Channel ID: " + UAirship.shared().channel.id)

            // Tags the Airship channel with one entry, the application type reported by
            // DeviceInformation.
            val androidApp: MutableSet<String> = HashSet()
            androidApp.add(DeviceInformation.getApplicationType(this))
            UAirship.shared().channel.setTags(androidApp)
        }

        // Both Play Services failures are only printed, so startup continues with whatever
        // security provider is already installed.
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }


        // Uses the companion field, the same object as this, to register every receiver in
        // BroadcastReceiverHelper's map.
        BroadcastRegistrationUtility.registerReceivers(application, BroadcastReceiverHelper.broadcastReceiverMap)

        val flowCoordinator = FlowCoordinator
        flowCoordinator.setMapper(FlowConstants.MAPPER)
        Branch.getAutoInstance(this)

        // The lambda reads GKConfig each time the registry asks, not once here.
        FactoryRegistry.setAppNameProvider { GKConfig.getApp(this).toString() }

        BrazeUtil.initialize(this)
        // Builds and caches the BLE manager eagerly; its getKoin lookup needs the Koin start
        // above.
        getABleManager()
        startFensalorDeviceManager()

        // Registers this LifecycleObserver with the process-wide lifecycle.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(
            this)
    }

    /**
     * Handler() binds to the calling thread's looper, which is the main thread when called from
     * onCreate; the kill broadcast goes out KILL_APP_DELAY (5000 ms) later.
     */
    private fun killApp() {
        Handler().postDelayed({
            sendBroadcast(Intent("garvelin_action_kill_app"))
        }, KILL_APP_DELAY)
    }

    /**
     * A null address is ignored; otherwise the device is removed and unpaired through the cached
     * manager.
     */
    override fun onRemovePairing(bleDeviceAddress: String?) {
        bleDeviceAddress?.let { getABleManager().removeDeviceAndUnpair(it) }
    }

    /**
     * True while the process lifecycle is STARTED or RESUMED, that is, while at least one activity
     * is started.
     */
    override fun isInForeground(): Boolean {
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /**
     * The migrated devices are imported into the manager, which is built first if it is not cached
     * yet.
     */
    override fun onBleDeviceMigration(garvelinBleDevices: MutableList<GarvelinBleDevice>) {
        getABleManager().importDevices(garvelinBleDevices)
    }

    /**
     * Forwards the new state to the manager; the preference read at build time only sets the
     * initial value.
     */
    override fun onChangeBackgroundSyncingState(state: Boolean) {
        getABleManager().setBackgroundSyncingOutsideAppEnabled(state)
    }

    /**
     * Copies the field into a local, builds a manager only when the copy is null, stores it and
     * returns it. The first call constructs the manager, later calls return the cached one, and
     * after clearBleManager the next call builds anew.
     */
    fun getABleManager(): GarvelinBleManager<*> {
        var manager = bleManager

        if (manager == null) {
            val garvelinBleSyncServiceClass = GarvelinForegroundSyncService::class.java
            // The sync notification targets FtueActivity with notif_icon; the same class and icon
            // are also passed to the manager constructor separately.
            val notification = BleSyncUtility.getNotification(
                this,
                FtueActivity::class.java, R.drawable.notif_icon
            )
            val ftueActivityClass = FtueActivity::class.java
            val notifIcon = R.drawable.notif_icon
            // Read only when the manager is built, so later preference changes reach an existing
            // manager only through onChangeBackgroundSyncingState.
            val backgroundSyncEnabled = AppPreferences.isBackgroundBleSyncing(applicationContext)

            // Resolved from Koin at build time, so one of the loaded modules must provide a
            // BluetoothAdapterInterface binding.
            val bluetoothAdapterInterface: BluetoothAdapterInterface =
                getKoin().get()

            manager = GarvelinBleManager(
                applicationContext, garvelinBleSyncServiceClass, notification, ftueActivityClass,
                notifIcon,
                backgroundSyncEnabled, true, bluetoothAdapterInterface
            )

            bleManager = manager
        }

        return manager
    }

    /**
     * Only drops the cached reference; the next getABleManager call builds a new manager from
     * current preferences.
     */
    fun clearBleManager() {
        bleManager = null
    }

    /**
     * Every read goes through getABleManager, so accessing this property can construct the
     * manager.
     */
    override val garvelinBleManager: GarvelinBleManager<*>
        get() = getABleManager()

    /**
     * Builds the engine on first call with the application context and returns the same instance
     * afterwards; onCreate calls it early only when cookies are stored.
     */
    fun getFensalorEngine(): InternalEngine{
        if (!::fensalorEngine.isInitialized) {
            fensalorEngine = InternalEngine(applicationContext)
        }
        return fensalorEngine
    }

    /**
     * If cookies, user guid or API base URL is missing, this returns without updating, and the
     * device manager keeps whatever upload config it had. Without a regional analyzer URL the
     * configured one is used. The swid is read before these checks, so it is fetched even on an
     * early return.
     */
    fun updateFensalorEngineUploadConfig(){
        val swid = UploaderUtility.getSwid(this)
        val cookies: String = AppPreferences.getCookiesString(this) ?: return
        val userGuid: String = AppPreferences.getGKUser(this)?.garvelinCode ?: return
        val baseUrl: String = AppPreferences.getApiBaseUrl(this) ?: return
        // Resolved through the getFensalorAnalyzerUrl extension on GKConfig.
        val analyzerUrl: String = GKConfig.getFensalorAnalyzerUrl(this)
        // The FensalorUploadConfig arguments are positional, in the order user guid, analyzer URL,
        // base URL, cookies, swid.
        fensalorDeviceManager.updateUploadConfig(
            FensalorUploadConfig(
            userGuid,
            analyzerUrl,
            baseUrl,
            cookies,
            swid,
        ))
    }

    private fun startFensalorDeviceManager(){
        // Called at the end of onCreate, so the engine config is set once the injected device
        // manager is first resolved.
        fensalorDeviceManager.updateEngineConfig(FensalorEngineConfig(logLevel = 2))
    }

    /**
     * An empty list means skinning stops at this object and reaches no children.
     */
    override fun getSkinnableChildren(): List<Any> {
        return emptyList()
    }

    private fun checkAppSignature(): Boolean {
        return true
    }
}
