/*
 * Wraps a BarGraph in a collapsible panel with a header, a scan line and a text readout for one
 * bar type (carbs, insulin, exercise or steps). init must run first: it inflates the layout, binds
 * the lateinit views and sets the header, icon, colours and unit text for the type. initData then
 * hands the data to the BarGraph and registers this container as its drawn listener. Taps in
 * onTouchEvent and drags in the gesture listener both go through onScanLineUpdated, which clamps
 * the x position, shows the selected bar's value or the average, tells the ScanLineManager and
 * moves the scan line. Each open or closed change is saved to AppPreferences, and a feature flag
 * can swap the graph for a data-hidden view.
 */
package com.garvelin.logbook.ui.graph

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.config.FeatureFlag
import com.garvelin.i18n.considerRtl
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.graphs.ScanLineManager
import com.garvelin.library.ui.graphs.ScanListener
import com.garvelin.library.ui.graphs.SnappablePointHelper
import com.garvelin.logbook.R
import com.garvelin.logbook.graphs.BarGraphScanLine
import com.garvelin.logbook.model.BarGraphData
import com.garvelin.logbook.model.BarGraphData.BarType
import com.garvelin.util.ConversionUtil
import java.util.Locale
import kotlin.math.abs

class BarGraphContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), ScanListener, BarGraph.GraphDrawnListener {

    /**
     * Set by init; while it is null, putShowFlagToPrefs writes nothing.
     */
    var barType: BarType? = null

    var isThreeMonthsTab = false

    /**
     * Shown in the readout whenever no bar is selected.
     */
    var averageValue = 0.0

    /**
     * True while a bar is picked; it decides whether the scan line is visible and whether the
     * readout shows that bar's value or the average.
     */
    var lineSelected = false

    /**
     * When null, a tap that is not a deselect is passed to the gesture detector instead of
     * selecting a bar.
     */
    private var snapHelper: SnappablePointHelper? = null

    private var units: String? = null

    /**
     * DISABLED_FOR_STUDY overrides isShowing and shows only the data-hidden container.
     */
    private var graphFeatureFlag = FeatureFlag.ENABLED

    private lateinit var smallIcon: ImageView

    private lateinit var scanText: GarvelinTextView
    private lateinit var unitText: GarvelinTextView
    private lateinit var averageText: GarvelinTextView

    private lateinit var headerText: GarvelinTextView

    private lateinit var headerContainer: View

    private lateinit var arrowIcon: ImageView

    lateinit var barGraphView: BarGraph

    private lateinit var barGraphScanLine: BarGraphScanLine
    private lateinit var dataHiddenContainer: LinearLayout

    private lateinit var scanLineManager: ScanLineManager
    private lateinit var gestureDetector: GestureDetector

    private var graphData: BarGraphData? = null
    /**
     * X of the previous ACTION_UP, compared with the next one to detect a repeat tap.
     */
    private var lastTouchedX: Float = 0f

    /**
     * The setter saves the flag and redraws at once, so it may only be assigned after init,
     * because refreshView reads lateinit views.
     */
    private var isShowing = true
        set(value) {
            field = value
            putShowFlagToPrefs()
            refreshView()
        }

    /**
     * -1 means no scan position has been recorded yet, so onGraphDrawn has nothing to replay.
     */
    private var lastXPosition = -1f

    /**
     * Each bar type has its own preference, and types outside the four listed write nothing.
     */
    private fun putShowFlagToPrefs() {
        when (barType) {
            BarType.CARBS -> AppPreferences.setCarbBarGraphOpen(context, isShowing)
            BarType.INSULIN -> AppPreferences.setInsulinBarGraphOpen(context, isShowing)
            BarType.EXERCISE -> AppPreferences.setExerciseBarGraphOpen(context, isShowing)
            BarType.STEPS -> AppPreferences.setStepsBarGraphOpen(context, isShowing)
            else -> {}
        }
    }

