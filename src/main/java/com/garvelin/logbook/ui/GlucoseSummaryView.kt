package com.garvelin.logbook.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.tooltip.TooltipCoordinateResolver
import com.garvelin.library.utilities.CgmDisplayUtil
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.library.utilities.Statistics
import com.garvelin.library.utilities.hasCloudConnected
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.WeeklyDailyActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.events.EmptyStateClickedEvent
import com.garvelin.stats.StatsBundle
import com.garvelin.ui.views.SimplePieChart
import com.garvelin.util.DateUtil
import math.MathUtil
import org.greenrobot.eventbus.EventBus
import java.util.Date

class GlucoseSummaryView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), TooltipCoordinateResolver {

    // Inflate before the views below are looked up
    init {
        // Passing this with attachToRoot true makes the inflated children part of this view, so
        // the findViewById calls in the field initializers below find them.
        LayoutInflater.from(context).inflate(R.layout.view_novo_glucose_summary, this, true)
    }

    // Elements
    private val lblTitle: GarvelinTextView = findViewById(R.id.lblTitle)
    private val pieChart: SimplePieChart = findViewById(R.id.pieChart)
    private val layoutEmptyPieChart: FrameLayout = findViewById(R.id.layoutEmptyPieChart)
    private val relNonEmpty: LinearLayout = findViewById(R.id.relNonEmpty)
    private val lblInRange: GarvelinTextView = findViewById(R.id.lblInRange)
    private val lblAverage: GarvelinTextView = findViewById(R.id.lblAverage)
    private val lblAverageUnits: GarvelinTextView = findViewById(R.id.lblAverageUnits)
    private val lblHighest: GarvelinTextView = findViewById(R.id.lblHighest)
    private val lblLowest: GarvelinTextView = findViewById(R.id.lblLowest)
    private val relEmpty: LinearLayout = findViewById(R.id.relEmpty)
    private val lblAverageEmptyUnits: GarvelinTextView = findViewById(R.id.lblAverageEmptyUnits)
    private val pieChartPopup: PieChartPopup = findViewById(R.id.pieChartPopup)
    private val btnSync: Button = findViewById(R.id.btnSync)
    private val lblDataWillAppear: GarvelinTextView = findViewById(R.id.lblDataWillAppear)
    private val lblSeeMore: GarvelinTextView = findViewById(R.id.lblSeeMore)
    private val frmPieChart: FrameLayout = findViewById(R.id.frmPieChart)
    private val lblHighestEmptyUnits: GarvelinTextView =
        findViewById(R.id.lblHighestEmptyUnits)
    private val lblLowestEmptyUnits: GarvelinTextView =
        findViewById(R.id.lblLowestEmptyUnits)

    // Kotlin runs property initializers and init blocks in declaration order, so this block must
    // stay below every field; moved above them, initViews would touch properties that are not yet
    // assigned.
    init {
        initViews()
    }

    // A data source equal to "bg", ignoring case, formats through ReadingDisplayUtil; any other
    // value, including "cgm", formats through CgmDisplayUtil. refreshView matches "cgm" exactly
    // and case-sensitively, so the two checks can disagree on a differently cased value.
    private fun getDisplayString(
        context: Context,
        internalBG: Int,
        units: BloodGlucoseUnits,
        useHiLo: Boolean
    ): String {
        return if (AppPreferences.getGlucoseDataSource(context).equals("bg", true)) {
            ReadingDisplayUtil.displayString(context, internalBG, units, useHiLo)
        } else {
            CgmDisplayUtil.displayString(context, internalBG, units, useHiLo)
        }
    }

