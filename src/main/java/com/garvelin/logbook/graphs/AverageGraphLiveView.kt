/*
 * Hosts an AverageGraph inside a loading-image live view and fills it from a GraphStatsBundle.
 * Which of three kinds it shows is read from XML attributes when the view is built. The kind is
 * fixed once init creates the content, and renderContent branches on it. Blood glucose shows the
 * EGV or reading average. Blood pressure shows systolic and diastolic averages plus corrupt-data
 * layouts. Weight shows a high/low midpoint. Each branch pushes summary text, average data and
 * daily stats into the content, and the pressure and weight branches hide the whole graph when no
 * day has entries.
 */
package com.garvelin.logbook.graphs

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.preferences.AppPreferences
import com.garvelin.i18n.InputUtility
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.stats.WeightStatsComputer
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import com.garvelin.ui.views.BloodPressureCorruptDataView
import java.util.Date

class AverageGraphLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<GraphStatsBundle, Date, AverageGraph>(context, attrs, defStyleAttr) {

    /**
     * Forwarded to the content before being stored; if the content does not exist yet, the value
     * is only kept in the field.
     */
    var timePeriodText: String? = null
        set(periodTime) {
            content?.setTimePeriodText(periodTime)
            field = periodTime
        }

    /**
     * Starts as BG and is overwritten in init from the graphKind attribute; renderContent reads
     * the kind back from the content, which was built with this value.
     */
    private var kind: Kind = Kind.BG

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.AverageGraphLiveView, 0, 0)

        try {
            // The attribute value is used as an index into Kind's values, so 0, 1 and 2 select BG,
            // BLOOD_PRESSURE and WEIGHT; an unset attribute yields 0, which is BG.
            val kindOrdinal = typedArray.getInteger(R.styleable.AverageGraphLiveView_graphKind, 0)
            kind = Kind.values()[kindOrdinal]
        } finally {
            // Recycled in finally so the TypedArray is released even when reading the attribute
            // throws.
            typedArray.recycle()
        }

        // The content is created only after kind is resolved because AverageGraph takes the kind
        // in its constructor.
        content = AverageGraph(context, attrs, kind)
    }

    override val loadingImageResId: Int get() = R.drawable.ic_graphs_skeleton_loading

    override fun renderContent(data: GraphStatsBundle) {
        when (content!!.kind) {
            Kind.BG -> {
                // EGV stats take precedence over reading stats; when neither exists, the summary
                // text becomes an empty string.
                val generalAverage = if (data.egvStats != null) {
                    data.egvStats?.average?.toFloat()
                } else {
                    if (data.readingStats == null) {
                        ""
                    } else {
                        data.readingStats?.average?.toFloat()
                    }
                }
                content?.setGeneralAverageText(generalAverage.toString())
                // Uses the same precedence as the summary text: EGV stats, else reading stats,
                // else null.
                val stats = if (data.egvStats != null) {
                    data.egvStats
                } else {
                    if (data.readingStats != null) {
                        data.readingStats
                    } else {
                        null
                    }
                }
                content?.setAverageData(stats)

                content?.refreshView(data.dailyBgStats)
            }

            Kind.BLOOD_PRESSURE -> {
                val averages = data.dailyBloodPressureStats.averages
                val systolicAverage = averages?.systolicAverage
                val diastolicAverage = averages?.diastolicAverage
                // Both averages go through toString and are passed as the two arguments of the
                // string_slash_string resource; for example, 120 and 80 become "120" and "80".
                val generalAverage = context.getString(
                    R.string.string_slash_string,
                    systolicAverage.toString(),
                    diastolicAverage.toString()
                )

                content?.setGeneralAverageText(generalAverage)
                val average = DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure(
                    systolicAverage,
                    diastolicAverage
                )
                content?.setAverageData(average)
                content?.refreshView(data.dailyBloodPressureStats)

                // True when at least one daily entry is non-empty; if every day is empty, the
                // whole graph is hidden in the else branch below.
                val anyDiaryStat : Boolean = data.dailyBloodPressureStats.any { !it.isEmpty() }
                if (anyDiaryStat) {
                    // The expanded or collapsed state comes from a stored preference, and the
                    // toggle listener is enabled right after; the all-corrupt case below turns it
                    // off again.
                    content?.showGraph(AppPreferences.isBloodPressureGraphOpen(context))

                    content?.setUpToggleGraphListener(true)

                    val bpAverages = data.dailyBloodPressureStats.averages
                    if (bpAverages != null) {
                        // Corrupt data hides the regular info block and shows the corrupt-data
                        // view in one of two layouts, depending on whether any valid values
                        // remain.
                        if (bpAverages.containsCorruptData) {
                            content!!.getBpInfo().visibility = View.GONE

                            //show corrupt data expandable drop down
                            if (bpAverages.containsValidData) {
                                // Expects bpCorruptDataView to be present in this view's
                                // hierarchy, since the lookup result is used directly.
                                val bpCorruptDataView = findViewById<BloodPressureCorruptDataView>(R.id.bpCorruptDataView)
                                bpCorruptDataView.visibility = View.VISIBLE
                                val title = bpCorruptDataView.context.getString(R.string.some_incomplete_blood_pressure_values)
                                bpCorruptDataView.setTitle(title)

                                // The cast requires a LinearLayout parent; this layout uses 16 dp
                                // left, right and bottom margins with no top margin, because the
                                // graph stays visible above it.
                                val params = bpCorruptDataView.layoutParams as LinearLayout.LayoutParams
                                params.setMargins(
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16),
                                    0,
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16),
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16)
                                )
                                bpCorruptDataView.layoutParams = params
                            } else {
                                // With no valid values at all, the graph area is hidden and
                                // toggling is disabled, leaving only the corrupt-data message,
                                // which gets an 8 dp top margin instead of 0.
                                val view = findViewById<View>(R.id.graphWrapper)
                                view.visibility = View.GONE
                                content?.setUpToggleGraphListener(false)
                                //show corrupt data no expansion
                                val bpCorruptDataView = findViewById<BloodPressureCorruptDataView>(R.id.bpCorruptDataView)

                                val params = bpCorruptDataView.layoutParams as LinearLayout.LayoutParams
                                params.setMargins(
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16),
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 8),
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16),
                                    PixelUtility.dpToPixels(bpCorruptDataView.resources, 16)
                                )

                                bpCorruptDataView.layoutParams = params
                                bpCorruptDataView.visibility = View.VISIBLE
                                val title = bpCorruptDataView.context.getString(R.string.incomplete_blood_pressure_values)
                                bpCorruptDataView.setTitle(title)
                            }
                        } else {
                            // Without corrupt data, the info block is shown and the corrupt-data
                            // view hidden, so a rerender after corrupt data restores the normal
                            // layout.
                            content?.getBpInfo()?.visibility = View.VISIBLE
                            content?.getBpCorruptDataView()?.visibility = View.GONE
                        }
                    }


                    content?.visibility = View.VISIBLE
                } else {
                    content?.visibility = View.GONE
                }

            }

            Kind.WEIGHT -> {
                val avg: WeightStatsComputer.WeightAverages? = data.dailyWeightStats.averages
                if(avg != null) {
                    // A missing highest or lowest falls back to 1. The summary is the midpoint of
                    // the two, not a mean of all entries: 80.4 and 78.0 give 79.2 before
                    // InputUtility formats and rounds it.
                    val high = avg.highest?.toFloat() ?: 1F
                    val low = avg.lowest?.toFloat() ?: 1F
                    val generalAverage = InputUtility.formatAndRoundNumber((high + low) / 2, 1, true)

                    content?.setGeneralAverageText(generalAverage)
                    content?.setAverageData(data.dailyWeightStats)
                }

                // Daily stats are pushed even when averages are null, so the graph still redraws.
                content?.refreshView(data.dailyWeightStats)

                val anyDiaryStat : Boolean = data.dailyWeightStats.any { !it.isEmpty() }
                if (anyDiaryStat) {
                    // The expanded state is restored from the weight-graph preference; unlike
                    // blood pressure, no toggle listener is set here.
                    content?.showGraph(AppPreferences.isWeightGraphOpen(context))
                    content?.visibility = View.VISIBLE
                }
                else {
                    content?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Declaration order matters because init maps the graphKind attribute's integer onto these
     * ordinals.
     */
    enum class Kind {
        BG,
        BLOOD_PRESSURE,
        WEIGHT
    }
}