    /**
     * Three states are possible: disabled by the flag, expanded (arrow closes, graph shown), or
     * collapsed (arrow opens, only the small icon shown).
     */
    private fun refreshView() {
        if (graphFeatureFlag == FeatureFlag.DISABLED_FOR_STUDY) {
            arrowIcon.visibility = View.GONE
            barGraphView.visibility = View.GONE
            barGraphScanLine.visibility = View.GONE
            scanText.visibility = View.GONE
            smallIcon.visibility = View.GONE
            dataHiddenContainer.visibility = View.VISIBLE

            barGraphView.invalidate()
            barGraphScanLine.invalidate()
        } else {
            dataHiddenContainer.visibility = View.GONE
            scanText.visibility = View.VISIBLE
            arrowIcon.visibility = View.VISIBLE
            if (isShowing) {
                arrowIcon.setImageResource(R.drawable.close_arrow)
                smallIcon.visibility = View.GONE
                barGraphView.visibility = View.VISIBLE
                // Expanding shows the scan line only when a bar is already selected.
                barGraphScanLine.visibility = if (!lineSelected) View.GONE else View.VISIBLE
                dataHiddenContainer.invalidate()
                headerContainer.invalidate()
                barGraphView.invalidate()
                barGraphScanLine.invalidate()
            } else {
                arrowIcon.setImageResource(R.drawable.open_arrow)
                smallIcon.visibility = View.VISIBLE
                barGraphView.visibility = View.GONE
                barGraphScanLine.visibility = View.GONE
            }
        }

        invalidate()
    }

    /**
     * Empties the value and unit text and hides the average label, used when the chosen bar has no
     * value.
     */
    private fun removeTextForSelectedDay() {
        scanText.text = ""
        unitText.text = ""
        averageText.visibility = View.GONE
    }