    // One timestamp string is computed once and used both as the logged event property and as the
    // "weeklyTrendsTimestamp" extra, so the analytics event and the opened screen carry the same
    // value.
    private fun goToWeekView() {
        val timestamp = DateUtil.formatDateAsISO8601GmtString(Date())
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.ACCESSED_WEEKLY_TRENDS,
            EventLoggingConstants.EventProperty.WEEKLY_TRENDS_TIMESTAMP,
            timestamp
        )
        val intent = Intent(context, WeeklyDailyActivity::class.java)
        intent.putExtra("is_weekly", true)
        intent.putExtra("weeklyTrendsTimestamp", timestamp)
        context.startActivity(intent)
    }

    private fun initViews() {
        // The chart starts with a single red slice of weight 1; refreshWithData removes it with
        // removeAllItems before adding real slices, while the empty state simply hides the chart.
        pieChart.addItem(1f, Color.RED)
        btnSync.setOnClickListener {
            // The EventBus event is posted before the sync screen is started, so subscribers see
            // the click even if starting the activity fails.
            EventBus.getDefault().post(EmptyStateClickedEvent("Sync now"))
            val autoImportIntent = Intent(context, SyncSplashActivity::class.java)
            context.startActivity(autoImportIntent)
        }
        pieChartPopup.visibility = View.GONE
        // Tapping the chart toggles the popup that initViews hides at first; refreshWithData fills
        // it but never changes its visibility.
        pieChart.setOnClickListener {
            pieChartPopup.visibility = if (pieChartPopup.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        lblSeeMore.visibility = View.VISIBLE
        // The whole stats block and the "see more" label both open the weekly view, so either tap
        // logs the same analytics event.
        relNonEmpty.setOnClickListener { goToWeekView() }
        lblSeeMore.setOnClickListener { goToWeekView() }
    }

    /**
     * Helper method to select a value based on whether we are using CGM data.
     * Falls back to zero of the value's type when the selected value is missing.
     */
    private inline fun <reified T> selectValue(cgm: Boolean, cgmValue: T?, bgValue: T?): T {
        // The fallback is picked from the reified type and matches both the primitive and boxed
        // Java classes, so a nullable Double yields 0.0. For example, cgm true with cgmValue null
        // and bgValue 5.2 returns 0.0 and ignores bgValue. Any type other than Float, Double or
        // Int throws when the call runs.
        val defaultValue: T = when (T::class.java) {
            Float::class.java, Float::class.javaObjectType -> 0f as T
            Double::class.java, Double::class.javaObjectType -> 0.0 as T
            Int::class.java, Int::class.javaObjectType -> 0 as T
            else -> throw IllegalArgumentException("Unable to infer default value for ${T::class.java}")
        }
        return (if (cgm) cgmValue else bgValue) ?: defaultValue
    }

    // Returns the centre of the pie chart frame in its parent's coordinates: left 100 and right
    // 300 give x = 100 + 200 / 2 = 200. Before layout, all edges are 0, so the point is (0, 0).
    override fun getTooltipCoordinates(): PointF {
        val coordinates =
            PointF(
                (frmPieChart.left + (frmPieChart.right - frmPieChart.left) / 2.0f),
                (frmPieChart.top + (frmPieChart.bottom - frmPieChart.top) / 2.0f)
            )
        return coordinates
    }

    private fun refreshWithData(
        bundle: StatsBundle,
        averageGlucose: Double,
        units: BloodGlucoseUnits,
        addCGMData: Boolean
    ) {
        // This local copies the view's context so the calls below use one reference.
        val context = context
        val prefs = AppPreferences.getGKPreferences(context)
        val unitsStr = context.getString(
                if (units === BloodGlucoseUnits.MMOL) R.string.mmol else R.string.mg_dl)
        val stats = bundle.egvStats
        val bgStats = bundle.readingStats
        // This value is the selected low plus veryLow, each defaulting to 0 when missing. For
        // example, low 8 and veryLow 2 give 10.
        val inRangePct =
            selectValue(addCGMData, stats?.low, bgStats?.low)
                .toFloat() + selectValue(addCGMData, stats?.veryLow, bgStats?.veryLow)
        val lowPct = selectValue(addCGMData, stats?.inRange, bgStats?.inRange).toFloat()
        val highPct =
            selectValue(addCGMData, stats?.high, bgStats?.high)
                .toFloat() + selectValue(addCGMData, stats?.veryHigh, bgStats?.veryHigh)

        // The popup gets whole numbers: toInt truncates, so 42.7 becomes 42. The lambda is called
        // once, right away.
        val showpopup = {
            pieChartPopup.refresh(
                Statistics.MealStatistics(
                    inRangePct.toInt(),
                    lowPct.toInt(),
                    highPct.toInt()
                ))
        }

        showpopup()
        // Clearing first keeps repeated refreshes from adding slices on top of the previous ones
        // and removes the initial red slice.
        pieChart.removeAllItems()
        pieChart.addItem(lowPct, ContextCompat.getColor(context, R.color.bgInRange))
        pieChart.addItem(highPct, ContextCompat.getColor(context, R.color.bgVeryHigh))
        pieChart.addItem(inRangePct, ContextCompat.getColor(context, R.color.bgLow))
        pieChart.visibility = View.VISIBLE
        layoutEmptyPieChart.visibility = View.GONE
        relNonEmpty.visibility = View.VISIBLE
        relEmpty.visibility = View.GONE
        // The label shows lowPct rounded by MathUtil.roundFloat, while the popup above received
        // the truncated value, so the two can differ by one.
        lblInRange.text =
            context.getString(R.string.value_int_percent, MathUtil.roundFloat(lowPct).toString())

        lblInRange.setTextColor(ContextCompat.getColor(context, R.color.bgInRangeLabel))
        // The average is truncated to Int before formatting, and useHiLo is false, so the average
        // is never shown as a HI or LO marker.
        lblAverage.text = getDisplayString(context, averageGlucose.toInt(), units, false)
        lblAverage.setTextColor(Statistics.getColorForAverageValue(averageGlucose, prefs))
        lblAverageUnits.setTextColor(
                ContextCompat.getColor(context, R.color.onSurfaceSecondary))
        lblAverageUnits.text = unitsStr
        // Min and max use the same CGM-or-reading selection as the percentages, defaulting to 0
        // when missing, and are formatted with useHiLo true. lowest_format and highest_format each
        // take the value string and then the units string.
        val bgLowPct = selectValue(addCGMData, stats?.min, bgStats?.min)
        val lowStr =
                String.format(context.getString(R.string.lowest_format),
                   getDisplayString(context, bgLowPct.toInt(), units, true), unitsStr)
        lblLowest.text = lowStr
        val bgHighPct = selectValue(addCGMData, stats?.max, bgStats?.max)
        val highStr =
                String.format(context.getString(R.string.highest_format),
                   getDisplayString(context, bgHighPct.toInt(), units, true), unitsStr)
        lblHighest.text = highStr
        btnSync.visibility = View.GONE
        lblDataWillAppear.visibility = View.GONE
        lblSeeMore.visibility = View.VISIBLE
    }

    fun refreshView(statsBundle: StatsBundle) {
        val context = context
        val prefs = AppPreferences.getGKPreferences(context)
        // Without preferences the view is left unchanged: no title, units or visibility updates
        // happen.
        if (prefs == null) {
            return
        }
        val units = BloodGlucoseUnits.getUnitFromValue(prefs.meterUnits)
        val unitsStr =
                context.getString(
                        if (units === BloodGlucoseUnits.MMOL) R.string.mmol else R.string.mg_dl)
        val glucoseSource = AppPreferences.getGlucoseDataSource(context)
        // Only the exact string "cgm" selects CGM statistics; any other source, including null,
        // uses reading statistics.
        val cgm = glucoseSource == "cgm"
        lblTitle.text = context.getString(if (cgm) R.string.cgm_caps else R.string.blood_glucose)

        val stats = statsBundle.egvStats
        val bgStats = statsBundle.readingStats
        val averageGlucose =
            selectValue(cgm, stats?.average, bgStats?.average)
        // A missing average is defaulted to 0.0 by selectValue, so "no statistics" and a true zero
        // average both lead to the empty state.
        if (averageGlucose == 0.0) {
            pieChart.visibility = View.GONE
            layoutEmptyPieChart.visibility = View.VISIBLE
            relNonEmpty.visibility = View.GONE
            relEmpty.visibility = View.VISIBLE
            val databaseHelper = DatabaseHelper.getHelper(context)
            // With no stored readings, a cloud-connected user sees the "data will appear" label
            // and everyone else gets the sync button. If readings exist but the average is still
            // zero, the sync button shows.
            if (!databaseHelper.hasReadingData()) {
                val user = AppPreferences.getGKUser(context)
                if (user.hasCloudConnected(context)) {
                    lblDataWillAppear.visibility = View.VISIBLE
                    btnSync.visibility = View.GONE
                } else {
                    lblDataWillAppear.visibility = View.GONE
                    btnSync.visibility = View.VISIBLE
                }
            } else {
                lblDataWillAppear.visibility = View.GONE
                btnSync.visibility = View.VISIBLE
            }
            lblSeeMore.visibility = View.GONE
            lblAverageEmptyUnits.text = unitsStr
            var lowStr = context.getString(R.string.lowest_format)
            // An empty string fills the value slot, so the empty-state labels show only the units
            // inside the same format used for real values.
            lowStr = String.format(lowStr, "", unitsStr)
            lblLowestEmptyUnits.text = lowStr
            var highStr =
                context.getString(R.string.highest_format)
            highStr = String.format(highStr, "", unitsStr)
            lblHighestEmptyUnits.text = highStr
            // Returning here keeps refreshWithData from running, so the empty state is never
            // overwritten by zero-valued slices.
            return
        }
        refreshWithData(statsBundle, averageGlucose, units!!, cgm)
    }
}
