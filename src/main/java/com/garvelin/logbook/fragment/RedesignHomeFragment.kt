/*
 * Drives the redesigned home screen. It binds the cards and the quick-action bar, sends their taps
 * to activities or flows, and redraws the screen each time the live data source delivers a
 * HomeData. liveViewBuilder loads stats for the requested date range and builds a
 * RedesignHomeDataSource. handleLiveViewsRefresh then shows or hides sections and re-inserts the
 * Hedia and Braze cards at the top. That refresh posts a ShowPrimaryDataCard action through the
 * view model's setAction, and handleDesignSpecificHomeAction handles it with the other home
 * actions. Feature flags in the app config decide which quick buttons, the weekly overview button
 * and the health-data heading appear.
 */
package com.garvelin.logbook.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garvelin.config.AddEventFeature
import com.garvelin.config.AppConfig
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.HomeStatsCardFeature
import com.garvelin.config.NavigationFeature
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.WeeklyDailyActivity
import com.garvelin.logbook.activity.event.AddEventBaseActivity
import com.garvelin.logbook.activity.event.SelectAddEventActivity
import com.garvelin.logbook.activity.redesign.ChartsAndGraphsActivity
import com.garvelin.logbook.activity.redesign.UnderstandingBPActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.datasource.RedesignHomeDataSource
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.hediaConnectionFlow
import com.garvelin.logbook.flows.onboardingLogYourMealsFlow
import com.garvelin.logbook.flows.orderHardwareFlow
import com.garvelin.logbook.flows.redesign.goals.completeProfileFlow
import com.garvelin.logbook.flows.redesign.goals.onboardingSyncGlucoseDeviceFlow
import com.garvelin.logbook.model.HomeData
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.logbook.ui.CareProgramsHomeView
import com.garvelin.logbook.ui.card.goals.GoalsCardV2
import com.garvelin.logbook.ui.card.hedia.HediaCard
import com.garvelin.logbook.ui.card.primary_data.PrimaryDataCardLiveView
import com.garvelin.logbook.viewmodel.RedesignHomeFragmentViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.ui.live.LiveResult
import com.garvelin.ui.live.liveDataSource
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.views.HorizontalButtons
import com.garvelin.ui.views.removeSelf
import com.garvelin.util.DateUtil
import com.garvelin.util.exception.NetworkUnavailableException
import flow.FlowCoordinator
import org.koin.android.ext.android.inject
import java.util.Date

/**
 * Extends BaseHomeFragment by filling in its design-specific hooks: view binding, home actions,
 * the live refresh and the live view builder.
 */
class RedesignHomeFragment : BaseHomeFragment() {
    // outlets
    private lateinit var llTopSection: LinearLayout
    /**
     * Nullable, and every use goes through ?. except getSkinnableChildren, which forces it with !!
     * and throws if the card was never bound.
     */
    private var primaryDataCard: PrimaryDataCardLiveView? = null
    private lateinit var horizontalButtons: HorizontalButtons
    /**
     * Resolved through Koin's lazy inject, so the view model is looked up on first access rather
     * than when the fragment is built.
     */
    override val viewModel: RedesignHomeFragmentViewModel by inject()
    private lateinit var yourHealthDataTv: TextView
    private lateinit var goalsCardV2: GoalsCardV2
    private lateinit var carePrograms: CareProgramsHomeView

    /**
     * Also forced with !! when building the weight and blood pressure intents, so setting it to
     * null makes those empty-state taps throw.
     */
    override var skin: Skin? = RedesignSkin
    /**
     * Both children must already be bound: goalsCardV2 is lateinit and primaryDataCard is forced
     * non-null, so calling this before setupViews throws.
     */
    override fun getSkinnableChildren(): List<Any> = listOf(goalsCardV2, primaryDataCard!!)

    // cached
    private var firstTimeRenderingCards = true

    // region life-cycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A finishing activity skips all setup, so no goal callbacks, live views or home-action
        // subscription are created for a screen that is going away.
        if (activity?.isFinishing == true) return

        // Reads the lateinit goalsCardV2, so setupViews must already have run; it runs before
        // refresh, so goal taps are routed from the first render.
        setUpGoalsCard()

