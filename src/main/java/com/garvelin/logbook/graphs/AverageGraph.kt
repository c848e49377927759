/*
 * Shows a collapsible average graph for blood glucose, weight or blood pressure, chosen by kind,
 * with a scan line that reports the value of the day under the finger. The caller builds it with a
 * kind, calls init to inflate the matching layout and bind its views, then calls refreshView with
 * daily stats; once the graph view has drawn, onGraphDrawn places the first scan line. Every touch
 * path ends in onScanLineUpdated, which clamps the x position, maps it to a day and fills the text
 * views and scan line. A header click toggles the graph and stores the open flag for each kind.
 */
package com.garvelin.logbook.graphs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.util.isFromUsa
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.i18n.userFacingString
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.ui.graphs.AverageLineGraphView
import com.garvelin.library.ui.graphs.AverageScanLine
import com.garvelin.library.ui.graphs.GraphUtilities
import com.garvelin.library.ui.graphs.ScanLineManager
import com.garvelin.library.ui.graphs.ScanListener
import com.garvelin.library.ui.graphs.SnappablePointHelper
import com.garvelin.library.ui.tooltip.TooltipCoordinateResolver
import com.garvelin.library.utilities.CgmDisplayUtil
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.library.utilities.widthOrDisplayWidthIfGone
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.redesign.UnderstandingBPActivity
import com.garvelin.logbook.utility.BloodPressureUtil
import com.garvelin.ui.views.BloodPressureCorruptDataView
import com.garvelin.ui.views.BloodPressureInfoView
import com.garvelin.util.DateUtil
import kotlin.math.abs
import kotlin.math.roundToInt

class AverageGraph : RelativeLayout, ScanListener, AverageLineGraphView.GraphDrawnListener, TooltipCoordinateResolver {

    /**
     * True only for text that parses as a Double other than zero: "5.5" passes, while "0", "" and
     * "abc" fail. Parsing expects a period, so "72,5" fails; this is why weight text gets its
     * separator replaced first.
     */
    private fun isScanTextValid(text: String): Boolean {
        val number = text.toDoubleOrNull()
        return number != null && number != 0.0
    }

    /**
     * Whether the graph wrapper is expanded; it starts false and is flipped by the header click
     * listener.
     */
    private var showGraph: Boolean = false
    private lateinit var unitsTextView: TextView
    private lateinit var averageTextView: TextView
    /**
     * Assigned in init; most methods use !! on it, so they throw if called before init.
     */
    private var averageGraphView: AverageLineGraphView? = null
    private lateinit var averageScanLine: AverageScanLine
    private lateinit var scanTextView: TextView
    /**
     * This and bpInfo are assigned in init only for BLOOD_PRESSURE; reading them for another kind
     * throws unless a setter ran first.
     */
    private lateinit var bpCorruptDataView: BloodPressureCorruptDataView
    private lateinit var bpInfo: BloodPressureInfoView
    private var scanLineManager: ScanLineManager? = null
    private var gestureDetecter: GestureDetector? = null
    /**
     * True while the scan line shows one day's value; false while it shows the general average
     * text.
     */
    private var selected = false
    /**
     * X of the previous ACTION_UP, compared with the next one to spot a repeat tap at the same
     * place.
     */
    private var lastTouchedX = 0f

    private var snapHelper: SnappablePointHelper? = null
    /**
     * Private copy of the list from refreshView; the indexes from getXFromCordinate point into it.
     */
    private val dailyStats = mutableListOf<DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>>()
    private var generalAverageText = ""
    private var timePeriodText: String? = null
    /**
     * Overall average, used only in the blood pressure branch while nothing is selected, and only
     * when it is a BloodPressure value.
     */
    private var averageData: Any? = null
    val kind: AverageGraphLiveView.Kind

    constructor(context: Context?, attrs: AttributeSet?, kind: AverageGraphLiveView.Kind) : super(context, attrs) {
        this.kind = kind
    }

    /**
     * Anchors tooltips at this view's right edge (in parent coordinates) and at its height.
     */
    override fun getTooltipCoordinates(): PointF {
        return PointF(
            right.toFloat(),
            height.toFloat()
        )
    }

