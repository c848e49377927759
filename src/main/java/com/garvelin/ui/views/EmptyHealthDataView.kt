/*
 * Shows a placeholder for a health-data category with no entries: a sentence naming the category,
 * a primary action button and a secondary button. The layout is inflated and the skin applied
 * during construction, and then the child views are looked up. Callers then call setEmptyViewType
 * with a Type and an optional AppConfig. That call first hides or shows the primary button from
 * the config's feature flags and then fills in the subtext and both button labels. Click handling
 * is attached separately through the two listener setters, and getSkinnableChildren returns the
 * two buttons.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.garvelin.config.AddEventFeature
import com.garvelin.config.AppConfig
import com.garvelin.config.Feature
import com.garvelin.config.FeatureEnum
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.ui.R

class EmptyHealthDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RelativeLayout(context, attrs, defStyleAttr), Skinnable {

    /**
     * This is required by Skinnable. It starts null, and nothing in this class assigns it.
     */
    override var skin: Skin? = null

    // The layout has to be inflated before the child views are looked up.
    init {
        initView(context)
    }

    /**
     * Initializers and init blocks run top to bottom, so these lookups see the inflated children.
     * Because the declared types are non-null, Kotlin checks the platform-typed result, and a
     * missing id throws during construction.
     */
    private val subtext: GarvelinTextView = findViewById(R.id.subtext)
    private val bSecondaryAction: GarvelinButton = findViewById(R.id.bSecondaryAction)
    private val bPrimaryAction: GarvelinButton = findViewById(R.id.bPrimaryAction)

    private fun initView(context: Context) {
        // attachToRoot = true makes the inflated views direct children of this RelativeLayout, so
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_empty_health_data, this, true)
        readAndApplySkin(context)
    }

    // Shows the primary button only when the matching feature is enabled; a feature missing from the config counts as enabled.
    private fun regulateBtnVisibility(type: Type, config: AppConfig) {
        val visibility = when (type) {
            // These three types share the Navigation DEVICES flag. So disabling devices hides the
            // primary button for CGM, glucose and pump insulin together.
            Type.PUMP_INSULIN, Type.GLUCOSE, Type.CGM -> {
                val feature: FeatureEnum = NavigationFeature.DEVICES
                // The class is mapped to a list of path segments, which is spread as varargs.
                // featuresForPath is expected to yield name/flag pairs that are matched on first.
                val path = config.getPathForClass(Feature.Navigation::class.java).toTypedArray()
                // The first entry whose name matches the feature's string value decides. Only
                // FeatureFlag.ENABLED shows the button; any other flag hides it.
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            // Pen insulin is gated by DEVICES, matching its view-devices button text; manual
            // insulin is gated by ADD_INSULIN.
            Type.PEN_INSULIN -> {
                val feature: FeatureEnum = NavigationFeature.DEVICES
                val path = config.getPathForClass(Feature.Navigation::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            // The remaining types read the AddEvent path and each is gated by its own add feature.
            // For example, if the AddEvent entries contain ADD_FOOD's string paired with a
            // non-ENABLED flag, FOOD gets GONE. If ADD_FOOD has no entry, FOOD gets VISIBLE.
            Type.MANUAL_INSULIN -> {
                val feature: FeatureEnum = AddEventFeature.ADD_INSULIN
                val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            Type.EXERCISE -> {
                val feature: FeatureEnum = AddEventFeature.ADD_EXERCISE
                val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            Type.FOOD -> {
                val feature: FeatureEnum = AddEventFeature.ADD_FOOD
                val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            Type.WEIGHT -> {
                val feature: FeatureEnum = AddEventFeature.ADD_WEIGHT
                val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
            Type.BLOOD_PRESSURE -> {
                val feature: FeatureEnum = AddEventFeature.ADD_BLOOD_PRESSURE
                val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                val flag = config.featuresForPath(*path)
                    .firstOrNull { it.first == feature.stringValue() }?.second ?: FeatureFlag.ENABLED
                when (flag) {
                    FeatureFlag.ENABLED -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }
        // Only the primary button is changed here, and the secondary button keeps its visibility.
        // A later setWeeklyOverviewButtonVisibility call overwrites this result.
        bPrimaryAction.visibility = visibility
    }

    /**
     * devicesVisible only picks the primary label. For example, false gives empty_btn_view_devices
     * instead of add_blood_pressure, and the secondary label stays the dismiss default.
     */
    private fun setupBloodPressureView(devicesVisible: Boolean) {
        setupViewData(
            Type.BLOOD_PRESSURE,
            if (devicesVisible) R.string.add_blood_pressure else R.string.empty_btn_view_devices
        )
    }

    /**
     * CGM and glucose are the only types that replace the dismiss default: their secondary button
     * reads sync_devices, and their primary reads view_previous_weeks.
     */
    private fun setupCgmView() {
        setupViewData(Type.CGM, R.string.view_previous_weeks, R.string.sync_devices)
    }

    private fun setupExerciseView() {
        setupViewData(Type.EXERCISE, R.string.empty_btn_add_exercise)
    }

    private fun setupFoodView() {
        setupViewData(Type.FOOD, R.string.empty_btn_add_food)
    }

    private fun setupGlucoseView() {
        setupViewData(Type.GLUCOSE, R.string.view_previous_weeks, R.string.sync_devices)
    }

    private fun setupInsulinView() {
        setupViewData(Type.PEN_INSULIN, R.string.empty_btn_view_devices)
    }

    private fun setupManualInsulinView() {
        setupViewData(Type.MANUAL_INSULIN, R.string.empty_btn_add_insulin)
    }

    private fun setupPumpInsulinView() {
        setupViewData(Type.PUMP_INSULIN, R.string.empty_btn_view_devices)
    }

    /**
     * primaryButtonText and secondaryButtonText are string resource ids, not text.
     * secondaryButtonText defaults to the dismiss label.
     */
    private fun setupViewData(
        type: Type,
        primaryButtonText: Int,
        secondaryButtonText: Int = R.string.empty_btn_dismiss
    ) {
        // All three insulin types share R.string.insulin, so their subtext is identical and only
        // the button labels differ.
        val stringResource = when (type) {
            Type.CGM -> R.string.cgm
            Type.GLUCOSE -> R.string.glucose
            Type.PUMP_INSULIN -> R.string.insulin
            Type.PEN_INSULIN -> R.string.insulin
            Type.MANUAL_INSULIN -> R.string.insulin
            Type.EXERCISE -> R.string.exercise
            Type.FOOD -> R.string.food
            Type.WEIGHT -> R.string.weight
            Type.BLOOD_PRESSURE -> R.string.blood_pressure
        }

        // The category name is lowercased with Kotlin's locale-invariant lowercase() and passed as
        // the format argument of empty_health_data_text.
        subtext.text = context.getString(
            R.string.empty_health_data_text,
            resources.getString(stringResource).lowercase()
        )
        bPrimaryAction.text = context.getString(primaryButtonText)
        bSecondaryAction.text = context.getString(secondaryButtonText)
    }

    private fun setupWeightView(devicesVisible: Boolean) {
        setupViewData(
            Type.WEIGHT,
            if (devicesVisible) R.string.empty_btn_add_weight else R.string.empty_btn_view_devices
        )
    }

    /**
     * This looks the buttons up again by id rather than reading the fields. It finds the same two
     * views that are held in bSecondaryAction and bPrimaryAction.
     */
    override fun getSkinnableChildren(): List<Any> {
        return listOf<Button>(findViewById(R.id.bSecondaryAction), findViewById(R.id.bPrimaryAction))
    }

    /**
     * devicesVisible affects only WEIGHT and BLOOD_PRESSURE. When config is null, the visibility
     * step is skipped and the primary button keeps whatever visibility it had before. Button
     * labels are set on every call, so calling again with a different type relabels the view.
     */
    fun setEmptyViewType(
        dataType: Type,
        config: AppConfig?,
        devicesVisible: Boolean = true
    ) {
        config?.let { regulateBtnVisibility(dataType, config) }
        when (dataType) {
            Type.PUMP_INSULIN -> setupPumpInsulinView()
            Type.PEN_INSULIN -> setupInsulinView()
            Type.MANUAL_INSULIN -> setupManualInsulinView()
            Type.CGM -> setupCgmView()
            Type.GLUCOSE -> setupGlucoseView()
            Type.EXERCISE -> setupExerciseView()
            Type.FOOD -> setupFoodView()
            Type.WEIGHT -> setupWeightView(devicesVisible)
            Type.BLOOD_PRESSURE -> setupBloodPressureView(devicesVisible)
        }
    }

    /**
     * The primary button takes a plain OnClickListener, while the secondary setter wraps a
     * no-argument lambda. Each call replaces the previous listener on that button.
     */
    fun setOnPrimaryActionListener(listener: OnClickListener) {
        bPrimaryAction.setOnClickListener(listener)
    }

    fun setOnSecondaryActionListener(block: () -> Unit) {
        bSecondaryAction.setOnClickListener { block() }
    }

    /**
     * This writes the same primary-button visibility that regulateBtnVisibility sets, so whichever
     * runs last decides whether the button shows.
     */
    fun setWeeklyOverviewButtonVisibility(visibility: Int) {
        bPrimaryAction.visibility = visibility
    }

    /**
     * The `when` expressions in regulateBtnVisibility and setupViewData must cover every constant.
     * Adding a type therefore needs new branches there and in setEmptyViewType before the code
     * compiles.
     */
    enum class Type {
        GLUCOSE, PUMP_INSULIN, PEN_INSULIN, EXERCISE, FOOD, CGM, WEIGHT, MANUAL_INSULIN, BLOOD_PRESSURE
    }
}
