/*
 * Routes internal SDK events (fresh and cached state updates, session lifecycle, server config,
 * triggers, push clicks, content card retries and errors) to the caches, managers and publishers
 * passed into the constructor. subscribeToEvents registers one subscriber per event type, and each
 * private inner subscriber class only forwards its event to a private handler method. The handlers
 * share several pieces of state: one-shot atomic flags for content card, feature flag, push max
 * and DUST requests; a pending in-app message guarded by locking on inAppMessagePending;
 * sessionStartReceived, which gates requests driven by server config; and refreshJob, which holds
 * the single delayed content card refresh. A ServerConfigUpdate only starts requests after
 * SessionStarted has set sessionStartReceived. A stored pending in-app message is published on the
 * next TriggerUpdate or on a fresh state update that reports a session reset.
 */
package app.sync

import android.content.Context
import com.braze.Braze
import com.braze.BrazeInternal
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.coroutine.BrazeCoroutineScope
import com.braze.events.FeatureFlagsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.braze.events.InAppMessageEvent
import com.braze.managers.BrazeGeofenceManager
import com.braze.support.BrazeLogger.Priority
import com.braze.support.BrazeLogger.brazelog
import com.braze.support.DateTimeUtils
import kotlinx.coroutines.Job
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("UndocumentedPublicFunction", "StatelessEventSubscriberWithoutBaseSubscriber")
class SessionEventCoordinator(
    private val context: Context,
    private val locationManager: LocationManager2,
    private val dispatchManager: DispatchManager,
    val brazeManager: BrazeManager,
    private val userCache: UserCache,
    private val deviceCache: DeviceCache,
    private val triggerManager: TriggerManager,
    private val triggerReEligibilityManager: TriggerReEligibilityManager,
    private val eventStorageManager: EventStorageManager,
    private val geofenceManager: BrazeGeofenceManager,
    private val externalEventPublisher: ExternalEventPublisher,
    private val configurationProvider: BrazeConfigurationProvider,
    private val contentCardsStorageProvider: ContentCardsStorageProvider,
    private val sdkMetadataCache: SdkMetadataCache,
    private var serverConfigStorageProvider: ServerConfigStorageProvider,
    private val featureFlagsManager: FeatureFlagsManager,
    private val pushDeliveryManager: PushDeliveryManager
) {
    /**
     * Doubles as the lock object for pendingInAppMessage. It is set and cleared only together with
     * that field inside synchronized(inAppMessagePending), so the flag and the field change as one
     * step.
     */
    private val inAppMessagePending = AtomicBoolean(false)
    /**
     * Only read or written while holding the inAppMessagePending lock. It holds at most one event,
     * so a newer pending event overwrites an older one that has not yet been published.
     */
    private var pendingInAppMessage: PendingInAppMessageEvent? = null
    /**
     * Set to true by handleSessionStarted and never cleared in this class. Once set, every later
     * ServerConfigUpdate may start the one-shot requests.
     */
    private val sessionStartReceived = AtomicBoolean(false)

    // Tracks whether a content card, feature flags, push max or DUST request has already been made,
    // so that each is made at most once, including after later ServerConfigUpdate events.
    private val contentCardsRequested = AtomicBoolean(false)
    /**
     * Nothing in this class clears these four flags, so each request is made at most once for the
     * lifetime of this coordinator, not once per session.
     */
    private val featureFlagsRequested = AtomicBoolean(false)
    private val pushMaxRequested = AtomicBoolean(false)
    private val dustSubscribed = AtomicBoolean(false)
    /**
     * Holds the one delayed content card refresh that is waiting to run. scheduleContentCardRetry
     * replaces it and cancelContentCardRetry cancels and clears it.
     */
    private var refreshJob: Job? = null
    /**
     * Set by requestTriggerRefresh and consumed by requestTriggerUpdate, so any number of refresh
     * requests before the next update collapse into a single TriggerRefresh.
     */
    val triggerRefreshPending = AtomicBoolean(false)

    /**
     * compareAndSet lets only the first caller through, even when handleSessionStarted and
     * handleServerConfigUpdate race on different threads, so exactly one content card request is
     * issued.
     */
    private fun requestContentCardsRefresh() {
        if (contentCardsRequested.compareAndSet(false, true)) {
            brazelog { "Requesting Content Card refresh on session created event due to configuration." }
            // The two background-task flags are read from storage at call time and passed through
            // without change.
            brazeManager.requestContentCardRefresh(
                isBackgroundTaskPreviouslyScheduled = contentCardsStorageProvider.isBackgroundTaskPreviouslyScheduled(),
                isBackgroundTaskScheduledForCurrentSession = contentCardsStorageProvider.isBackgroundTaskScheduledForCurrentSession()
            )
        } else {
            brazelog { "Content Cards already initialized. Not retrieving." }
        }
    }

    /**
     * Same one-shot pattern as requestContentCardsRefresh, guarded by featureFlagsRequested.
     */
    private fun requestFeatureFlagsRefresh() {
        if (featureFlagsRequested.compareAndSet(false, true)) {
            brazelog { "Requesting Feature Flags refresh on session created event due to configuration." }
            featureFlagsManager.refreshFeatureFlags()
        } else {
            brazelog { "Feature Flags already initialized. Not retrieving." }
        }
    }

    /**
     * Same one-shot pattern, guarded by pushMaxRequested. The flag is never reset, so "this
     * session" in the log message really means the coordinator's lifetime.
     */
    private fun requestPushMaxRefresh() {
        if (pushMaxRequested.compareAndSet(false, true)) {
            brazelog { "Requesting Push Max request on session created event due to configuration." }
            brazeManager.requestPushMax()
        } else {
            brazelog { "Push Max already requested for this session. Not requesting again." }
        }
    }

    /**
     * Same one-shot pattern, guarded by dustSubscribed, so requestDust is issued only once.
     */
    private fun requestDustSubscription() {
        if (dustSubscribed.compareAndSet(false, true)) {
            brazelog { "Starting DUST subscription due to configuration." }
            brazeManager.requestDust()
        } else {
            brazelog { "DUST initial subscription already started. Not starting again." }
        }
    }

    /**
     * Unlike the request methods above, this has no guard and flushes on every call. It runs on
     * each session created event and on each push click.
     */
    private fun flushPushDeliveryEvents() {
        brazelog { "Performing push delivery event flush" }
        brazeManager.flushEvents()
    }

    /**
     * Takes the pending message and clears it under the lock, so it is delivered at most once even
     * if a trigger update and a session reset both call this. If the flag is false, it does
     * nothing.
     */
    fun publishPendingInAppMessage() {
        val message = synchronized(inAppMessagePending) {
            // compareAndSet(true, false) together with nulling the field means a second caller
            // gets null. For example, two back-to-back calls deliver the message once and then
            // find nothing.
            if (inAppMessagePending.compareAndSet(true, false)) pendingInAppMessage.also { pendingInAppMessage = null } else null
        }
        // The trigger manager is called after the lock is released, so trigger evaluation never
        // runs while holding inAppMessagePending.
        message?.let {
            // The stored event's trigger event and action are re-wrapped as a
            // PushClickTriggerEvent before being passed to the trigger manager.
            val pushClickTriggerEvent = PushClickTriggerEvent(it.triggerEvent, it.triggerAction)
            triggerManager.onTriggerEvent(pushClickTriggerEvent)
        }
    }

    /**
     * Fires a TriggerRefresh only if one was requested since the last consumption. For example,
     * two requestTriggerRefresh calls followed by two calls here produce exactly one
     * TriggerRefresh.
     */
    fun requestTriggerUpdate() {
        if (triggerRefreshPending.compareAndSet(true, false)) {
            triggerManager.onTriggerEvent(TriggerRefresh())
        }
    }

    /**
     * Does nothing unless brazeManager allows a trigger refresh. The pending flag is set before
     * the session state is published, so a TriggerUpdate or session reset handled afterwards will
     * find it and fire the refresh.
     */
    fun requestTriggerRefresh() {
        if (brazeManager.isTriggerRefreshAllowed) {
            triggerRefreshPending.set(true)
            brazelog { "Requesting trigger refresh." }

            // The builder is built without setting any fields, so a default SessionState is what
            // gets published.
            val forceFlush = SessionState.Builder()
            brazeManager.publishSessionState(forceFlush.build())

            // Callers such as handleSessionCreated and handleSessionRefresh set awaiting to true
            // just before calling this. The net result is false when a refresh is allowed and
            // stays true when it is not.
            brazeManager.setAwaitingSession(false)
        }
    }

    /**
     * Each of these factory methods returns a new subscriber instance. subscribeToEvents calls
     * each one once, so each event type gets its own handler object.
     */
    fun sessionCreatedSubscriber(): IEventSubscriber<FreshStateUpdate> {
        return SessionCreatedSubscriber()
    }

    fun sessionStartedSubscriber(): IEventSubscriber<CachedStateUpdate> {
        return SessionStartedSubscriber()
    }

    fun serverConfigSubscriber(): IEventSubscriber<FeatureFlagsUpdate> {
        return ServerConfigSubscriber()
    }

    fun geofenceSubscriber(): IEventSubscriber<GeofenceRegistration> {
        return GeofenceSubscriber()
    }

    fun inAppMessageSubscriber(): IEventSubscriber<InAppMessageTriggerEvent> {
        return InAppMessageSubscriber()
    }

    /**
     * The private factories are used only by subscribeToEvents.
     */
    private fun sessionRefreshSubscriber(): IEventSubscriber<SessionRefresh> {
        return SessionRefreshSubscriber()
    }

    private fun triggerEventSubscriber(): IEventSubscriber<ContentCardRetryEvent> {
        return TriggerEventSubscriber()
    }

    fun featureFlagsSubscriber(): IEventSubscriber<ServerConfigUpdate> {
        return FeatureFlagsSubscriber()
    }

    fun sessionCreatedRefreshSubscriber(): IEventSubscriber<SessionCreated> {
        return SessionCreatedRefreshSubscriber()
    }

    fun dataFlushSubscriber(): IEventSubscriber<PushClickEvent> {
        return DataFlushSubscriber()
    }

    fun sessionStartSubscriber(): IEventSubscriber<SessionStarted> {
        return SessionStartSubscriber()
    }

    private fun storageExceptionSubscriber(): IEventSubscriber<StorageException> {
        return StorageExceptionSubscriber()
    }

    fun pendingMessageSubscriber(): IEventSubscriber<PendingInAppMessageEvent> {
        return PendingMessageSubscriber()
    }

    private fun triggerCriteriaSubscriber(): IEventSubscriber<TriggerCriteriaEvent> {
        return TriggerCriteriaSubscriber()
    }

    private fun triggerActionSubscriber(): IEventSubscriber<TriggerActionEvent> {
        return TriggerActionSubscriber()
    }

    fun triggerUpdateSubscriber(): IEventSubscriber<TriggerUpdate> {
        return TriggerUpdateSubscriber()
    }

    private fun contentCardRetrySubscriber(): IEventSubscriber<ContentCardRefreshRetry> {
        return ContentCardRetrySubscriber()
    }

    private fun retryCancelSubscriber(): IEventSubscriber<ContentCardRetryCancel> {
        return ContentCardRetryCancelSubscriber()
    }

    /**
     * Subscribes the handlers of this class to the given event messenger.
     *
     * @param eventMessenger
     */
    fun subscribeToEvents(eventMessenger: ExternalEventPublisher) {
        // Nineteen event types are registered here, each with exactly one handler from this class.
        eventMessenger.subscribe(FreshStateUpdate::class.java, sessionCreatedSubscriber())
        eventMessenger.subscribe(CachedStateUpdate::class.java, sessionStartedSubscriber())
        eventMessenger.subscribe(SessionCreated::class.java, sessionCreatedRefreshSubscriber())
        eventMessenger.subscribe(SessionStarted::class.java, sessionStartSubscriber())
        eventMessenger.subscribe(PushClickEvent::class.java, dataFlushSubscriber())
        eventMessenger.subscribe(PendingInAppMessageEvent::class.java, pendingMessageSubscriber())
        // featureFlagsSubscriber is the handler that receives ServerConfigUpdate.
        // serverConfigSubscriber, registered below, receives FeatureFlagsUpdate.
        eventMessenger.subscribe(ServerConfigUpdate::class.java, featureFlagsSubscriber())
        // Registered without a semaphore, so this error handler releases nothing.
        eventMessenger.subscribe(Throwable::class.java, throwableSubscriber())
        eventMessenger.subscribe(StorageException::class.java, storageExceptionSubscriber())
        eventMessenger.subscribe(TriggerUpdate::class.java, triggerUpdateSubscriber())
        eventMessenger.subscribe(SessionRefresh::class.java, sessionRefreshSubscriber())
        eventMessenger.subscribe(GeofenceRegistration::class.java, geofenceSubscriber())
        eventMessenger.subscribe(FeatureFlagsUpdate::class.java, serverConfigSubscriber())
        eventMessenger.subscribe(TriggerCriteriaEvent::class.java, triggerCriteriaSubscriber())
        eventMessenger.subscribe(InAppMessageTriggerEvent::class.java, inAppMessageSubscriber())
        eventMessenger.subscribe(TriggerActionEvent::class.java, triggerActionSubscriber())
        // triggerEventSubscriber handles ContentCardRetryEvent by scheduling a delayed refresh.
        eventMessenger.subscribe(ContentCardRetryEvent::class.java, triggerEventSubscriber())
        eventMessenger.subscribe(ContentCardRetryCancel::class.java, retryCancelSubscriber())
        eventMessenger.subscribe(ContentCardRefreshRetry::class.java, contentCardRetrySubscriber())
    }

    /**
     * Throwable subscriber.
     * If a semaphore is passed in, it is released after the error is handled.
     */
    fun throwableSubscriber(semaphore: Semaphore? = null): IEventSubscriber<Throwable> {
        // A null throwable is skipped. A failure while publishing is caught and logged so it
        // cannot escape the event dispatch. The finally block runs in every case.
        return IEventSubscriber { e ->
            try {
                if (e != null) {
                    try {
                        brazeManager.publishThrowable(e)
                    } catch (ex: Exception) {
                        brazelog(Priority.E, ex) { "Failed to log error." }
                    }
                }
            } finally {
                // The semaphore is released even when e is null or publishing fails, so a thread
                // waiting on it is not left blocked.
                semaphore?.release()
            }
        }
    }

    /**
     * Listener for the currently cached device and user state
     */
    private fun applyCachedStateUpdate(stateUpdate: CachedStateUpdate) {
        // Mirrors applyFreshStateUpdate with a few differences: true is passed as the second
        // argument when updating the device and user, content cards are saved instead of
        // dispatched, push delivery events are stored instead of sent, and a reset sets awaiting
        // to false instead of true.
        val brazeState = stateUpdate.brazeState

        // Update cached device
        brazeState.device?.let {
            deviceCache.updateDevice(it, true)
        }

        // Update cached user
        brazeState.user?.let {
            userCache.updateUser(it, true)
        }

        // Update cached content cards
        brazeState.contentCards?.let {
            // The whole card list is saved at once here, whereas the fresh path dispatches each
            // card separately.
            eventStorageManager.saveContentCards(it.cards)
        }

        // Stop awaiting a session if the session was reset
        if (brazeState.sessionState?.isSessionReset == true) {
            brazeManager.setAwaitingSession(false)
        }

        // Update metadata
        brazeState.metadata?.let {
            // Metadata is updated only on the cached path. The fresh path does not touch
            // sdkMetadataCache.
            sdkMetadataCache.update(it)
        }

        // Reset the server config cache if required
        if (brazeState.sessionState?.isServerConfigRefreshRequired == true) {
            serverConfigStorageProvider.resetCache()
        }

        // Store push delivery event
        if (brazeState is PushDeliveryEvent) {
            // The is-check smart-casts brazeState, which makes pushDeliveryEvent reachable. On
            // this path the event is stored for later instead of being sent.
            pushDeliveryManager.storePushDeliveryEvent(brazeState.pushDeliveryEvent)
        }
    }

    /**
     * Listener for the non-cached device and user state updates
     */
    private fun applyFreshStateUpdate(stateUpdate: FreshStateUpdate) {
        // The reset branch runs before any device, user or card updates from the same state.
        val brazeState = stateUpdate.brazeState

        // On session reset, publish pending trigger work and await a new session
        if (brazeState.sessionState?.isSessionReset == true) {
            // This order matters. A pending TriggerRefresh reaches the trigger manager before the
            // pending push click trigger, and only then does the coordinator begin awaiting a new
            // session.
            requestTriggerUpdate()
            publishPendingInAppMessage()
            brazeManager.setAwaitingSession(true)
        }

        // Dispatch device updates
        brazeState.device?.let {
            // false is passed here, where the cached path passes true for the same call.
            deviceCache.updateDevice(it, false)
        }

        // Dispatch user updates
        brazeState.user?.let {
            userCache.updateUser(it, false)
            // When the user JSON carries a push_token key, the user is updated first and then both
            // the user and device caches are cleared.
            if (it.json.has("push_token")) {
                userCache.clearCache()
                deviceCache.clearCache()
            }
        }

        // Dispatch content card updates
        brazeState.contentCards?.let { contentCards ->
            for (card in contentCards.cards) {
                // Cards are dispatched one at a time in list order, and an empty list dispatches
                // nothing.
                dispatchManager.dispatchContentCard(card)
            }
        }

        // Reset the server config cache if required
        if (brazeState.sessionState?.isServerConfigRefreshRequired == true) {
            serverConfigStorageProvider.resetCache()
        }

        // Send push delivery event
        if (brazeState is PushDeliveryEvent) {
            // On this path the push delivery event is sent, while the cached path only stores it.
            pushDeliveryManager.sendPushDeliveryEvent(brazeState.pushDeliveryEvent)
        }
    }

    /**
     * Subscriber for non-cached state updates
     */
    private inner class SessionCreatedSubscriber : IEventSubscriber<FreshStateUpdate> {
        /**
         * Like every inner subscriber below, this holds no state of its own and only forwards the
         * event to the matching handler of the outer instance.
         */
        override fun trigger(event: FreshStateUpdate) {
            applyFreshStateUpdate(event)
        }
    }

    /**
     * Listener for the currently cached device and user state
     */
    private inner class SessionStartedSubscriber : IEventSubscriber<CachedStateUpdate> {
        override fun trigger(event: CachedStateUpdate) {
            applyCachedStateUpdate(event)
        }
    }

    /**
     * Subscriber for feature flags updates
     */
    private inner class ServerConfigSubscriber : IEventSubscriber<FeatureFlagsUpdate> {
        /**
         * Despite its name, this subscriber receives FeatureFlagsUpdate.
         */
        override fun trigger(event: FeatureFlagsUpdate) {
            handleFeatureFlagsUpdate(event)
        }
    }

    /**
     * Subscriber for geofence updates
     */
    private inner class GeofenceSubscriber : IEventSubscriber<GeofenceRegistration> {
        override fun trigger(event: GeofenceRegistration) {
            handleGeofenceRegistration(event)
        }
    }

    /**
     * Subscriber for in-app message updates
     */
    private inner class InAppMessageSubscriber : IEventSubscriber<InAppMessageTriggerEvent> {
        override fun trigger(event: InAppMessageTriggerEvent) {
            handleInAppMessageTrigger(event)
        }
    }

    /**
     * Subscriber for session refresh requests
     */
    private inner class SessionRefreshSubscriber : IEventSubscriber<SessionRefresh> {
        override fun trigger(event: SessionRefresh) {
            handleSessionRefresh(event)
        }
    }

    /**
     * Subscriber for content card retry events
     */
    private inner class TriggerEventSubscriber : IEventSubscriber<ContentCardRetryEvent> {
        /**
         * Despite its name, this subscriber schedules content card retries.
         */
        override fun trigger(event: ContentCardRetryEvent) {
            scheduleContentCardRetry(event)
        }
    }

    /**
     * Subscriber for server config updates
     */
    private inner class FeatureFlagsSubscriber : IEventSubscriber<ServerConfigUpdate> {
        /**
         * Despite its name, this subscriber receives ServerConfigUpdate.
         */
        override fun trigger(event: ServerConfigUpdate) {
            handleServerConfigUpdate(event)
        }
    }

    /**
     * Subscriber for session created events
     */
    private inner class SessionCreatedRefreshSubscriber : IEventSubscriber<SessionCreated> {
        override fun trigger(event: SessionCreated) {
            handleSessionCreated(event)
        }
    }

    /**
     * Subscriber for push click events
     */
    private inner class DataFlushSubscriber : IEventSubscriber<PushClickEvent> {
        override fun trigger(event: PushClickEvent) {
            handleDataFlushRequest(event)
        }
    }

    /**
     * Subscriber for session started updates
     */
    private inner class SessionStartSubscriber : IEventSubscriber<SessionStarted> {
        override fun trigger(event: SessionStarted) {
            handleSessionStarted(event)
        }
    }

    /**
     * Subscriber for storage exceptions
     */
    private inner class StorageExceptionSubscriber : IEventSubscriber<StorageException> {
        override fun trigger(event: StorageException) {
            handleStorageException(event)
        }
    }

    /**
     * Subscriber for pending in-app message events
     */
    private inner class PendingMessageSubscriber : IEventSubscriber<PendingInAppMessageEvent> {
        override fun trigger(event: PendingInAppMessageEvent) {
            handlePendingInAppMessage(event)
        }
    }

    /**
     * Subscriber for trigger updates
     */
    private inner class TriggerUpdateSubscriber : IEventSubscriber<TriggerUpdate> {
        override fun trigger(event: TriggerUpdate) {
            handleTriggerUpdate(event)
        }
    }

    /**
     * Subscriber for content card refresh requests
     */
    private inner class ContentCardRetrySubscriber : IEventSubscriber<ContentCardRefreshRetry> {
        override fun trigger(event: ContentCardRefreshRetry) {
            handleContentCardRetry(event)
        }
    }

    /**
     * Subscriber for content card retry cancellations
     */
    private inner class ContentCardRetryCancelSubscriber : IEventSubscriber<ContentCardRetryCancel> {
        override fun trigger(event: ContentCardRetryCancel) {
            cancelContentCardRetry(event)
        }
    }

    /**
     * Subscriber for trigger events
     */
    private inner class TriggerCriteriaSubscriber : IEventSubscriber<TriggerCriteriaEvent> {
        override fun trigger(event: TriggerCriteriaEvent) {
            handleTriggerCriteria(event)
        }
    }

    /**
     * Subscriber for trigger action events
     */
    private inner class TriggerActionSubscriber : IEventSubscriber<TriggerActionEvent> {
        override fun trigger(event: TriggerActionEvent) {
            handleTriggerEvent(event)
        }
    }

    /**
     * Core handling of internal session events
     */
    private fun handleSessionCreated(sessionCreated: SessionCreated) {
        // The steps run in this order: add a content card built from the session JSON, request
        // location, start awaiting a session, clear caches, request a trigger refresh, flush push
        // delivery events, optionally refresh geofences, and finally refresh feature flags if
        // needed.
        brazelog {
            "Session created event for new session received."
        }

        // ContentCardFactory.create may yield null, in which case nothing is added. Otherwise the
        // card's payload is set to the same session JSON it was built from.
        val contentCard =
            ContentCardFactory.create(sessionCreated.session.json)?.also {
                it.payload = sessionCreated.session.json
            }
        contentCard?.let { brazeManager.addContentCard(it) }

        locationManager.requestLocation()
        // Awaiting is set before requestTriggerRefresh, which sets it back to false when a refresh
        // is allowed.
        brazeManager.setAwaitingSession(true)

        // Pre-emptively clear caches
        userCache.clearCache()
        // The caches are cleared before the trigger refresh and flush, so the new session starts
        // without leftover cached user or device state.
        deviceCache.clearCache()

        requestTriggerRefresh()

        // Flush any push delivery events
        flushPushDeliveryEvents()

        // This decision uses the local configuration provider, while handleSessionStarted decides
        // its requests from the stored server config.
        if (configurationProvider.isAutomaticGeofenceRequestsEnabled) {
            brazelog { "Requesting Braze Geofence refresh on session created event due to configuration." }
            BrazeInternal.requestGeofenceRefresh(context, false)
        } else {
            brazelog { "Not automatically requesting Braze Geofence refresh on session created event due to configuration." }
        }
        // Runs regardless of the branch above, and is independent of the one-shot
        // featureFlagsRequested flag used on session start.
        featureFlagsManager.refreshFeatureFlagsIfNeeded()
    }

    /**
     * Core handling of internal session events
     */
    private fun handleSessionStarted(sessionStarted: SessionStarted) {
        brazelog { "Session start event for new session received." }
        // The flag is set before the checks, so a ServerConfigUpdate handled afterwards can also
        // start requests. The one-shot flags stop any request from being made twice.
        sessionStartReceived.set(true)
        // Each of these four checks reads the stored server config. A request that is disabled
        // here can still be made later, when a ServerConfigUpdate enables it.
        if (serverConfigStorageProvider.isContentCardsEnabled()) {
            requestContentCardsRefresh()
        } else {
            brazelog { "Not automatically requesting Content Card refresh on session created event due to server configuration." }
        }
        if (serverConfigStorageProvider.isFeatureFlagsEnabled()) {
            requestFeatureFlagsRefresh()
        } else {
            brazelog { "Not automatically requesting Feature Flags refresh on session created event due to server configuration." }
        }
        if (serverConfigStorageProvider.isPushMaxEnabled()) {
            requestPushMaxRefresh()
        } else {
            brazelog { "Not automatically requesting Push Max on session created event due to server configuration." }
        }
        if (serverConfigStorageProvider.isDustEnabled()) {
            requestDustSubscription()
        } else {
            brazelog { "Not automatically starting DUST subscription on session created event due to server configuration." }
        }
    }

    /**
     * Handles session refresh requests
     */
    private fun handleSessionRefresh(sessionRefresh: SessionRefresh) {
        // Awaiting is set to true, and requestTriggerRefresh then sets it to false only if a
        // trigger refresh is allowed.
        brazeManager.setAwaitingSession(true)
        requestTriggerRefresh()
    }

    /**
     * Handles a push click and requests an immediate data flush
     */
    private fun handleDataFlushRequest(pushClickEvent: PushClickEvent) {
        // The content card from the push payload is added before either flush, so a flush can
        // include it.
        handlePushClickEvent(pushClickEvent)

        // Two flushes happen here: an immediate data flush through the Braze singleton, then
        // brazeManager.flushEvents.
        Braze.getInstance(context).requestImmediateDataFlush()

        // Flush any push delivery events
        flushPushDeliveryEvents()
    }

    /**
     * Server config listener for updating what services should be started by the SDK
     */
    private fun handleServerConfigUpdate(serverConfigUpdate: ServerConfigUpdate) {
        val serverConfig = serverConfigUpdate.serverConfig

        // Geofences are configured from every server config update, whether or not a session has
        // started.
        geofenceManager.configureFromServerConfig(serverConfig)

        // Before the first session start, an update only configures geofences. In that case the
        // requests come from handleSessionStarted reading the stored config. A disabled flag in an
        // update never cancels a request that was already made.
        if (sessionStartReceived.get()) {
            if (serverConfig.isContentCardsEnabled) {
                requestContentCardsRefresh()
            }
            if (serverConfig.isFeatureFlagsEnabled) {
                requestFeatureFlagsRefresh()
            }
            if (serverConfig.isPushMaxEnabled) {
                requestPushMaxRefresh()
            }
            if (serverConfig.isDustEnabled) {
                requestDustSubscription()
            }
        }
    }

    /**
     * Registers the geofences of a geofence registration event
     */
    private fun handleGeofenceRegistration(geofenceRegistration: GeofenceRegistration) {
        val geofenceList = geofenceRegistration.geofences
        // The list is passed through without change. Registration is left entirely to the geofence
        // manager.
        geofenceManager.registerGeofences(geofenceList)
    }

    /**
     * Parses feature flags and publishes the result
     */
    private fun handleFeatureFlagsUpdate(featureFlagsUpdate: FeatureFlagsUpdate) {
        val featureFlags = featureFlagsUpdate.featureFlagsArray
        // The manager turns the raw array into an event, which is published to external
        // subscribers under the FeatureFlagsUpdatedEvent class.
        val featureFlagsUpdatedEvent = featureFlagsManager.parseFeatureFlags(featureFlags)
        externalEventPublisher.publishEvent(featureFlagsUpdatedEvent, FeatureFlagsUpdatedEvent::class.java)
    }

    /**
     * Stores a pending in-app message event and requests a trigger update
     */
    private fun handlePendingInAppMessage(pendingInAppMessageEvent: PendingInAppMessageEvent) {
        // Writing the field and the flag under one lock keeps publishPendingInAppMessage from
        // seeing the flag without the message. A second event that arrives before publishing
        // replaces the first.
        synchronized(inAppMessagePending) {
            pendingInAppMessage = pendingInAppMessageEvent
            inAppMessagePending.set(true)
        }

        brazelog(Priority.I) {
            "Requesting trigger update due to trigger-eligible push click event"
        }

        // A default SessionState is published, as in requestTriggerRefresh, but without checking
        // isTriggerRefreshAllowed and without setting triggerRefreshPending.
        val forceFlush = SessionState.Builder()
        brazeManager.publishSessionState(forceFlush.build())
    }

    /**
     * Subscriptions for trigger updates
     */
    private fun handleTriggerUpdate(triggerUpdate: TriggerUpdate) {
        val triggers = triggerUpdate.triggers
        // Triggers are replaced first, so the refresh and the pending push click below are
        // evaluated against the new set.
        triggerManager.updateTriggers(triggers)
        requestTriggerUpdate()
        // Runs after requestTriggerUpdate, which matches the order used on a session reset.
        publishPendingInAppMessage()
    }

    /**
     * Passes a trigger event to the trigger manager
     */
    private fun handleTriggerCriteria(triggerCriteriaEvent: TriggerCriteriaEvent) {
        val triggerEvent = triggerCriteriaEvent.triggerEvent
        triggerManager.onTriggerEvent(triggerEvent)
    }

    /**
     * Publish in-app messages
     */
    private fun handleInAppMessageTrigger(inAppMessageEvent: InAppMessageTriggerEvent) {
        val triggerEvent = inAppMessageEvent.triggerEvent
        val triggerAction = inAppMessageEvent.triggerAction
        val inAppMessage = inAppMessageEvent.message
        // The event's sessionId is what is passed as the fourth InAppMessageEvent argument.
        val abTestExperimentLogJson = inAppMessageEvent.sessionId

        // Locking on the re-eligibility manager makes the check, publish and mark one step with
        // respect to other calls of this method, for example for two events carrying the same
        // trigger action.
        synchronized(triggerReEligibilityManager) {
            if (triggerReEligibilityManager.isEligible(triggerAction)) {
                externalEventPublisher.publishEvent(
                    InAppMessageEvent(
                        triggerEvent,
                        triggerAction,
                        inAppMessage,
                        abTestExperimentLogJson
                    ),
                    InAppMessageEvent::class.java
                )
                triggerReEligibilityManager.markEligibilityChecked(triggerAction, DateTimeUtils.nowInSeconds())
                // The trigger manager's last trigger time is updated only when a message was
                // actually published.
                triggerManager.updateLastTriggerTime(DateTimeUtils.nowInSeconds())
            } else {
                brazelog {
                    "Could not publish in-app message with trigger action id: ${triggerAction.id}"
                }
            }
        }
    }

    /**
     * Pass through for trigger action requests
     */
    private fun handleTriggerEvent(triggerActionEvent: TriggerActionEvent) {
        val triggerEvent = triggerActionEvent.triggerEvent
        val triggerAction = triggerActionEvent.triggerAction
        triggerManager.requestTriggerAction(triggerEvent, triggerAction)
    }

    /**
     * Schedules a delayed content card refresh, replacing any pending one
     */
    private fun scheduleContentCardRetry(contentCardRetryEvent: ContentCardRetryEvent) {
        val retryCount = contentCardRetryEvent.retryCount
        val timeInMs = contentCardRetryEvent.timeInMs

        brazelog(Priority.V) { "ContentCardRetryEvent received. timeInMS: $timeInMs, retryCount: $retryCount" }

        // Cancelling first leaves at most one retry pending. For example, a 1000 ms retry followed
        // by a 5000 ms retry before the first fires means only the 5000 ms request runs, with the
        // second event's retryCount.
        refreshJob?.cancel()
        // The background-task flags are read when the delayed job runs, not when it is scheduled.
        refreshJob = BrazeCoroutineScope.launchDelayed(timeInMs) {
            brazeManager.requestContentCardRefresh(
                isBackgroundTaskPreviouslyScheduled = contentCardsStorageProvider.isBackgroundTaskPreviouslyScheduled(),
                isBackgroundTaskScheduledForCurrentSession = contentCardsStorageProvider.isBackgroundTaskScheduledForCurrentSession(),
                retryCount = retryCount
            )
        }
    }

    /**
     * Cancels a pending content card refresh retry
     */
    private fun cancelContentCardRetry(contentCardRetryCancel: ContentCardRetryCancel) {
        refreshJob?.cancel()
        // Nulling the field after cancelling means a later cancel event has nothing to act on.
        refreshJob = null
    }

    /**
     * Handler for storage exceptions
     */
    private fun handleStorageException(storageException: StorageException) {
        // Any exception from the manager is logged and swallowed, so a storage failure never
        // propagates out of event dispatch.
        try {
            brazeManager.handleStorageException(storageException)
        } catch (e: Exception) {
            brazelog(Priority.E, e) { "Failed to log the storage exception." }
        }
    }

    /**
     * Handler to fetch content cards
     */
    private fun handleContentCardRetry(contentCardRefreshRetry: ContentCardRefreshRetry) {
        try {
            // Requests a refresh right away with forceRefresh set to false, reading the
            // background-task flags at call time. Failures are logged instead of thrown.
            brazeManager.requestContentCardRefresh(
                isBackgroundTaskPreviouslyScheduled = contentCardsStorageProvider.isBackgroundTaskPreviouslyScheduled(),
                isBackgroundTaskScheduledForCurrentSession = contentCardsStorageProvider.isBackgroundTaskScheduledForCurrentSession(),
                forceRefresh = false
            )
        } catch (e: Exception) {
            brazelog(Priority.E, e) { "Failed to request a content card refresh." }
        }
    }

    /**
     * Handler for processing push notification click events
     */
    private fun handlePushClickEvent(pushClickEvent: PushClickEvent) {
        val bundle = pushClickEvent.payload
        // The card is built from the payload's action JSON. A null result means the push carried
        // no card and nothing is added.
        val contentCard = ContentCardFactory.create(bundle.actionJson)

        if (contentCard != null) {
            // Unlike the session created path, the payload here is set to the campaign id rather
            // than the JSON the card came from.
            contentCard.payload = bundle.campaignId
            brazeManager.addContentCard(contentCard)
        }
    }
}
