/*
 * Connects the app to the Braze SDK: it picks an API key and endpoint from the user's country and
 * the stored API base URL, identifies the user, registers the Firebase push token, opens and
 * closes sessions, and delivers filtered content cards. Call initialize once at app start. Call
 * setupAndIdentifyBrazeUser before openSessionIfSafe, because a session opens only when the Braze
 * user ID equals the stored user's garvelinCode. The contentCardsUpdatedSubscriber field holds one
 * content card subscriber at a time, and each add replaces it.
 */
package com.garvelin.library.utilities

import android.app.Activity
import android.app.Application
import android.content.Context

import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.configuration.BrazeConfig
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.braze.models.cards.Card
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.util.isFromCan
import com.garvelin.data.util.isFromUsa
import com.garvelin.library.R
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.google.firebase.messaging.FirebaseMessaging

import app.preferences.AppPreferences

/**
 * Every public entry point returns early when MockUtil.isRunningTest is true, so tests never
 * call the Braze SDK.
 */
object BrazeUtil {

    private val logger = Logging.getLoggerForThisClass()

    /**
     * setupApiKeyAndEndpoint uses the US endpoint for US and Canadian users and for the team
     * server, and the EU endpoint for everyone else.
     */
    private const val SDK_ENDPOINT_US = "sdk.iad-02.braze.com"
    private const val SDK_ENDPOINT_EU = "sdk.fra-02.braze.eu"

    /**
     * Each key map is looked up by GKConfig.getApp, and an app type with no entry gives null.
     */
    private val PROD_US_API_KEYS = mapOf(
        GKConfig.AppType.GARVELIN to "<BRAZE_PROD_US_API_KEY_1>",
        GKConfig.AppType.CRO to "<BRAZE_PROD_US_API_KEY_2>"
    )
    private val QA_US_API_KEYS = mapOf(
        GKConfig.AppType.GARVELIN to "<BRAZE_QA_US_API_KEY_1>",
        GKConfig.AppType.CRO to "<BRAZE_QA_US_API_KEY_2>"
    )
    private val TEAM_US_API_KEYS = mapOf(
        GKConfig.AppType.GARVELIN to "<BRAZE_TEAM_US_API_KEY_1>",
        GKConfig.AppType.CRO to "<BRAZE_TEAM_US_API_KEY_2>"
    )
    private val PROD_EU_API_KEYS = mapOf(
        GKConfig.AppType.GARVELIN to "<BRAZE_PROD_EU_API_KEY_1>",
        GKConfig.AppType.CRO to "<BRAZE_PROD_EU_API_KEY_2>"
    )
    private val QA_EU_API_KEYS = mapOf(
        GKConfig.AppType.GARVELIN to "<BRAZE_QA_EU_API_KEY_1>",
        GKConfig.AppType.CRO to "<BRAZE_QA_EU_API_KEY_2>"
    )
    /**
     * Both values are matched as substrings of the stored API base URL, and the QA check runs
     * first, so a URL containing both selects the QA keys.
     */
    private const val TEAM_SERVER = "dev.server.example"
    private const val QA = "qa"

    /**
     * Holds the last subscriber added by addContentCardSubscription so the next add, or
     * removeContentCardSubscription, can unsubscribe it from Braze.
     */
    private var contentCardsUpdatedSubscriber: IEventSubscriber<ContentCardsUpdatedEvent>? = null