    fun setSnapHelper(snapHelper: SnappablePointHelper?) {
        this.snapHelper = snapHelper
    }
    fun getAverageGraphView() = averageGraphView
    fun getAverageData() = averageData
    fun setAverageData(averageData: Any?) {
        this.averageData = averageData
    }
    fun getGeneralAverageText() = generalAverageText
    fun setGeneralAverageText(generalAverageText: String) {
        this.generalAverageText = generalAverageText
    }
    fun getTimePeriodText() = timePeriodText
    fun setTimePeriodText(timePeriodText: String?) {
        this.timePeriodText = timePeriodText
    }

    /**
     * Must run once before refreshView or any touch; it inflates the layout for kind straight into
     * this view, so every findViewById below depends on it.
     */
    fun init(context: Context, scanLineManager: ScanLineManager?) {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        inflater.inflate(
            when (kind) {
                AverageGraphLiveView.Kind.BG -> R.layout.average_bg_graph
                AverageGraphLiveView.Kind.WEIGHT -> R.layout.average_weight_graph
                AverageGraphLiveView.Kind.BLOOD_PRESSURE -> R.layout.average_bp_graph
            },
            this
        )

        // Only the blood pressure layout carries these views, so they stay unset for the other
        // kinds.
        if (kind == AverageGraphLiveView.Kind.BLOOD_PRESSURE) {
            bpCorruptDataView = findViewById(R.id.bpCorruptDataView)
            bpInfo = findViewById(R.id.bpInfo)
        }

        this.scanLineManager =
            scanLineManager

        gestureDetecter = GestureDetector(context, AverageGraphGestureListener())

        averageGraphView = findViewById(R.id.averageGraphView)
        averageGraphView?.initListener(this)
        averageScanLine = findViewById(R.id.averageScanLine)
        averageTextView = findViewById(R.id.averageText)

        scanTextView = findViewById(R.id.scanText)
        unitsTextView = findViewById(R.id.unitText)

        // The scan line draws neither timeframe nor text itself, because the header text views
        // show those values.
        averageScanLine.setRenderTimeframe(false)
        averageScanLine.setRenderScanText(false)
        averageScanLine.setGraphOffsetTop(0f)
        averageScanLine.setGraphOffsetBottom(resources.getDimensionPixelSize(R.dimen.graph_offset_bottom).toFloat())

        // Clicks on the header toggle the graph from the start.
        setUpToggleGraphListener(true)
    }

    /**
     * Without a snap helper the line starts at the last day's x. With one, it starts at the saved
     * scan position if that is above 0, else at the helper's rightmost point. The current selected
     * flag is kept in each case.
     */
    override fun onGraphDrawn() {
        val initialX = averageGraphView!!.getXCoordinate(dailyStats.size - 1)
        snapHelper?.let { s ->
            val lastScanPosition = AppPreferences.getLastScanPosition(context)
            if (lastScanPosition > 0) {
                onScanLineUpdated(lastScanPosition, true, selected)
            } else {
                onScanLineUpdated(s.rightMostPoint, true, selected)
            }
        } ?: onScanLineUpdated(initialX, true, selected)

    }