    /**
     * Must be called before any other method here, since every view field is bound in this method.
     */
    fun init(barType: BarType, scanLineManager: ScanLineManager) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.bar_graph_container_layout, this, true)

        headerContainer = findViewById(R.id.headerContainer)
        headerText = findViewById(R.id.headerText)
        smallIcon = findViewById(R.id.smallIcon)
        scanText = findViewById(R.id.scanText)
        unitText = findViewById(R.id.unitText)
        averageText = findViewById(R.id.averageText)
        arrowIcon = findViewById(R.id.arrowIcon)
        barGraphView = findViewById(R.id.barGraphView)
        barGraphScanLine = findViewById(R.id.barGraphScanLine)
        dataHiddenContainer = findViewById(R.id.dataHiddenContainer)

        this.barType = barType
        gestureDetector = GestureDetector(context, BarGraphGestureListener())
        this.scanLineManager = scanLineManager

        when (this.barType) {
            BarType.CARBS -> {
                headerText.setText(R.string.carbs)
                smallIcon.setImageResource(R.drawable.carb_bar_graph_icon)
                scanText.setTextColor(ContextCompat.getColor(context, R.color.dataTypeFood))
                unitText.setTextColor(ContextCompat.getColor(context, R.color.dataTypeFood))
                units = resources.getText(R.string.grams).toString()
            }
            BarType.INSULIN -> {
                headerText.setText(R.string.insulin)
                smallIcon.setImageResource(R.drawable.insulin_bar_graph_icon)
                scanText.setTextColor(ContextCompat.getColor(context, R.color.dataTypeInsulin))
                unitText.setTextColor(ContextCompat.getColor(context, R.color.dataTypeInsulin))
                units = resources.getText(R.string.units).toString()
            }
            BarType.EXERCISE -> {
                headerText.setText(R.string.exercise)
                smallIcon.setImageResource(R.drawable.exercise_bar_graph_icon)
                scanText.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
                unitText.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
                units = resources.getText(R.string.minute_short_single).toString()
            }
            BarType.STEPS -> {
                headerText.setText(R.string.steps)
                smallIcon.setImageResource(R.drawable.exercise_bar_graph_icon)
                scanText.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
                unitText.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
                // The lowercased steps label doubles as the unit text.
                units = resources.getText(R.string.steps).toString().lowercase()
            }
            else -> {}
        }

        // Tapping the header flips isShowing, whose setter saves the state and redraws.
        headerContainer.setOnClickListener { isShowing = !isShowing }
    }

    fun initData(graphData: BarGraphData?) {
        this.graphData = graphData
        barGraphView.init(graphData, this)
    }

    /**
     * After the graph redraws, the last position is applied again so the line and text match the
     * new bars; notifyManager is false, so the manager is not called.
     */
    override fun onGraphDrawn() {
        if (lastXPosition != -1f) {
            onScanLineUpdated(lastXPosition, false, lineSelected)
        }
    }

    override fun onScanLineUpdated(
        position: Float,
        notifyManager: Boolean,
        lineSelected: Boolean
    ) {
        this.lineSelected = lineSelected
        barGraphScanLine.visibility = if (this.lineSelected && isShowing) View.VISIBLE else View.GONE

        // The raw position is stored and used for the bar lookup, while the line and the manager
        // get the clamped xPos; for example, with mStartX 40 and mEndX 600, a position of 10 draws
        // at 40 and 700 draws at 600.
        this.lastXPosition = position

        // Keep the scan line inside the drawn graph area
        val xPos =
            if (position <= barGraphView.mStartX) {
                barGraphView.mStartX.toFloat()
            } else if (position > barGraphView.mEndX) {
                barGraphView.mEndX.toFloat()
            } else {
                position
            }

        if (this.lineSelected) {
            // The lookup uses the unclamped lastXPosition, not xPos.
            val entry = barGraphView.getBarDataForXPosition(this.lastXPosition)
            // A value of exactly zero counts as no data and clears the text.
            if (entry != null && entry.value != 0.0) {
                showTextForSelectedDay(entry.value, false)
            } else {
                removeTextForSelectedDay()
            }
        } else {
            // With no selection the readout falls back to averageValue and shows the average
            // label.
            showTextForSelectedDay(averageValue, true)
        }
        // Sends this view's id and the clamped x to the shared manager; calls made with
        // notifyManager false skip this.
        if (notifyManager) {
            scanLineManager.onScanLineChange(id, xPos, lineSelected)
        }

        // Draws the line at xPos from the graph's top edge to its bottom edge.
        barGraphScanLine.update(xPos, barGraphView.mStartY, barGraphView.mEndY)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Lets the parent intercept touches again, undoing the claim made in onScroll.
            requestDisallowInterceptTouchEvent(false)

            // A tap within 20 px of the previous tap, while a bar is selected, deselects. The line
            // snaps to the nearest point, if a snap helper is set, and the average comes back.
            if (abs(lastTouchedX - event.x) < 20f && lineSelected) {
                onScanLineUpdated(snapHelper?.getClosestPoint(event.x) ?: event.x, true, false)
                lastTouchedX = event.x
                return true
            } else {
                // A tap that is not a repeat selects the snapped point when a helper exists;
                // without one, the event falls through to the gesture detector below.
                lastTouchedX = event.x
                snapHelper?.let {
                    lineSelected = true
                    onScanLineUpdated(
                        it.getClosestPoint(
                            event.x
                        ), true, lineSelected
                    )
                    return true
                }
            }
        }

        // Down and scroll events, and ups not handled above, go to the gesture detector.
        return gestureDetector.onTouchEvent(event)
    }

    fun setSnapHelper(snapHelper: SnappablePointHelper?) {
        this.snapHelper = snapHelper
    }

    /**
     * Updates the flag and redraws at once, so it also needs init to have run.
     */
    fun setBarGraphFeatureFlag(featureFlag: FeatureFlag) {
        graphFeatureFlag = featureFlag
        refreshView()
    }

    fun showBarGraph(show: Boolean) {
        isShowing = show
    }

    /**
     * Steps drop the fraction, so 1234.9 shows as 1234. Other types use the locale-aware pattern
     * %,.1f, so a value of 1234.56 formats to 1,234.6 in an English locale.
     */
    internal fun showTextForSelectedDay(value: Double, isAverage: Boolean) {
        val formattedText =
            if (barType == BarType.STEPS) {
                value.toInt().toString()
            } else {
                String.format(
                    Locale.getDefault().considerRtl(),
                    "%,.1f",
                    ConversionUtil.roundOneDecimalPlace(value)
                )
            }

        // On the three-month tab the average label stays visible even for a single bar.
        averageText.visibility = if (isAverage || isThreeMonthsTab) View.VISIBLE else View.GONE

        unitText.text = units
        scanText.text = String.format("%s", formattedText)
    }

    /**
     * onDown returns true so the detector keeps following the gesture and can report scrolls.
     */
    private inner class BarGraphGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // While dragging, the parent is stopped from taking the touch, so scrolling containers
            // do not steal the drag; the line follows the finger and lineSelected is kept as it
            // is.
            requestDisallowInterceptTouchEvent(true)
            onScanLineUpdated(e2.x, true, lineSelected)

            return true
        }
    }
}
