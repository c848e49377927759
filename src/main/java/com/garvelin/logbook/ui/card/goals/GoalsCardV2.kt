/*
 * Shows a goals card in which a progress view counts completed against total goals, above either a
 * horizontally scrolling row of goal cards or a single completed-goals card. refresh is the entry
 * point: it filters and orders the data source's goals through the nested ViewModel, updates the
 * counts, rebuilds the row and re-applies the skin. Taps on a card look up callbackMap by goal
 * type at tap time, so a callback registered after refresh still takes effect. ViewModel turns a
 * goal's status and type into sort flags, illustrations and titles.
 */
package com.garvelin.logbook.ui.card.goals

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKGoal.GoalStatus
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.datasource.GoalsDataSource
import com.garvelin.ui.model.GoalWithRelatedData
import com.garvelin.ui.views.goals.CompletedGoalsCard
import com.garvelin.ui.views.goals.GoalCard
import com.garvelin.ui.views.goals.GoalIllustration
import com.garvelin.ui.views.goals.GoalsProgressView
import com.garvelin.ui.views.isRtl

class GoalsCardV2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs), Skinnable {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the layout must
     * be inflated here, before the findViewById properties below; moved lower, those non-null
     * lookups would get null.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_goals_card_v2, this, true)
    }

    /**
     * Read by readAndApplySkin in refresh when newly built cards are skinned.
     */
    override var skin: Skin? = null

    private var dataSource: GoalsDataSource? = null

    /**
     * One callback per goal type; a second addCallback for the same type replaces the first.
     */
    private var callbackMap: MutableMap<GKGoal.GoalType, (GoalWithRelatedData?) -> Unit> = mutableMapOf()

    private val goalsProgressView: GoalsProgressView = findViewById(R.id.goalsProgressView)
    private val horizontalScrollView: HorizontalScrollView =
        findViewById(R.id.horizontalScrollView)
    private val viewContainer: LinearLayout = findViewById(R.id.viewContainer)

    private val allCompletedContainer: LinearLayout = findViewById(
        R.id.allCompletedContainer
    )
    private val goalsCardLayout: RelativeLayout = findViewById(R.id.goalsCardLayout)
    /**
     * Created once and reused across refreshes; it is detached and re-attached rather than
     * rebuilt.
     */
    private val allCompletedCard = CompletedGoalsCard(context)

    fun addCallback(
        goalType: GKGoal.GoalType,
        callback: (GoalWithRelatedData?) -> Unit
    ) {
        callbackMap[goalType] = callback
    }

    /**
     * Filled by addGoalCard and cleared only when refresh rebuilds the card row, so it tracks the
     * cards from the last rebuild.
     */
    private val goalCardsToSkin: MutableList<GoalCard> = mutableListOf()

    override fun getSkinnableChildren(): List<Any> {
        // Builds a new list each call, with the completed-goals card always last.
        return goalCardsToSkin + allCompletedCard
    }

    private fun addAllGoalsCompletedCard(goal: GKGoal) {
        // Detaching first keeps the card from being added while it still has a parent, which
        // Android rejects; removeView does nothing if it is not a child.
        allCompletedContainer.removeView(allCompletedCard)
        allCompletedCard.initView {
            // The summary goal has no related data, so its callback receives null.
            callbackMap[goal.type]?.invoke(null)
        }
        allCompletedContainer.addView(allCompletedCard)
    }

    private fun addGoalCard(data: GoalWithRelatedData) {

        val card = GoalCard(context).also {
            goalCardsToSkin.add(it)
        }

        val goal = data.goal
        // Only goals carrying a sync device type get a device; a null device also turns off the
        // card's separator.
        val device = when (data) {
            is GoalWithRelatedData.GoalWithSyncDeviceType -> data.syncDeviceType
            is GoalWithRelatedData.JustGoal -> null
        }

        // Captures this card's data, so the callback receives the exact entry the card was built
        // from.
        val callback = {
            callbackMap[goal.type]?.invoke(data)
        }

        card.initView(
            goal = goal,
            goalImage = ViewModel.getGoalIllustration(context, goal, device),
            completedGoalImageRes = ViewModel.getGoalCompletedIllustration(goal),
            goalText = ViewModel.getGoalTitle(context, goal, device),
            isCompleted = goal.status == GoalStatus.COMPLETED,
            showSeparator = device != null
        ) {
            callback.invoke()
        }
        // Each card wraps its width and fills the row's height.
        card.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        viewContainer.addView(card)
    }

    private fun ifRtlFocusScrollViewToRight() {
        if (isRtl()) {
            // Posted so the scroll runs after layout, when the content width is known; in
            // right-to-left layouts the first card sits at the right end.
            horizontalScrollView.post { horizontalScrollView.fullScroll(View.FOCUS_RIGHT) }
        }
    }

    fun refresh(dataSource: GoalsDataSource, callback: (() -> Unit)? = null) {
        this.dataSource = dataSource
        // Null data gives an empty list, which leads to the hidden-card branch below.
        val filteredAndOrderedData = dataSource.data?.let {
            ViewModel.getFilteredOrderedGoals(it)
        } ?: emptyList()
        // Taken from the unfiltered data, because the summary goal is removed by the filter.
        val allCompletedGoal = this.dataSource?.data?.map {
            it.goal
        }?.let {
            ViewModel.getAllCompletedGoal(it)
        }

        val count = filteredAndOrderedData.size
        val countCompleted = filteredAndOrderedData.count { it.goal.status == GoalStatus.COMPLETED }

        goalsProgressView.setTotalGoals(count)
        goalsProgressView.setCompletedGoals(countCompleted)

        // Cleared before branching, so the empty and all-completed branches leave no goal cards in
        // the row.
        viewContainer.removeAllViews()
        // Example: 3 shown goals with 1 completed builds the row; 3 of 3 completed falls to the
        // final branch.
        if (count == 0) {
            goalsCardLayout.visibility = View.GONE
        } else if (count > countCompleted) {
            goalsCardLayout.visibility = View.VISIBLE
            horizontalScrollView.visibility = View.VISIBLE
            allCompletedContainer.removeView(allCompletedCard)
            goalCardsToSkin.clear()
            filteredAndOrderedData.forEach { data ->
                addGoalCard(data = data)
            }
            // Runs after the loop so the cards just added to goalCardsToSkin are skinned.
            readAndApplySkin(context = context, skin = skin)
            // The caller's callback runs only when the card row is built.
            callback?.invoke()
            ifRtlFocusScrollViewToRight()
        } else {
            // A completed summary goal hides the whole card; a summary goal of another status
            // shows the completed-goals card with the row kept INVISIBLE, so it still takes up
            // space. With no summary goal, visibility is left as it was.
            if (allCompletedGoal?.status == GoalStatus.COMPLETED) {
                goalsCardLayout.visibility = View.GONE
            } else {
                allCompletedGoal?.let {
                    horizontalScrollView.visibility = View.INVISIBLE
                    addAllGoalsCompletedCard(it)
                }
            }
        }
    }

    object ViewModel {
        /**
         * These flags also set the sort order: pending (1) before completed (2), while archived
         * (3) is filtered out.
         */
        private const val GOAL_STATUS_ARCHIVED = 3
        private const val GOAL_STATUS_COMPLETED = 2
        private const val GOAL_STATUS_NEW = 1

        fun getFlagByGoalStatus(goal: GKGoal): Int = when (goal.status) {
            GoalStatus.PENDING -> GOAL_STATUS_NEW
            GoalStatus.COMPLETED -> GOAL_STATUS_COMPLETED
            GoalStatus.ARCHIVED -> GOAL_STATUS_ARCHIVED
        }

        // Hides archived goals and the summary goal; the rest are ordered by status flag.
        fun getFilteredOrderedGoals(goals: List<GoalWithRelatedData>): List<GoalWithRelatedData> =
            goals
                .filter {
                    // Example: statuses COMPLETED, PENDING, ARCHIVED give flags 2, 1, 3; the
                    // archived goal is dropped and the result is PENDING, COMPLETED.
                    getFlagByGoalStatus(it.goal) < GOAL_STATUS_ARCHIVED
                    && it.goal.type != GKGoal.GoalType.ALL_GOALS_COMPLETED
                }
                .sortedBy {
                    // sortedBy is stable, so goals with equal flags keep their input order.
                    getFlagByGoalStatus(it.goal)
                }

        /**
         * Returns the first summary goal, or null if none is present.
         */
        fun getAllCompletedGoal(goals: List<GKGoal>): GKGoal? =
            goals.find { it.type == GKGoal.GoalType.ALL_GOALS_COMPLETED }

        fun getGoalIllustration(
            ctx: Context,
            goal: GKGoal,
            device: SyncDeviceType? = null
        ): GoalIllustration = when (goal.type) {
            GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE ->
                GoalIllustration.LocalDrawable(R.drawable.goal_sync_device)

            GKGoal.GoalType.TRACK_YOUR_INSULIN ->
                GoalIllustration.LocalDrawable(R.drawable.goal_track_insulin)

            GKGoal.GoalType.ADD_FOOD ->
                GoalIllustration.LocalDrawable(R.drawable.goal_add_food)

            GKGoal.GoalType.COMPLETE_PATIENT_PROFILE ->
                GoalIllustration.LocalDrawable(R.drawable.goal_complete_patient_profile)

            // For these types the picture comes from the device: a remote icon URL for a cloud
            // connection, otherwise the device's bundled asset, or the warning icon when there is
            // no device.
            GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE,
            GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN -> {
                when {
                    // Cloud connections other than the one type excluded here use the connection's
                    // icon URL, falling back to the device's asset when the lookup returns null.
                    device?.isV3CloudConnection() == true
                            && device != SyncDeviceType.HEDIA_CLOUD ->
                        DeviceListManager.getCloudConnection(ctx, device)
                            ?.let { GoalIllustration.Url(it.iconUrl) }
                            ?: GoalIllustration.LocalDrawable(device.largeAssetResourceId)
                    else ->
                        GoalIllustration.LocalDrawable(
                            device?.largeAssetResourceId ?: R.drawable.warning_icon_right
                        )
                }
            }

            else ->
                GoalIllustration.LocalDrawable(R.drawable.warning_icon_right)
        }

        /**
         * Returns a drawable resource id; every type not listed, including the existing-device
         * goals, gets the warning icon.
         */
        fun getGoalCompletedIllustration(goal: GKGoal): Int = when (goal.type) {
            GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE -> R.drawable.goal_sync_device_completed

            GKGoal.GoalType.TRACK_YOUR_INSULIN -> R.drawable.goal_track_insulin_completed

            GKGoal.GoalType.ADD_FOOD -> R.drawable.goal_add_food_completed

            GKGoal.GoalType.COMPLETE_PATIENT_PROFILE -> R.drawable.goal_complete_patient_profile_completed

            else -> R.drawable.warning_icon_right
        }

        private fun getStandardOrUploaderTitle(
            context: Context,
            goalType: GKGoal.GoalType
        ): String {
            // A goal type whose string form appears in the stored set of goals completed with the
            // uploader gets the uploader title instead of its standard one.
            val title = if (AppPreferences.getGoalsCompletedWithUploader(context)
                    .contains(goalType.toString())
            ) {
                R.string.uploader_completed_goal_title
            } else {
                // getGoalTitle calls this only for the two types matched here.
                when (goalType) {
                    GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE -> R.string.sync_diabetes_device_goal_title
                    GKGoal.GoalType.TRACK_YOUR_INSULIN -> R.string.track_your_insulin_title
                    else -> 0
                }
            }

            return context.getString(title)
        }

        fun getGoalTitle(context: Context, goal: GKGoal, device: SyncDeviceType? = null): String {
            val title = when (goal.type) {
                GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE,
                GKGoal.GoalType.TRACK_YOUR_INSULIN -> getStandardOrUploaderTitle(context, goal.type)

                GKGoal.GoalType.ADD_FOOD -> context.getString(R.string.add_food_goal_title)

                GKGoal.GoalType.COMPLETE_PATIENT_PROFILE -> context.getString(R.string.complete_your_garvelin_profile)

                GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE,
                GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN -> when {
                    // The device name, from the cloud connection or from the device's name
                    // resource, is inserted into the sync_your format string.
                    device?.isV3CloudConnection() == true ->
                        DeviceListManager.getCloudConnection(context, device)?.name

                    else -> context.getString(device?.displayNameResourceId ?: 0)
                }.let {
                    context.getString(R.string.sync_your, it)
                }

                else -> context.getString(R.string.empty)
            }

            return title
        }
    }
}
