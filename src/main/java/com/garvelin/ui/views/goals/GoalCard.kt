/*
 * Shows one goal as a card with an illustration, a title, a start button and a completed label,
 * all inflated from view_goal_card into this layout. A caller passes everything through initView,
 * which stores the image, text and completion flag in fields and then calls refreshView to push
 * them onto the child views. refreshView makes the whole card act as the start button, puts the
 * callback on that button, and calls setIds so each child view takes an id chosen by the goal's
 * type. The nested ViewModel turns the completion flag into visibility values for the button and
 * the label.
 */
package com.garvelin.ui.views.goals

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKGoal.GoalType.*
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R
import com.squareup.picasso.Picasso


class GoalCard : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * These four fields are set only by initView, and refreshView reads them, so initView must
     * store them before it refreshes.
     */
    private var isCompleted = false
    private var goalImageRes: GoalIllustration = GoalIllustration.LocalDrawable(0)
    private var completedGoalImageRes = 0
    private var goalString = ""
    private val goalIllustration: ImageView
    private val separator: View
    private val goalText: GarvelinTextView
    private val cardLayout: LinearLayoutCompat
    private val completedText: GarvelinTextView
    private val start: GarvelinButton

    /**
     * Inflating with attachToRoot true makes this layout the parent of view_goal_card's contents,
     * so the findViewById calls below search those children and can fill the val fields.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_goal_card, this, true)
        goalIllustration = findViewById(R.id.goalIllustration)
        separator = findViewById(R.id.separator)
        goalText = findViewById(R.id.goalText)
        cardLayout = findViewById(R.id.cardLayout)
        completedText = findViewById(R.id.completedText)
        start = findViewById(R.id.start)
    }

    /**
     * The separator flag picks between a padded illustration with a visible separator and an
     * unpadded one with the separator gone; every call sets both, so a reused card keeps nothing
     * from an earlier goal.
     */
    private fun refreshView(goal: GKGoal, showSeparator: Boolean = false,
                            callback: () -> Unit) {
        when {
            showSeparator -> {
                goalIllustration.setPadding(
                        context.resources.getDimensionPixelSize(R.dimen.device_illustration_padding),
                        context.resources.getDimensionPixelSize(R.dimen.device_illustration_padding),
                        context.resources.getDimensionPixelSize(R.dimen.device_illustration_padding),
                        context.resources.getDimensionPixelSize(R.dimen.device_illustration_padding))
                separator.visibility = VISIBLE
            }
            else -> {
                separator.visibility = GONE
                goalIllustration.setPadding(0,0,0,0)
            }
        }
        when {
            // A completed goal always shows completedGoalImageRes, whatever goalImageRes holds;
            // otherwise a LocalDrawable is set at once and a Url is loaded by Picasso into the
            // image view.
            isCompleted -> goalIllustration.setImageDrawable(ContextCompat.getDrawable(context, completedGoalImageRes))
            goalImageRes is GoalIllustration.LocalDrawable -> {
                // goalImageRes is a mutable property, so Kotlin will not smart-cast it after the
                // is check and the explicit cast is needed.
                val local = goalImageRes as GoalIllustration.LocalDrawable
                goalIllustration.setImageDrawable(ContextCompat.getDrawable(context, local.res))
            }
            goalImageRes is GoalIllustration.Url -> {
                val url = goalImageRes as GoalIllustration.Url
                Picasso.get()
                        .load(url.url)
                        .into(goalIllustration)
            }
        }
        goalText.text = goalString
        start.visibility = ViewModel.getStartButtonVisibility(isCompleted)
        // Tapping anywhere on the card runs the start button's click listener, which is the
        // callback set below.
        cardLayout.setOnClickListener { start.callOnClick() }
        // Mirrors the card's touch state onto the start button so it looks pressed while the card
        // is held; returning false leaves the event unconsumed, so the card's click listener above
        // still fires.
        cardLayout.setOnTouchListener { _: View, event: MotionEvent ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> start.isPressed = true
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> start.isPressed = false
            }
            false
        }
        // Each refresh replaces the earlier listeners, so only the callback from the latest
        // initView runs.
        start.setOnClickListener { callback.invoke() }
        setIds(goal)
        completedText.visibility = ViewModel.getCompletedTextVisibility(isCompleted)
    }

    /**
     * Gives the start button, title and illustration ids named after the goal type, for example
     * ADD_FOOD gives add_foodButton, add_foodTitle and add_foodImage; the fields still point at
     * the same views after the ids change.
     */
    private fun setIds(goal: GKGoal) {
        start.id = when (goal.type) {
            SYNC_BLOOD_GLUCOSE_DEVICE -> R.id.sync_glucose_deviceButton
            TRACK_YOUR_INSULIN -> R.id.sync_insulin_deviceButton
            ADD_FOOD -> R.id.add_foodButton
            ADD_FITNESS_DEVICE -> R.id.add_fitness_deviceButton
            ADD_APPLE_HEALTH -> R.id.add_apple_healthButton
            COMPLETE_PATIENT_PROFILE -> R.id.complete_patient_profileButton
            ADD_CLINIC_CONNECTION -> R.id.add_clinic_connectionButton
            ALL_GOALS_COMPLETED -> R.id.all_goals_completedButton
            else -> start.id
        }
        goalText.id = when (goal.type) {
            SYNC_BLOOD_GLUCOSE_DEVICE -> R.id.sync_glucose_deviceTitle
            TRACK_YOUR_INSULIN -> R.id.sync_insulin_deviceTitle
            ADD_FOOD -> R.id.add_foodTitle
            ADD_FITNESS_DEVICE -> R.id.add_fitness_deviceTitle
            ADD_APPLE_HEALTH -> R.id.add_apple_healthTitle
            COMPLETE_PATIENT_PROFILE -> R.id.complete_patient_profileTitle
            ADD_CLINIC_CONNECTION -> R.id.add_clinic_connectionTitle
            ALL_GOALS_COMPLETED -> R.id.all_goals_completedTitle
            else -> goalText.id
        }
        goalIllustration.id = when (goal.type) {
            SYNC_BLOOD_GLUCOSE_DEVICE -> R.id.sync_glucose_deviceImage
            TRACK_YOUR_INSULIN -> R.id.sync_insulin_deviceImage
            ADD_FOOD -> R.id.add_foodImage
            ADD_FITNESS_DEVICE -> R.id.add_fitness_deviceImage
            ADD_APPLE_HEALTH -> R.id.add_apple_healthImage
            COMPLETE_PATIENT_PROFILE -> R.id.complete_patient_profileImage
            ADD_CLINIC_CONNECTION -> R.id.add_clinic_connectionImage
            ALL_GOALS_COMPLETED -> R.id.all_goals_completedImage
            else -> goalIllustration.id
        }
    }

    /**
     * Entry point for callers: isCompleted and showSeparator default to false, and
     * completedGoalImageRes is shown only when isCompleted is true.
     */
    fun initView(goal: GKGoal, goalImage: GoalIllustration, completedGoalImageRes: Int,
                 goalText: String,
                 isCompleted: Boolean = false, showSeparator: Boolean = false,
                 callback: () -> Unit) {
        this.goalImageRes = goalImage
        this.completedGoalImageRes = completedGoalImageRes
        this.goalString = goalText
        this.isCompleted = isCompleted
        refreshView(goal, showSeparator, callback)
    }

    /**
     * Maps the completion flag to View visibility apart from the views themselves; the start
     * button and the completed label are always in opposite states.
     */
    object ViewModel {
        fun getStartButtonVisibility(isCompleted: Boolean) = when {
            isCompleted -> GONE
            else -> VISIBLE
        }

        fun getCompletedTextVisibility(isCompleted: Boolean) = when {
            isCompleted -> VISIBLE
            else -> GONE
        }
    }
}
