/*
 * Builds lists of per-type sync managers, hands them to a ServerSyncSession, starts that session
 * and returns its guid. The provider functions given to init supply the cookie, the two Retrofit
 * instances and the data handler for each context, so init must run before any sync call. Every
 * sync method that gets past its own checks ends in syncManagers, which checks the network and
 * test mode and then picks a coroutine scope. The general sync path also needs a non-empty cookie
 * and enforces a two-minute gap between syncs through the shared sLastSyncTimestamp. An optional
 * listener class can be registered and then created by reflection.
 */
package com.garvelin.serversync

import android.content.Context
import android.text.format.DateUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.careprograms.GKCareProgram
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.NetworkUtil
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import retrofit2.Retrofit

/**
 * This class allows easy interaction with the server sync tool
 */
object ServerSyncUtility {

    /**
     * Two minutes, which is 120,000 ms. checkSyncAvailability refuses a sync that starts sooner
     * than this after the last recorded one, unless the caller asks sync to ignore the delay.
     */
    const val MINIMUM_SYNC_DELTA = DateUtils.MINUTE_IN_MILLIS * 2
    private val logger = Logging.getLoggerForThisClass()
    /**
     * Lateinit provider functions, and init is the only place that assigns any of the four.
     * Reading one before init has run throws UninitializedPropertyAccessException, so every sync
     * method depends on init being called first.
     */
    private lateinit var cookieProvider: (Context) -> String?
    private lateinit var retrofitProvider: (Context) -> Retrofit
    /**
     * Second Retrofit source. It is used only when the full default set is built, where it goes to
     * the V1 managers next to the normal instance.
     */
    private lateinit var retrofitSerializedNullsProvider: (Context) -> Retrofit
    /**
     * Invoked once for each manager built, so a single sync method can call it many times for the
     * same context.
     */
    private lateinit var dataHandlerProvider: (Context) -> ServerSyncManager.DataHandler
    /**
     * Set through setListenerClass. While it is null, getAppSpecificProgressListener returns null.
     */
    private var sListenerClass: Class<out ServerSyncSession.ServerSyncProgressListener>? = null
    /**
     * Wall-clock time in ms of the last sync allowed through. It starts at 0, so the first delay
     * check passes because the current time is far beyond 120,000 ms. checkSyncAvailability writes
     * it, and so does sync on forced calls.
     */
    private var sLastSyncTimestamp: Long = 0

    /**
     * Returns false and logs when the context is null or NetworkUtil reports no connectivity.
     * syncManagers relies on this result to know the context is non-null before its !! assertion.
     */
    private fun checkNetworkAvailability(context: Context?): Boolean {

        if (context == null || !NetworkUtil.isNetworkAvailable(context)) {
            logger.d("No network connectivity, deferring sync...")
            return false
        }
        return true
    }

    /**
     * Combines the network check with the minimum delay. Example: with a stamp of 1,000,000 and a
     * current time of 1,090,000 the gap is 90,000 < 120,000, so it returns false and leaves the
     * stamp alone. At 1,130,000 the gap is 130,000, so it records 1,130,000 and returns true.
     */
    private fun checkSyncAvailability(context: Context): Boolean {
        if (checkNetworkAvailability(context)) {
            //Enforce a minimum delay between syncs
            if (System.currentTimeMillis() - sLastSyncTimestamp < MINIMUM_SYNC_DELTA) {
                logger.d("Not enough time has passed since the last sync, skipping...")
                return false
            }
            // The stamp is taken when the check passes, before sync reads the cookie. The next
            // two-minute window therefore starts at this moment, not when the session ends.
            sLastSyncTimestamp = System.currentTimeMillis()
            return true
        }
        return false
    }