    override fun onScanLineUpdated(xPosition: Float, notifyManager: Boolean, selected: Boolean) {
        // Selection and scan line visibility are stored before the empty check, so they change
        // even when no data is loaded.
        this.selected = selected
        averageScanLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        if (dailyStats.isEmpty()) {
            return
        }

        // Keeps x inside the plot: with a left offset of 40, x = 10 becomes 40, and x past the
        // width minus right padding is pulled back to that edge.
        val width = widthOrDisplayWidthIfGone
        var calculatedX = xPosition
        if (calculatedX <= averageGraphView!!.graphOffsetLeft) {
            calculatedX = averageGraphView!!.graphOffsetLeft.toFloat()
        } else if (calculatedX > width - averageGraphView!!.paddingRight) {
            calculatedX = width - averageGraphView!!.paddingRight.toFloat()
        }
        val index = averageGraphView!!.getXFromCordinate(calculatedX)

        // An index outside dailyStats changes nothing and does not notify the manager.
        if (index in 0 until dailyStats.size) {
            if (notifyManager) {
                // Lets the manager sync other graphs to this view's id; scanLineManager must be
                // non-null whenever notifyManager is true.
                scanLineManager!!.onScanLineChange(id, calculatedX, selected)
            }
            val units = when (kind){
                AverageGraphLiveView.Kind.BG ->GraphUtilities.getBgUnitsText(context)
                AverageGraphLiveView.Kind.WEIGHT -> UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context).userFacingString(context, true)
                AverageGraphLiveView.Kind.BLOOD_PRESSURE -> context.getString(R.string.mmhg)
            }
            // The graph view gets the index counted from the end; when it refuses the position,
            // the scan line shows no data.
            if (averageGraphView!!.isTouchPositionToDisplayScanData(
                    calculatedX,
                    dailyStats.size - 1 - index
                )
            ) {
                val stats = dailyStats[index]


                // When unselected, this is the general average text; when selected, it is the
                // day's value, or null when the day's average is not the type for this kind.
                val scanAverageStringValue = when (kind){
                    AverageGraphLiveView.Kind.BG -> {
                        if (!selected){
                            generalAverageText
                        } else{
                            val glucose = stats.average as? DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose
                            if (glucose == null){
                                null
                            } else{
                                // Rounds the stored value to the nearest hundred before
                                // conversion: 12345 gives 123.45, then 123, then 12300.
                                GraphUtilities.getBgValueInPrefUnits(
                                    context,
                                    (glucose.value / 100.0f).roundToInt() * 100
                                )

                            }
                        }
                    }
                    AverageGraphLiveView.Kind.WEIGHT -> {
                        setTitle(context.getString(R.string.weight))
                        if (!selected){

                            // Normalised to a period so isScanTextValid can parse it; the locale
                            // separator is put back when the text is shown.
                            InputUtility.replaceDecimalSeparatorWithPeriod(generalAverageText)
                        } else{
                            val weight = stats.average as? DailyAverageStats.AverageTypeWithValue.Single.Weight
                            if (weight == null){
                                null
                            } else{
                                InputUtility.replaceDecimalSeparatorWithPeriod(
                                    InputUtility.formatNumber(
                                        weight.value,
                                        1
                                    )
                                )
                            }
                        }
                    }
                    AverageGraphLiveView.Kind.BLOOD_PRESSURE -> {
                        setTitle(context.getString(R.string.blood_pressure))
                        if (!selected){
                            generalAverageText
                        } else{
                            val bpValue = stats.average as? DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure
                            // Shown only when both readings exist and the value is not empty,
                            // formatted as systolic/diastolic through the string resource.
                            if (bpValue != null && bpValue.systolic != null && bpValue.diastolic != null && bpValue.isNotEmpty()){
                                context.getString(R.string.string_slash_string,
                                    bpValue.systolic.toString(),
                                    bpValue.diastolic.toString()
                                )
                            } else{
                                null
                            }
                        }
                    }
                }

                when (kind) {
                    AverageGraphLiveView.Kind.BG -> {
                        val underlyingValue = scanAverageStringValue

                        // When unselected, the general text is parsed and truncated ("123.7"
                        // becomes 123). That number is wrapped as a BloodGlucose to pick the
                        // colour and formatted again in the preferred units; when selected, the
                        // day's average gives the colour and the text is used as is.
                        if (!units.isNullOrBlank() && !underlyingValue.isNullOrBlank() && isScanTextValid(underlyingValue)) {
                            var pointsColor = getBgTextColor(stats.average)

                            val generalText = if (!selected) {
                                pointsColor = getBgTextColor(DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(underlyingValue.toDouble().toInt()))
                                getDisplayString(
                                    context,
                                    underlyingValue.toDouble().toInt(),
                                    AppPreferences.getUnitPreferences(context)
                                )
                            } else underlyingValue
                            averageTextView.visibility = View.VISIBLE
                            scanTextView.text = generalText

                            scanTextView.setTextColor(pointsColor)
                            findViewById<TextView>(R.id.unitText).apply {
                                text = units
                                setTextColor(pointsColor)
                            }


                            averageTextView.setText(R.string.average_small)
                        } else {
                            scanTextView.text = ""
                            unitsTextView.text = ""
                            averageTextView.visibility = View.GONE
                        }

                        // Unselected shows the caller's period text; a selected day shows the
                        // today string if it is the current day, otherwise its abbreviated
                        // weekday, and null becomes empty.
                        val period = if (!selected) {
                            timePeriodText
                        } else if (DateUtil.isSameDay(stats.date, DateUtil.nowLocal))
                            context.getString(R.string.today)
                        else LocalizedDateUtil.formatAbbreviatedDayOfWeek(stats.date) ?: ""

                        findViewById<TextView>(R.id.periodText).apply {
                            text = period ?: ""
                        }
                    }
                    AverageGraphLiveView.Kind.WEIGHT -> {

                        if (!units.isNullOrBlank() && !scanAverageStringValue.isNullOrBlank() && isScanTextValid(scanAverageStringValue)) {
                            scanTextView.text =
                                InputUtility.getWithDecimalSeparatorBaseOnLocale(scanAverageStringValue)
                            unitsTextView.text = units
                            // The "average" label is hidden for a selected day with one reading,
                            // since that value is not an average.
                            averageTextView.visibility =
                                if (stats.values.size > 1 || !selected) View.VISIBLE else View.GONE
                        } else {
                            scanTextView.text = ""
                            unitsTextView.text = ""
                            averageTextView.visibility = View.GONE
                        }
                    }
                    AverageGraphLiveView.Kind.BLOOD_PRESSURE -> {

                        // No numeric check here, because "120/80" never parses as a number.
                        if (!units.isNullOrBlank() && !scanAverageStringValue.isNullOrBlank()) {
                            scanTextView.text = scanAverageStringValue
                            unitsTextView.text = units
                            averageTextView.visibility =
                                if (stats.values.size > 1 || !selected) View.VISIBLE else View.GONE
                        } else {
                            scanTextView.text = ""
                            unitsTextView.text = ""
                            averageTextView.visibility = View.GONE
                        }

                        // The info click listener is set again on every update; it opens the blood
                        // pressure explanation with a slide-up animation.
                        bpInfo.setOnInfoClickListener {
                            ContextCompat.startActivity(context, Intent(context, UnderstandingBPActivity::class.java), null)
                            (context as? Activity)?.overridePendingTransition(R.anim.slide_up, 0)
                        }
                        // The category badge follows the selected day, or the overall averageData
                        // when nothing is selected.
                        if (selected) {
                            (stats.average as? DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure)?.let {
                                updateBloodPressureInfo(it)
                            }
                        } else {
                            (averageData as? DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure)?.let {
                                updateBloodPressureInfo(it)
                            }
                        }

                    }

                }

                // The date label is a week range when the stats have an end date, otherwise a
                // weekday. The colour is the border colour for blood pressure, the graph's point
                // colour for glucose and weight, and 0 for any other type.
                averageScanLine.updateScanData(
                    calculatedX,
                    scanAverageStringValue,
                    units  ?: "",
                    stats.endDate?.let { LocalizedDateUtil.formatWeekRange(context, stats.date, it) } ?: LocalizedDateUtil.formatAbbreviatedDayOfWeek(stats.date) ?: "",
                    when (stats.average) {
                        is DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure -> {
                            ContextCompat.getColor(context, R.color.borderPrimary)
                        }
                        is DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose -> {
                            averageGraphView!!.getPointsColor(stats.average)
                        }
                        is DailyAverageStats.AverageTypeWithValue.Single.Weight -> {
                            averageGraphView!!.getPointsColor(stats.average)
                        }
                        else -> {
                            0
                        }
                    }
                )


            } else {
                averageScanLine.updateNoData(calculatedX)
            }
        }
    }

    private fun getBgTextColor(average: DailyAverageStats.AverageTypeWithValue?): Int {
        return averageGraphView!!.getPointsColor(average)
    }

    /**
     * Formats with ReadingDisplayUtil when the glucose data source preference equals "bg"
     * (ignoring case), otherwise with CgmDisplayUtil.
     */
    private fun getDisplayString(
        context: Context,
        internalValue: Int,
        units: BloodGlucoseUnits
    ) =
        if (AppPreferences.getGlucoseDataSource(context).equals("bg", true)) ReadingDisplayUtil.displayString(
            context,
            internalValue,
            units,
            false
        ) else CgmDisplayUtil.displayString(context, internalValue, units, false)

    /**
     * On ACTION_UP the parent may intercept again. Lifting within 20 px of the last lift while
     * selected deselects (last 100, now 110, difference 10) and returns to the general average.
     * Any other lift selects the spot, snapped to the closest point when a snap helper exists.
     * Without a helper the event falls through to the gesture detector, whose tap then sees
     * selected as true.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            requestDisallowInterceptTouchEvent(false)
            if (abs(lastTouchedX - event.x) < 20 && selected) {
                val closestPoint = snapHelper?.getClosestPoint(event.x) ?: event.x
                onScanLineUpdated(closestPoint, true, false)
                lastTouchedX = event.x
                return true
            }
            lastTouchedX = event.x
            averageScanLine.visibility = View.VISIBLE

            selected = true

            snapHelper?.getClosestPoint(event.x)?.let {
                onScanLineUpdated(it, true,  selected)
                return true
            }
        }

        return gestureDetecter!!.onTouchEvent(event)
    }

    private inner class AverageGraphGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down keeps the rest of the gesture, so taps and scrolls reach this
         * listener.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onScanLineUpdated(e.x, true, selected)
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Stops a scrolling parent from taking the horizontal drag; onTouchEvent lets the
            // parent intercept again at ACTION_UP.
            requestDisallowInterceptTouchEvent(true)
            onScanLineUpdated(e2.x, true, selected)
            return true
        }

    }

    /**
     * Replaces the stored stats before redrawing, so onGraphDrawn and later scans index the new
     * list.
     */
    fun refreshView(dailyStats: List<DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>>) {
        this.dailyStats.clear()
        this.dailyStats.addAll(dailyStats)
        averageGraphView!!.refreshView(dailyStats)
    }

    private fun updateBloodPressureInfo(bp: DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure) {
        with(bpInfo) {
            // The category depends on both readings and on whether the user is from the USA;
            // without data it shows the no-data text and the border colour.
            if (bp.systolic != null && bp.diastolic != null && bp.isNotEmpty()) {
                val systolic = bp.systolic!!
                val diastolic = bp.diastolic!!
                val bloodPressureCategorySpec =
                    BloodPressureUtil.findCategoryMatch(
                        systolic,
                        diastolic,
                        AppPreferences.getGKUser(this.context).isFromUsa()
                    )

                setText(
                    this.context.getString(
                        bloodPressureCategorySpec.categoryNameId
                    )
                )
                setCircleColor(bloodPressureCategorySpec.colorId)
            } else {
                setText(this.context.getString(R.string.no_data))
                setCircleColor(R.color.borderPrimary)
            }
        }
    }

    /**
     * Called on each weight or blood pressure scan update, so the header title is rewritten every
     * time.
     */
    fun setTitle(title: String?) {
        findViewById<TextView>(R.id.headerText).text = title
    }

    /**
     * Stores the flag before swapping the arrow icon and the graph wrapper's visibility.
     */
    fun showGraph(showGraph: Boolean) {
        this.showGraph = showGraph
        putShowFlagToPrefs()
        if (this.showGraph) {
            findViewById<ImageView>(R.id.arrowIcon).setImageResource(R.drawable.close_arrow)
            findViewById<View>(R.id.graphWrapper).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.arrowIcon).setImageResource(R.drawable.open_arrow)
            findViewById<View>(R.id.graphWrapper).visibility = View.GONE
        }
    }

    /**
     * Passing false removes the listener, so the header stops toggling the graph.
     */
    fun setUpToggleGraphListener(setListener: Boolean) {
        findViewById<View>(R.id.headerContainer).let { view ->
            if (setListener) {
                view.setOnClickListener {
                    showGraph(!showGraph)
                }
            } else {
                view.setOnClickListener(null)
            }
        }
    }

    /**
     * Only weight and blood pressure keep their open state; the BG case stores nothing.
     */
    private fun putShowFlagToPrefs() {
        when (this.kind) {
            AverageGraphLiveView.Kind.BG -> Unit  // no-op
            AverageGraphLiveView.Kind.WEIGHT -> AppPreferences.setWeightGraphOpen(
                this.context,
                this.showGraph
            )
            AverageGraphLiveView.Kind.BLOOD_PRESSURE -> AppPreferences.setBloodPressureGraphOpen(
                this.context,
                this.showGraph
            )
        }
    }

    /**
     * These accessors expose the blood pressure views and can replace them, which also lets non-BP
     * kinds fill the lateinit fields.
     */
    fun getBpCorruptDataView() = bpCorruptDataView
    fun setBpCorruptDataView(bpCorruptDataView: BloodPressureCorruptDataView) {
        this.bpCorruptDataView = bpCorruptDataView
    }
    fun getBpInfo() = bpInfo
    fun setBpInfo(bpInfo: BloodPressureInfoView) {
        this.bpInfo = bpInfo
    }
}