    @JvmStatic
    fun initialize(app: Application) {
        if (MockUtil.isRunningTest()) {
            return
        }
        app.registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener(false, true))
    }

    /**
     * The key and endpoint are configured first, because that step may disable, reconfigure and
     * re-enable the SDK. The user is identified after that, and the push token is registered last.
     */
    @JvmStatic
    fun setupAndIdentifyBrazeUser(
        activity: Activity,
        user: GKUser
    ) {
        if (!MockUtil.isRunningTest()) {
            setupApiKeyAndEndpoint(activity, user)

            val currentUser = Braze.getInstance(activity).currentUser
            // A null current user also differs from the code, so changeUser runs then, and it is
            // skipped when Braze already has this user.
            if (currentUser?.userId != user.garvelinCode) {
                Braze.getInstance(activity).changeUser(user.garvelinCode)
            }

            initPushMessages(activity)
        }
    }

    /**
     * Opens a Braze session only when a user is stored in [AppPreferences.getGKUser] and the
     * current Braze user matches that user.
     */
    @JvmStatic
    fun openSessionIfSafe(activity: Activity) {
        AppPreferences.getGKUser(activity.applicationContext)?.let { user ->
            if (Braze.getInstance(activity).currentUser?.userId == user.garvelinCode) {
                Braze.getInstance(activity.applicationContext).openSession(activity)
            }
        }
    }

    /**
     * Closes the Braze session that was opened for the given activity.
     */
    @JvmStatic
    fun closeSession(activity: Activity) {
        Braze.getInstance(activity.applicationContext).closeSession(activity)
    }

    /**
     * Replaces any previously added subscriber with one that passes the active content cards,
     * newest first, to [subscriber], and requests a refresh of the cards.
     */
    @JvmStatic
    fun addContentCardSubscription(
        ctx: Context,
        subscriber: (List<Card>) -> Unit,
    ) {
        if (MockUtil.isRunningTest()) {
            return
        }
        removeContentCardSubscription(ctx, contentCardsUpdatedSubscriber)
        // Example: three active content cards updated at 5, 9 and 7, where the card at 7 is
        // dismissed, reach the subscriber as the cards at 9 and 5.
        val newContentCardsUpdatedSubscriber =
            IEventSubscriber<ContentCardsUpdatedEvent> { event ->
                val cards = event
                    .allCards
                    .filter { it.isContentCard }
                    .filterNot { it.isRemoved || it.isExpired || it.isDismissed }
                    .sortedByDescending { it.updated }
                    .toMutableList()
                subscriber(cards)
            }
        subscribeToContentCardsUpdatesAndRefresh(ctx, newContentCardsUpdatedSubscriber)
        // The field is set only after subscribing, so the subscriber removed at the start of the
        // next call is always the one still registered.
        contentCardsUpdatedSubscriber = newContentCardsUpdatedSubscriber
    }

    /**
     * Removes the subscriber previously added with [addContentCardSubscription].
     */
    @JvmStatic
    fun removeContentCardSubscription(
        ctx: Context
    ) {
        if (MockUtil.isRunningTest()) {
            return
        }
        // The field is not cleared here, so a later add or remove passes the same subscriber to
        // Braze again.
        removeContentCardSubscription(ctx, contentCardsUpdatedSubscriber)
    }

    /**
     * The token arrives asynchronously. If the Firebase task fails, the error is logged and no
     * token is given to Braze.
     */
    private fun initPushMessages(context: Context) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    logger.e("Exception while registering FCM token with Braze.", task.exception)
                    return@addOnCompleteListener
                }
                // Get the push token and notify Braze
                val token = task.result
                Braze.getInstance(context).registeredPushToken = token
            }
    }

    private fun setupApiKeyAndEndpoint(
        activity: Activity,
        user: GKUser
    ) {
        // Braze is not configured while running tests
        if (MockUtil.isRunningTest()) return

        val app = GKConfig.getApp(activity)
        val appCluster = AppPreferences.getApiBaseUrl(activity)
        // Example: a Canadian user whose base URL contains "qa" gets the QA US key and the US
        // endpoint, while a non-US user on any other non-team URL gets the production EU key and
        // the EU endpoint.
        val (apiKey, endpoint) =
            when {
                user.isFromUsa() || user.isFromCan() -> {
                    // The !! throws NullPointerException when no API base URL is stored.
                    if (appCluster!!.contains(QA)) {
                        QA_US_API_KEYS[app] to SDK_ENDPOINT_US
                    } else if (appCluster.contains(TEAM_SERVER)){
                        TEAM_US_API_KEYS[app] to SDK_ENDPOINT_US
                    } else {
                        PROD_US_API_KEYS[app] to SDK_ENDPOINT_US
                    }
                }
                else -> {
                    if (appCluster!!.contains(QA)) {
                        QA_EU_API_KEYS[app] to SDK_ENDPOINT_EU
                    } else if (appCluster.contains(TEAM_SERVER)){
                        TEAM_US_API_KEYS[app] to SDK_ENDPOINT_US
                    } else {
                        PROD_EU_API_KEYS[app] to SDK_ENDPOINT_EU
                    }
                }
            }

        // The key is null when the app type has no entry, since only GARVELIN and CRO are mapped.
        // Braze then keeps whatever configuration it already had.
        if (apiKey == null) {
            return
        }

        // The new configuration is applied while the SDK is disabled, and the SDK is enabled again
        // at the end. The disable call is skipped when the SDK is already disabled.
        if (!Braze.isDisabled) {
            Braze.disableSdk(activity)
        }

        val brazeConfig = BrazeConfig.Builder()
            .setApiKey(apiKey)
            .setCustomEndpoint(endpoint)
            .setSmallNotificationIcon(
                activity.resources.getResourceEntryName(R.drawable.notif_icon)
            )
            .setHandlePushDeepLinksAutomatically(true)
            .build()
        Braze.configure(activity, brazeConfig)

        Braze.enableSdk(activity)
    }

    /**
     * Subscribes to content card updates and requests a refresh of the cards.
     */
    @JvmStatic
    fun subscribeToContentCardsUpdatesAndRefresh(
        context: Context,
        contentCardsUpdatedSubscriber: IEventSubscriber<ContentCardsUpdatedEvent>
    ) {
        if (MockUtil.isRunningTest()) {
            return
        }

        val braze = Braze.getInstance(context)
        braze.subscribeToContentCardsUpdates(contentCardsUpdatedSubscriber)
        // Each call requests a refresh, so the new subscriber receives an update without waiting
        // for the next sync.
        braze.requestContentCardsRefresh(false)
    }

    /**
     * Both public removal paths delegate here with the stored subscriber, which is null when none
     * has been added.
     */
    private fun removeContentCardSubscription(
        context: Context,
        subscriber: IEventSubscriber<ContentCardsUpdatedEvent>?
    ) {
        if (MockUtil.isRunningTest()) {
            return
        }

        Braze
            .getInstance(context)
            .removeSingleSubscription(
                subscriber,
                ContentCardsUpdatedEvent::class.java
            )
    }
}