        setUpLiveViews(liveViewBuilder)
        // The view model is given the hosting activity's intent, or null if the fragment is
        // detached.
        viewModel.setup(activity?.intent)
        refresh()
        subscribeToHomeActions()
    }

    override fun onResume() {
        super.onResume()
        // Resetting the flag lets the goals card log its appearance again on the first refresh
        // after the user returns to the screen.
        firstTimeRenderingCards = true
    }

    override fun onPause() {
        super.onPause()
        // Reset on pause as well, so a refresh that lands between pause and the next resume still
        // logs the goals once.
        firstTimeRenderingCards = true
    }

    /**
     * Binds every view, then wires the primary data card and quick-action bar taps; most open an
     * add-event screen for a fixed AddEvent.Type through startActivityForResult with request code
     * 0.
     */
    override fun setupViews(view: View) {
        llTopSection = view.findViewById(R.id.llTopSection)
        carePrograms = view.findViewById(R.id.carePrograms)
        goalsCardV2 = view.findViewById(R.id.goalsCardV2)
        primaryDataCard = view.findViewById(R.id.primaryDataCard)
        primaryDataCard?.apply {
            setGraphsByDateRangeListener {
                startActivity(Intent(requireContext(), ChartsAndGraphsActivity::class.java))
            }

            setEmptyStateSyncDevicesListener {
                startActivity(Intent(requireContext(), SyncSplashActivity::class.java))
            }

            setViewPreviousWeeksListener {
                startActivity(
                    Intent(this.context, WeeklyDailyActivity::class.java).also {
                        it.putExtra("is_weekly", true)
                    }
                )
            }

            setEmptyStateAddInsulinListener {
                // Started from the host activity, so the result goes to the activity's
                // onActivityResult rather than the fragment's; nothing happens when the fragment
                // is detached.
                activity?.startActivityForResult(
                    AddEventBaseActivity.getIntentForAddEvent(
                        requireContext(),
                        AddEvent.Type.INSULIN
                    ),
                    0
                )
            }

            setEmptyStateAddExerciseListener {
                activity?.startActivityForResult(
                    AddEventBaseActivity.getIntentForAddEvent(
                        requireContext(),
                        AddEvent.Type.EXERCISE
                    ),
                    0
                )
            }

            setEmptyStateAddFoodListener {
                activity?.startActivityForResult(
                    AddEventBaseActivity.getIntentForAddEvent(requireContext(), AddEvent.Type.FOOD),
                    0
                )
            }

            setBloodPressureInfoListener {
                startActivity(
                    Intent(requireContext(), UnderstandingBPActivity::class.java)
                )
                // Replaces the default transition with slide_up for the entering screen and no
                // animation for the leaving one.
                activity?.overridePendingTransition(R.anim.slide_up, 0)
            }

            // Both empty-state listeners are first registered with the default isEmptyUnitsRow =
            // true; each live data load registers them again with a value computed from the loaded
            // stats.
            setEmptyStateBloodPressureListener()

            setEmptyStateAddWeightListener()
        }

        yourHealthDataTv = view.findViewById(R.id.healthDataTv)

        horizontalButtons = view.findViewById(R.id.horizontalButtons)
        horizontalButtons.setOnClickListener(HorizontalButtons.ButtonKind.ADD) {
            // requireActivity throws if the fragment is detached, unlike the activity?. calls used
            // for the other buttons, which silently do nothing.
            requireActivity().startActivityForResult(
                Intent(requireContext(), SelectAddEventActivity::class.java).apply {
                    this.putExtra("skin", RedesignSkin)
                },
                0
            )
        }
        horizontalButtons.setOnClickListener(HorizontalButtons.ButtonKind.FOOD) {
            activity?.startActivityForResult(
                AddEventBaseActivity.getIntentForAddEvent(
                    requireContext(),
                    AddEvent.Type.FOOD
                ),
                0
            )
        }

        horizontalButtons.setOnClickListener(HorizontalButtons.ButtonKind.INSULIN) {
            activity?.startActivityForResult(
                AddEventBaseActivity.getIntentForAddEvent(
                    requireContext(),
                    AddEvent.Type.INSULIN
                ),
                0
            )
        }

        horizontalButtons.setOnClickListener(HorizontalButtons.ButtonKind.NOTES) {
            activity?.startActivityForResult(
                AddEventBaseActivity.getIntentForAddEvent(
                    requireContext(),
                    AddEvent.Type.NOTES
                ),
                0
            )
        }

        horizontalButtons.setOnClickListener(HorizontalButtons.ButtonKind.BOLUS_CALCULATOR) {
            // The bolus calculator button starts the Hedia connection flow using the button's own
            // context instead of the fragment's.
            FlowCoordinator.start(
                horizontalButtons.context.hediaConnectionFlow(
                    horizontalButtons.context,
                    true
                ),
                horizontalButtons.context
            )
        }

        // Called last, once every view is bound and wired.
        viewModel.resolveAdditionalViews()
    }
    // endregion

    // region home actions and refresh
    override fun handleDesignSpecificHomeAction(action: HomeFragmentAction) {
        // Only these design-specific actions are handled here; any other action reaches the empty
        // else branch and is ignored.
        when (action) {
            is HomeFragmentAction.UpdateDateFrame -> viewModel.liveLayoutManager.refresh(
                action.startDate, action.endDate
            )

            is HomeFragmentAction.StartHardwareOrderFlow -> FlowCoordinator.start(
                requireActivity().orderHardwareFlow(
                    FlowConstants.Source.OTHER,
                    false
                ),
                requireActivity(),
                action.bundle
            )

            is HomeFragmentAction.ShowPrimaryDataCard -> {
                primaryDataCard?.visibility = View.VISIBLE

                // Without an app config the weekly overview button stays hidden
                val showWeeklyOverview =
                    action.appConfig?.let { appConfig ->
                        appConfig.featuresForPath(
                            *appConfig.getPathForClass(Feature.Navigation::class.java).toTypedArray()
                        ).firstOrNull { (key, _) ->
                            key == NavigationFeature.WEEKLY_OVERVIEW.stringValue()
                        }?.second ?: FeatureFlag.ENABLED
                    } == FeatureFlag.ENABLED
                // With a config but no WEEKLY_OVERVIEW key the flag defaults to ENABLED and
                // action.weeklyVisibility is used; any other flag value gives GONE whatever the
                // action carries.
                primaryDataCard?.setWeeklyOverviewButtonVisibility(
                    if (!showWeeklyOverview) {
                        View.GONE
                    } else {
                        action.weeklyVisibility
                    }
                )
            }

            is HomeFragmentAction.StartFlow -> FlowCoordinator.start(action.flow, requireContext())

            is HomeFragmentAction.SyncDeviceGoal -> {
                // The sync flow starts for a result from the activity, carrying the goal sync
                // type, start timestamp, device type and isExisting from the action, with
                // skipInformation always false.
                FlowCoordinator.startForResult(
                    requireActivity().onboardingSyncGlucoseDeviceFlow(
                        action.goalSyncType,
                        action.goalStartTimestamp,
                        action.syncDeviceType,
                        skipInformation = false,
                        isExisting = action.isExisting
                    ),
                    requireActivity(),
                    22
                )
            }

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Runs for each delivered HomeData. The cast throws ClassCastException for any other data
     * source type, and dataLayout and midsStatusContainer are forced with !!. Sections are then
     * updated in a fixed order: data layout, MIDS status, goals, care programs, primary card,
     * buttons, shipment tracking, Hedia card, Braze card.
     */
    override fun handleLiveViewsRefresh(data: HomeData) {
        // Called before midsStatus, hasReadingData and hasAddEventData are read below.
        viewModel.refreshVariables()
        val dataSource = data.dataSource as RedesignHomeDataSource
        dataLayout!!.visibility = View.VISIBLE

        if (viewModel.midsStatus != null) {
            midsStatusContainer!!.visibility = View.VISIBLE
            midsStatusView!!.updateStatusView(
                viewModel.midsStatus,
                true
            )
        } else {
            midsStatusContainer!!.visibility = View.GONE
        }

        // The callback is non-null only while firstTimeRenderingCards is true. The first slide
        // logs the goals and clears the flag, so goals are logged once until the next resume or
        // pause.
        goalsCardV2.refresh(
            dataSource = dataSource.goals,
            callback = if (firstTimeRenderingCards) {
                {
                    viewModel.logGoalsAppeared(dataSource.goals)
                    firstTimeRenderingCards = false
                }
            } else {
                null
            }
        )

        // An empty list hides the section, so programs from an earlier refresh never stay on
        // screen.
        if (data.dataSource.carePrograms.isNotEmpty()) {
            carePrograms.visibility = View.VISIBLE
            carePrograms.setData(data.dataSource.carePrograms)
        } else {
            carePrograms.visibility = View.GONE
        }

        // The card is shown when either kind of data exists, and the weekly overview button
        // follows hasReadingData. Example: add-event data but no readings posts the action with
        // GONE, so the card shows without that button. With neither kind, no action is posted and
        // the card keeps its current visibility.
        if (viewModel.hasReadingData || viewModel.hasAddEventData) {
            val visibility = if (viewModel.hasReadingData) View.VISIBLE else View.GONE
            viewModel.setAction(
                HomeFragmentAction.ShowPrimaryDataCard(dataSource.appConfig, visibility))
        }
        // Without an app config, the button and heading visibilities stay as they were.
        dataSource.appConfig?.let {
            regulateAddEventNavigationVisibility(it)
        }

        // dataLayout was made visible above, so this passes true here.
        viewModel.handleShipmentTrackingUtility(dataLayout?.visibility == View.VISIBLE)

        // Must run before the Braze card is placed, because the Braze insertion index depends on
        // whether a Hedia card now exists.
        handleHediaCard(dataSource.showHediaContentCard)

        brazeContentCard?.let {
            // Index 1 puts the Braze card right after a Hedia card at index 0, and index 0 puts it
            // at the top when there is none. It goes through removeSelf before being re-added,
            // since addView throws for a view that still has a parent.
            val topSectionHasHediaCard = if (hediaCard != null) 1 else 0
            removeSelf(it)
            llTopSection.addView(brazeContentCard, topSectionHasHediaCard, brazeContentCardParams)
        }
    }

    /**
     * Rebuilds the Hedia card on every call. The old card is removed and dropped, and a new one
     * goes to index 0 of the top section only when showContentCard is true, so repeated refreshes
     * never stack cards.
     */
    private fun handleHediaCard(showContentCard: Boolean) {
        hediaCard?.let {
            removeSelf(it)
            hediaCard = null
        }

        if (showContentCard) {
            hediaCard = HediaCard(requireContext())
            llTopSection.addView(hediaCard, 0, viewModel.hediaCardParams)
        }
    }
    // endregion

    // region helpers
    private fun setUpGoalsCard() {
        // Each callback receives the tapped goal. The four device goals differ only in log text
        // and sync type, and the existing-device variants use the same sync types as the new ones.
        // Each ends by calling refresh to reload the screen.
        goalsCardV2.addCallback(GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE) {
            logger.i("Sync BG device")
            viewModel.syncDeviceGoalClicked(it, GKGoal.GoalSyncType.SYNC_GLUCOSE_DEVICE)
            refresh()
        }
        goalsCardV2.addCallback(GKGoal.GoalType.TRACK_YOUR_INSULIN) {
            logger.i("Sync insulin device")
            viewModel.syncDeviceGoalClicked(it, GKGoal.GoalSyncType.SYNC_INSULIN_DEVICE)
            refresh()
        }
        goalsCardV2.addCallback(GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE) {
            logger.i("Sync existing BG device")
            viewModel.syncDeviceGoalClicked(it, GKGoal.GoalSyncType.SYNC_GLUCOSE_DEVICE)
            refresh()
        }
        goalsCardV2.addCallback(GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN) {
            logger.i("Sync existing insulin device")
            viewModel.syncDeviceGoalClicked(it, GKGoal.GoalSyncType.SYNC_INSULIN_DEVICE)
            refresh()
        }
        goalsCardV2.addCallback(GKGoal.GoalType.ADD_FOOD) {
            logger.i("Add your food")
            // The start time is captured once and passed to both the log call and the flow, so
            // both carry the same ISO 8601 GMT string; !! throws if formatting returns null.
            val startTimestamp = DateUtil.formatDateAsISO8601GmtString(Date())!!
            viewModel.logFoodStart(startTimestamp)
            FlowCoordinator.start(
                requireContext().onboardingLogYourMealsFlow(startTimestamp),
                requireContext()
            )
        }
        goalsCardV2.addCallback(GKGoal.GoalType.COMPLETE_PATIENT_PROFILE) {
            logger.i("Complete patient profile started")
            val startTimestamp = DateUtil.formatDateAsISO8601GmtString(Date())!!
            viewModel.logProfileStart(startTimestamp)
            FlowCoordinator.start(
                requireContext().completeProfileFlow(
                    startTimestamp
                ),
                requireContext()
            )
        }
        goalsCardV2.addCallback(GKGoal.GoalType.ALL_GOALS_COMPLETED) {
            logger.i("All goals completed clicked")
            // Marks the all-goals-completed goal itself as done, with no start timestamp and as a
            // new goal, then reloads with refresh.
            GoalsUtil.markGoalAsCompleted(
                ctx = requireContext(),
                goalType = GKGoal.GoalType.ALL_GOALS_COMPLETED,
                source = GKGoal.GoalCompletionSource.GOAL,
                startTs = null,
                isExistingGoal = false,
            )
            refresh()
        }
    }

    /**
     * Sets the visibility of the four quick-action buttons and the health-data heading from the
     * app config's feature flags. Keys that AddEventFeature or HomeStatsCardFeature do not
     * recognise are dropped by mapNotNull, so they count toward neither list.
     */
    private fun regulateAddEventNavigationVisibility(appConfig: AppConfig) {
        // Identify button flags for add event cards
        val addEventFlags = appConfig.featuresForPath(
            *appConfig.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
        ).mapNotNull { (key, flag) ->
            AddEventFeature.fromString(key)?.let { Feature.AddEvent(it, flag) }
        }
        // Identify button flags for stats cards
        val statsCardFlags = appConfig.featuresForPath(
            *appConfig.getPathForClass(Feature.HomeStatsCard::class.java).toTypedArray()
        ).mapNotNull { (key, flag) ->
            HomeStatsCardFeature.fromString(key)?.let { Feature.HomeStatsCard(it, flag) }
        }
        // all is true on an empty list, so a config with no recognised add-event keys hides the
        // ADD button. Example: one ENABLED entry gives false and shows ADD, while entries that are
        // all non-ENABLED give true and hide it.
        val emptyAddEventCards =
            addEventFlags.all { it.flag != FeatureFlag.ENABLED }
        val emptyTrackingCards =
            statsCardFlags.all { it.flag != FeatureFlag.ENABLED }

        // Identify "Charts and Graphs" button flags
        val chartsAndGraphsButtonVisibleFlag =
            appConfig.featuresForPath(
                *appConfig.getPathForClass(Feature.Navigation::class.java).toTypedArray()
            ).firstOrNull { (key, _) ->
                key == NavigationFeature.CHARTS_AND_GRAPHS.stringValue()
            }?.second ?: FeatureFlag.ENABLED
        // Only the exact DISABLED_FOR_STUDY value counts. A missing key defaults to ENABLED, which
        // leaves this false and keeps the heading visible.
        val hasStudyChartsAndGraphsBtnFlag =
            chartsAndGraphsButtonVisibleFlag == FeatureFlag.DISABLED_FOR_STUDY

        // Identify "Weekly Overview" stats FF
        val showWeeklyOverviewFlag =
            appConfig.featuresForPath(
                *appConfig.getPathForClass(Feature.Navigation::class.java).toTypedArray()
            ).firstOrNull { (key, _) ->
                key == NavigationFeature.WEEKLY_OVERVIEW.stringValue()
            }?.second ?: FeatureFlag.ENABLED
        val hasStudyWeeklyOverviewBtnFlag =
            showWeeklyOverviewFlag == FeatureFlag.DISABLED_FOR_STUDY

        horizontalButtons.setVisibility(
            buttonKind = HorizontalButtons.ButtonKind.ADD,
            visibility = if (emptyAddEventCards) View.GONE else View.VISIBLE
        )

        // Unlike ADD, each of these three buttons defaults to visible when its own key is absent.
        // Example: an AddEvent path without an ADD_FOOD entry still shows FOOD, while an AddEvent
        // path with no recognised keys at all hides ADD.
        horizontalButtons.setVisibility(
            buttonKind = HorizontalButtons.ButtonKind.FOOD,
            visibility = if ((appConfig.featuresForPath(
                    *appConfig.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                ).firstOrNull { (key, _) ->
                    key == AddEventFeature.ADD_FOOD.stringValue()
                }?.second ?: FeatureFlag.ENABLED) == FeatureFlag.ENABLED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )

        horizontalButtons.setVisibility(
            buttonKind = HorizontalButtons.ButtonKind.INSULIN,
            visibility = if ((appConfig.featuresForPath(
                    *appConfig.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                ).firstOrNull { (key, _) ->
                    key == AddEventFeature.ADD_INSULIN.stringValue()
                }?.second ?: FeatureFlag.ENABLED) == FeatureFlag.ENABLED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )

        horizontalButtons.setVisibility(
            buttonKind = HorizontalButtons.ButtonKind.NOTES,
            visibility = if ((appConfig.featuresForPath(
                    *appConfig.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                ).firstOrNull { (key, _) ->
                    key == AddEventFeature.ADD_NOTES.stringValue()
                }?.second ?: FeatureFlag.ENABLED) == FeatureFlag.ENABLED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )

        // Regulate overall dashboard layout if necessary.
        yourHealthDataTv.visibility =
            if (
                emptyAddEventCards &&
                emptyTrackingCards &&
                hasStudyChartsAndGraphsBtnFlag &&
                hasStudyWeeklyOverviewBtnFlag
            ) {
                // Reached only when no add-event or stats card flag is ENABLED and both navigation
                // flags are DISABLED_FOR_STUDY; failing any one of the four keeps the heading.
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    /**
     * Each call registers a new listener that captures isEmptyUnitsRow. setupViews uses the
     * default true, and each live data load passes a value derived from the weight stats.
     */
    private fun setEmptyStateAddWeightListener(isEmptyUnitsRow: Boolean = true) {
        primaryDataCard?.setEmptyStateAddWeightListener {
            val weightIntent = viewModel.getWeightIntent(requireContext(), isEmptyUnitsRow, skin!!)
            activity?.startActivity(weightIntent)
        }
    }

    /**
     * Same pattern for blood pressure: the captured flag is handed to getBloodPressureIntent on
     * each tap.
     */
    private fun setEmptyStateBloodPressureListener(isEmptyUnitsRow: Boolean = true) {
        primaryDataCard?.setEmptyBloodPressureListener {
            val bloodPressureIntent = viewModel.getBloodPressureIntent(requireContext(), isEmptyUnitsRow, skin!!)
            activity?.startActivity(bloodPressureIntent)
        }
    }
    // endregion

    override val liveViewBuilder: (LiveLayoutManager.Builder<HomeData, Date>).() -> Unit = {
        primaryDataCard?.animate(CoroutineScope(Dispatchers.Main))
        +primaryDataCard

        dataSource = (
            liveDataSource { dates ->

                val activity = activity ?: return@liveDataSource LiveResult.Failure(
                    Exception(
                        "No activity or fragment not attached"
                    )
                )

                // Only NetworkUnavailableException becomes a LiveResult.Failure; any other
                // exception from the database or stats loading escapes this data source.
                try {
                    val databaseHelper = DatabaseHelper.getHelper(activity)
                    // dates[0] and dates[1] bound the loaded range, so the list must hold at least
                    // two dates or indexing throws.
                    val allData = StatsDataSource.getAllData(
                        activity, databaseHelper, dates[0], dates[1]
                    )
                    // True only when weight averages exist and every source device type is
                    // NO_METER; missing stats give false. An empty device list gives true, because
                    // all holds vacuously. Example: [NO_METER, NO_METER] gives true, while
                    // NO_METER plus any other type gives false.
                    setEmptyStateAddWeightListener(
                        allData.weightStats?.averages?.sourceDeviceTypes?.all { it == SyncDeviceType.NO_METER }
                            ?: false
                    )

                    // Same rule applied to the blood pressure averages.
                    setEmptyStateBloodPressureListener(
                        allData.bloodPressureStats?.averages?.sourceDeviceTypes?.all { it == SyncDeviceType.NO_METER }
                            ?: false
                    )

                    // A fresh data source is built on every load. refresh fills it from the stats
                    // bundle already loaded above, and care programs are then read through another
                    // helper lookup.
                    RedesignHomeDataSource().apply {
                        refresh(
                            context = activity,
                            statsBundle = allData,
                            databaseHelper = databaseHelper
                        )
                        refreshCarePrograms(DatabaseHelper.getHelper(activity))
                    }.let {
                        // The success result carries both the raw stats and the built source;
                        // handleLiveViewsRefresh reads the source back through data.dataSource.
                        LiveResult.Success(
                            HomeData(allData, it)
                        )
                    }
                } catch (e: NetworkUnavailableException) {
                    LiveResult.Failure(e)
                }
            }
        )
    }
}