    /**
     * Creates a new listener from the registered class by reflection on each call. The class needs
     * a public constructor taking a single Context, because getConstructor finds only public ones;
     * the given context, even a null one, is passed straight to it. If no class is registered, or
     * one of the four caught exceptions is thrown, the stack trace is printed and null is
     * returned.
     */
    @JvmStatic
    fun getAppSpecificProgressListener(context: Context?): ServerSyncSession.ServerSyncProgressListener? {
        sListenerClass?.let {
            try {
                //Instantiate the listener
                return it.getConstructor(Context::class.java).newInstance(context)
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Syncs only care programs through a single manager, with no user or sync event manager. Only
     * the network and test checks in syncManagers apply, so neither the two-minute delay nor the
     * cookie check runs.
     */
    @JvmStatic
    fun syncCarePrograms(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.addAll(
            listOf(
                ServerSyncManagerFactory.getManager(
                    GKCareProgram::class.java,
                    retrofit,
                    context,
                    dataHandlerProvider(context)
                )
            )
        )
        return syncManagers(context, classesToSync, listener)
    }

    /**
     * Syncs only the consents, without syncing the user or any other data.
     */
    @JvmStatic
    fun syncConsents(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        // Builds a single consent manager. As with care programs, neither the cookie nor the delay
        // is checked.
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.addAll(
            listOf(
                ServerSyncManagerFactory.getManager(
                    GKConsent::class.java,
                    retrofit,
                    context,
                    dataHandlerProvider(context)
                )
            )
        )
        // Under tests syncManagers returns null before any session is created, so this onComplete
        // call is the only completion signal this method gives. It fires even though nothing is
        // synced.
        if (MockUtil.isRunningTest()) {
            //When running tests, fire an onComplete event for the calling test to handle
            listener?.onComplete()
        }
        return syncManagers(context, classesToSync, listener)
    }

    /**
     * List order is the user manager, then every insulin pen manager from the factory, then the
     * sync event manager last.
     */
    @JvmStatic
    fun syncInsulinPens(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        // Cast to the concrete DatabaseHelper because the pen factory method takes that type.
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKUser::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.addAll(
            ServerSyncManagerFactory.getInsulinPenManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKSyncEvent::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return syncManagers(context, classesToSync, listener)
    }

    /**
     * Common end point of every sync method. It returns null without starting anything when the
     * network check fails, which includes a null context, or when tests are running. Otherwise it
     * builds a ServerSyncSession with the provider functions, calls sync() on it and returns its
     * guid, so a non-null result means a session was started. managers must be non-null or the !!
     * throws.
     */
    @JvmStatic
    fun syncManagers(
        context: Context?,
        managers: List<V2SyncManager<*>>?,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        if (!checkNetworkAvailability(context)) {
            return null
        }
        //Don't sync while running tests
        if (MockUtil.isRunningTest()) {
            return null
        }
        // An AppCompatActivity context uses its lifecycleScope, so the session's coroutines are
        // cancelled when that activity is destroyed. Any other context gets a new scope on
        // Dispatchers.IO with a SupervisorJob, so one failing child does not cancel the others.
        val coroutineScope = if (context is AppCompatActivity) {
            (context as LifecycleOwner).lifecycleScope
        } else if ((context as Any?) is Fragment) {
            (context as LifecycleOwner).lifecycleScope
        } else {
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }
        // context cannot be null here, because checkNetworkAvailability returns false for null and
        // the method has already returned.
        val sync = ServerSyncSession(
            context!!,
            managers!!,
            coroutineScope,
            retrofitProvider,
            dataHandlerProvider,
            listener
        )
        sync.sync()
        // Read after sync() has been called on the session.
        return sync.guid
    }

    /**
     * Syncs pump, CGM and cloud connection managers in that order, with no user or sync event
     * manager.
     */
    @JvmStatic
    fun syncPostCloudConnection(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        classesToSync.addAll(
            ServerSyncManagerFactory.getPumpManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        classesToSync.addAll(
            ServerSyncManagerFactory.getCgmManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        classesToSync.addAll(
            ServerSyncManagerFactory.getCloudConnectionManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        return ServerSyncUtility.syncManagers(context, classesToSync, listener)
    }

    /**
     * Same shape as syncInsulinPens: the user manager first, the pump managers in the middle and
     * the sync event manager last.
     */
    @JvmStatic
    fun syncPumps(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKUser::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.addAll(
            ServerSyncManagerFactory.getPumpManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKSyncEvent::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return ServerSyncUtility.syncManagers(context, classesToSync, listener)
    }

    /**
     * Syncs the various readings and sync events
     *
     * @param context  the context, used to access the app's database
     * @param listener the listener to notify, can be null
     */
    @JvmStatic
    fun syncReadings(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        // List order is meter, insulin pen, hypo event, reading, ketone, and the sync event last.
        // Unlike the general sync, this path skips the cookie check and the minimum delay.
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKMeter::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKInsulinPen::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKHypoEvent::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKReading::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKKetone::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKSyncEvent::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return syncManagers(context, classesToSync, listener)
    }

    /**
     * Single manager for selected devices. Only the network and test checks in syncManagers apply.
     */
    @JvmStatic
    fun syncSelectedDevices(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKSelectedDevice::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return ServerSyncUtility.syncManagers(context, classesToSync, listener)
    }

    /**
     * Single user manager, with no sync event manager after it.
     */
    @JvmStatic
    fun syncUser(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKUser::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return ServerSyncUtility.syncManagers(context, classesToSync, listener)
    }

    /**
     * Syncs the full default set, with each manager that takes the config in UPLOAD mode. Passing
     * true for ignoreMinimumDelay skips the network and delay check inside sync, but the timestamp
     * is still recorded and a cookie is still required. The user and sync event managers are built
     * without the config, so they do not receive UPLOAD mode.
     */
    @JvmStatic
    fun upload(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        return sync(
            context,
            null, listener, true,
            object : ServerSyncConfig() {
                override val syncMode: ServerSyncConfig.Mode = ServerSyncConfig.Mode.UPLOAD
            })
    }

    /**
     * Same as the overload above, but for the given classes; null selects the full default set.
     * Each given class gets a manager built with the UPLOAD config, and the server stats and
     * patterns managers are added after them.
     */
    @JvmStatic
    fun upload(
        context: Context,
        classesToSync: Collection<Class<out GKObject>>?,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        return sync(
            context,
            classesToSync, listener, true,
            object : ServerSyncConfig() {
                override val syncMode: ServerSyncConfig.Mode = ServerSyncConfig.Mode.UPLOAD
            })
    }

    @JvmStatic
    fun uploadCachedData(
        retrofit: Retrofit?,
        context: Context?,
        classesToSync: Collection<Class<out GKObject>>,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val syncManagers = ArrayList<V2SyncManager<*>>()
        for (clazz in classesToSync) {
            //No managers are added for cached data
        }
        return ServerSyncUtility.syncManagers(context, syncManagers, listener)
    }

    /**
     * Builds one meter manager whose config returns UPLOAD from a getter. No cookie or delay check
     * applies.
     */
    @JvmStatic
    fun uploadMeters(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val syncManagers = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        syncManagers.add(
            ServerSyncManagerFactory.getManager(
                GKMeter::class.java,
                retrofit,
                context,
                object : ServerSyncConfig() {
                    override val syncMode: ServerSyncConfig.Mode
                        get() = ServerSyncConfig.Mode.UPLOAD
                },
                dataHandlerProvider(context)
            )
        )
        return syncManagers(context, syncManagers, listener)
    }

    fun syncCgms(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKUser::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        classesToSync.addAll(
            ServerSyncManagerFactory.getCgmManagers(
                retrofit,
                context,
                helper,
                dataHandlerProvider(context)
            )
        )
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKSyncEvent::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return ServerSyncUtility.syncManagers(context, classesToSync, listener)
    }

    fun syncOrders(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        val classesToSync = ArrayList<V2SyncManager<*>>()
        val retrofit = retrofitProvider(context)
        classesToSync.add(
            ServerSyncManagerFactory.getManager(
                GKOrder::class.java,
                retrofit,
                context,
                dataHandlerProvider(context)
            )
        )
        return syncManagers(context, classesToSync, listener)
    }

    /**
     * Performs a data sync with the server using the default set of classes, and using a new session,
     * and notifies the listener of any updates in sync status
     *
     * @param context  the context to use, cannot be null
     * @param listener the listener to notify, or null if not interested
     * @param config   a configuration object specifying additional options.
     */
    @JvmOverloads
    @JvmStatic
    fun sync(
        context: Context,
        listener: ServerSyncSession.ServerSyncProgressListener?,
        ignoreMinimumDelay: Boolean = false,
        config: ServerSyncConfig = object : ServerSyncConfig() {}
    ): String? {
        // Forwards with null classes, so the full default set is built. The delay check runs
        // unless ignoreMinimumDelay is true.
        return sync(
            context,
            null,
            listener,
            ignoreMinimumDelay,
            config
        )
    }

    /**
     * Performs a data sync with the server using the given set of classes, and using a new session,
     * and notifies the listener of any updates in sync status
     *
     * @param context      the context to use, cannot be null
     * @param listener     the listener to notify, or null if not interested
     * @param classesToSync the particular classes to sync (plus server stats and patterns), or null if all data
     * @param config   a configuration object specifying additional options.
     */
    @JvmOverloads
    @JvmStatic
    fun sync(
        context: Context,
        classesToSync: Collection<Class<out GKObject>>? = null,
        listener: ServerSyncSession.ServerSyncProgressListener? = null,
        ignoreMinimumDelay: Boolean = false,
        config: ServerSyncConfig = object : ServerSyncConfig() {},
    ): String? {
        // Every sync and upload overload reaches this method. Steps: an optional network and delay
        // check, the cookie check, a timestamp update for forced calls, building the manager list,
        // then syncManagers. A null result means one of these checks, or syncManagers, stopped the
        // sync.
        logger.d("server sync called")
        // When ignoreMinimumDelay is true, neither the delay nor the network is checked here;
        // syncManagers checks the network later.
        if (!ignoreMinimumDelay && !checkSyncAvailability(context)) {
            return null
        }
        val cookie = cookieProvider(context)
        // A null or empty cookie stops the sync before any manager is built. For a forced call
        // this happens before the timestamp update below, so the stamp stays unchanged.
        if (cookie.isNullOrEmpty()) {
            logger.d("Cookie is null or empty, deferring sync...")
            return null
        }

        // Keeps the two-minute window in step for forced calls. After a forced sync at time T, an
        // unforced call made before T + 120,000 ms is skipped.
        if (ignoreMinimumDelay) {
            //We still need to update the last sync timestamp if we ignored it for this sync
            sLastSyncTimestamp = System.currentTimeMillis()
        }
        val classesToSyncV2 = ArrayList<V2SyncManager<*>>()
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        val retrofit = retrofitProvider(context)
        // Obtained on every call, but only the V1 managers in the default set use it.
        val serverSyncRetrofit = retrofitSerializedNullsProvider(context)
        // Null selects the default set, in this order: user, CGM, V1, goal (only when
        // GKConfig.isRedesign is true), Validic, pump, server stats, patterns, and the sync event
        // manager last. The user and sync event managers are built without the config, so a custom
        // mode does not reach them.
        if (classesToSync == null) {
            classesToSyncV2.add(
                ServerSyncManagerFactory.getManager(
                    GKUser::class.java,
                    retrofit,
                    context,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getCgmManagers(
                    retrofit,
                    context,
                    helper,
                    config,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getV1Managers(
                    retrofit,
                    serverSyncRetrofit,
                    context,
                    helper,
                    config,
                    dataHandlerProvider(context)
                )
            )
            if (GKConfig.isRedesign(context)) {
                classesToSyncV2.add(
                    ServerSyncManagerFactory.getManager(
                        GKGoal::class.java,
                        retrofit,
                        context,
                        helper,
                        config,
                        dataHandlerProvider(context)
                    )
                )
            }
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getValidicManagers(
                    retrofit,
                    context,
                    helper,
                    config,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getPumpManagers(
                    retrofit,
                    context,
                    helper,
                    config,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getServerStatsManagers(
                    retrofit,
                    context,
                    config,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getPatternsManagers(
                    retrofit,
                    context,
                    config,
                    dataHandlerProvider(context)
                )
            )
            classesToSyncV2.add(
                ServerSyncManagerFactory.getManager(
                    GKSyncEvent::class.java,
                    retrofit,
                    context,
                    dataHandlerProvider(context)
                )
            )
        } else {
            // Builds one manager per element, in iteration order, and a duplicate class yields a
            // second manager. No user or sync event manager is added, and an empty collection
            // leaves only the server stats and patterns managers.
            for (clazz in classesToSync) {
                classesToSyncV2.add(
                    ServerSyncManagerFactory.getManager(
                        clazz,
                        retrofit,
                        context,
                        helper,
                        config,
                        dataHandlerProvider(context)
                    )
                )
            }
            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getServerStatsManagers(
                    retrofit,
                    context,
                    config,
                    dataHandlerProvider(context)
                )
            )

            classesToSyncV2.addAll(
                ServerSyncManagerFactory.getPatternsManagers(
                    retrofit,
                    context,
                    config,
                    dataHandlerProvider(context)
                )
            )
        }
        return syncManagers(context, classesToSyncV2, listener)
    }

    fun sync(
        context: Context,
        classesToSync: List<Class<out GKObject>>?
    ): String? {
        return sync(
            context,
            classesToSync,
            null,
            true,
            object : ServerSyncConfig() {}
        )
    }

    /**
     * Forced variant that takes a listener. It passes true, so the minimum delay is skipped but
     * still recorded.
     */
    @JvmStatic
    fun sync(
        context: Context,
        classesToSync: List<Class<out GKObject>>?,
        listener: ServerSyncSession.ServerSyncProgressListener?
    ): String? {
        return sync(
            context,
            classesToSync,
            listener,
            true,
            object : ServerSyncConfig() {}
        )
    }

    /**
     * Initialize the sync with the provider functions that are required by the sync library
     */
    @JvmStatic
    fun init(
        cookieProvider: (Context) -> String?,
        retrofitProvider: (Context) -> Retrofit,
        retrofitNullableProvider: (Context) -> Retrofit,
        dataHandlerProvider: (Context) -> ServerSyncManager.DataHandler
    ) {
        //Set up the various simple settings
        ServerSyncUtility.cookieProvider = cookieProvider
        ServerSyncUtility.retrofitProvider = retrofitProvider
        // retrofitNullableProvider is stored as retrofitSerializedNullsProvider and supplies the
        // Retrofit for the V1 managers. Calling init again replaces every provider, while sessions
        // already started keep the functions they were given.
        this.retrofitSerializedNullsProvider = retrofitNullableProvider
        ServerSyncUtility.dataHandlerProvider = dataHandlerProvider
    }

    /**
     * Registers the class that getAppSpecificProgressListener instantiates; passing null clears
     * it. The class is not checked here, so a missing public Context constructor shows up only
     * later, as a null listener.
     */
    @JvmStatic
    fun setListenerClass(listenerClass: Class<out ServerSyncSession.ServerSyncProgressListener>?) {
        sListenerClass = listenerClass
    }

}
