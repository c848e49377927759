/*
 * Shows a home-screen panel with up to two glucose trend cards, or an empty state when there is
 * nothing to show. A caller passes a date range and time frame to refresh. The view then loads
 * time-of-day patterns and summary statements for the current glucose data source and sorts the
 * summaries. It picks at most two entries, turns each into a TrendsCardViewHolder of title, text
 * and drawable, and setTrendsCards switches layouts and fills the cards. The sync button opens
 * SyncSplashActivity, and "see all" is forwarded to whatever listener was registered.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.datasource.DataSourceHelper
import com.garvelin.logbook.ui.TrendsCard.TrendsCardViewHolder
import app.preferences.AppPreferences
import java.util.Collections
import java.util.Date

/**
 * JvmOverloads generates the one-, two- and three-argument constructors Android uses when creating
 * a view in code or inflating it from XML.
 */
class HomeTrendsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val btnSync: Button
    private val trendsCardLayout: RelativeLayout
    private val trendsCard1: TrendsCard
    private val trendsCard2: TrendsCard
    private val emptyStateLayout: RelativeLayout
    private val seeAllTrendsTextView: GarvelinTextView

    /**
     * Stays null until setGoToTrendsScreenListener is called, so "see all" taps before then are
     * silently ignored.
     */
    private var trendsScreenListener: TrendsScreenListener?

    interface TrendsScreenListener {
        fun onSeeAllTrendsClicked()
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the layout's children become children of this view; this must
        // run before the findViewById lookups below, or they would find nothing.
        inflater.inflate(R.layout.novo_home_trends_view, this, true)
        trendsScreenListener = null

        btnSync = findViewById(R.id.btnSync)
        trendsCard1 = findViewById(R.id.trendsCard1)
        trendsCardLayout = findViewById(R.id.trendsCardLayout)
        trendsCard2 = findViewById(R.id.trendsCard2)
        seeAllTrendsTextView = findViewById(R.id.seeAllTrendsTextView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)

        btnSync.setOnClickListener {
            context.startActivity(Intent(context, SyncSplashActivity::class.java))
        }

        seeAllTrendsTextView.setOnClickListener {
            trendsScreenListener?.onSeeAllTrendsClicked()
        }
    }

    /**
     * Time-of-day patterns use their own short statement as the title. Every other object is cast
     * to GKPatternsSummaryStatements, so passing any other subtype makes the cast throw
     * ClassCastException.
     */
    private fun createHolderFromPatternsObject(patternsObject: GKPatternsObjectFromServer): TrendsCardViewHolder {
        val holder: TrendsCardViewHolder

        if (patternsObject is GKPatternsTimeOfDay) {
            holder = TrendsCardViewHolder(
                patternsObject.shortStatement,
                patternsObject.descriptiveStatement,
                getIconFromTimeOfDays(patternsObject)
            )
        } else {
            val summaryStatements = patternsObject as GKPatternsSummaryStatements
            holder = TrendsCardViewHolder(
                getTitleFromSummaryStatement(summaryStatements),
                summaryStatements.descriptiveStatement,
                getEmojiFromSummaryStatement(summaryStatements)
            )
        }
        return holder
    }

    /**
     * Matches the emoji string against the enum names. A null or unrecognised value falls through
     * to icon_what_happened_here.
     */
    private fun getEmojiFromSummaryStatement(patterns: GKPatternsSummaryStatements): Int {
        return when(patterns.emoji) {
            GKPatternsSummaryStatements.SummaryStatementsEmoji.GREAT.toString() -> R.drawable.icon_excellent
            GKPatternsSummaryStatements.SummaryStatementsEmoji.GOOD.toString() -> R.drawable.icon_great
            GKPatternsSummaryStatements.SummaryStatementsEmoji.NEUTRAL.toString() -> R.drawable.icon_netural
            else -> R.drawable.icon_what_happened_here
        }
    }

    /**
     * Only the HYPER name gives the high icon; any other bgType, including null, gives the low
     * icon.
     */
    private fun getIconFromTimeOfDays(patterns: GKPatternsTimeOfDay): Int {
        return if (patterns.bgType == GKPatternsTimeOfDay.TimeOfDayBgType.HYPER.toString()) {
            R.drawable.icon_high
        } else {
            R.drawable.icon_low
        }
    }

    /**
     * Titles come from string resources keyed on the detail name; a null or unknown detail gets
     * the "your average" title.
     */
    private fun getTitleFromSummaryStatement(patterns: GKPatternsSummaryStatements): String {
        return when(patterns.detail) {
            GKPatternsSummaryStatements.SummaryStatementsDetail.HYPER.toString() -> context.getString(R.string.your_highs)
            GKPatternsSummaryStatements.SummaryStatementsDetail.HYPO.toString() -> context.getString(R.string.your_lows)
            GKPatternsSummaryStatements.SummaryStatementsDetail.IN_RANGE.toString() -> context.getString(R.string.your_target_range)
            else -> context.getString(R.string.your_average)
        }
    }

    /**
     * A null first card always means the empty state, even if a second card is supplied. The
     * second card is only considered when a first exists.
     */
    private fun setTrendsCards(firstCardInfo: TrendsCardViewHolder?, secondCardInfo: TrendsCardViewHolder?) {
        if (firstCardInfo == null) {
            emptyStateLayout.visibility = View.VISIBLE
            trendsCardLayout.visibility = View.GONE
        } else {
            trendsCardLayout.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE

            trendsCard1.setTitleText(firstCardInfo.cardTitle)
            trendsCard1.setSubText(firstCardInfo.cardText)
            trendsCard1.setImageResource(firstCardInfo.imgResourceIcon)

            if (secondCardInfo != null) {
                trendsCard2.visibility = View.VISIBLE
                trendsCard2.setTitleText(secondCardInfo.cardTitle)
                trendsCard2.setSubText(secondCardInfo.cardText)
                trendsCard2.setImageResource(secondCardInfo.imgResourceIcon)
            } else {
                trendsCard2.visibility = View.GONE
            }

            // The divider on the second card is hidden whether or not that card is visible, and
            // both cards are made non-clickable on every refresh.
            trendsCard2.showDivider(false)

            trendsCard1.isClickable = false
            trendsCard2.isClickable = false
        }
    }

    private fun setUpTrendsSection(fromDate: Date, toDate: Date, timeFrameInDays: Int) {
        val dbHelper = DatabaseHelper.getHelper(context)
        val firstCardInfo: TrendsCardViewHolder?
        val secondCardInfo: TrendsCardViewHolder?
        val dataSource = if (AppPreferences.getGlucoseDataSource(context) == "cgm") "cgm" else "smbg"
        val timeOfDaysList = DataSourceHelper.getTimeOfDays(context, dbHelper, dataSource, timeFrameInDays, fromDate, toDate)
        val summaryStatementsList = DataSourceHelper.getSummaryStatements(context, dbHelper, dataSource, timeFrameInDays, fromDate, toDate)

        // Sorts the returned list in place, so DataSourceHelper must hand back a mutable list.
        // Time-of-day patterns are never sorted and keep their source order.
        Collections.sort(summaryStatementsList, SUMMARY_STATEMENTS_COMPARATOR)

        // With both lists non-empty, each list contributes its first entry. For example, one
        // time-of-day pattern and three summaries give the time-of-day card first and the
        // highest-ranked summary second. With only one list, up to its first two entries are used.
        if (timeOfDaysList.isNotEmpty() && summaryStatementsList.isNotEmpty()) {
            firstCardInfo = createHolderFromPatternsObject(timeOfDaysList[0])
            secondCardInfo = createHolderFromPatternsObject(summaryStatementsList[0])
        } else if (timeOfDaysList.isNotEmpty()) {
            if (timeOfDaysList.size == 1) {
                firstCardInfo = createHolderFromPatternsObject(timeOfDaysList[0])
                secondCardInfo = null
            } else {
                firstCardInfo = createHolderFromPatternsObject(timeOfDaysList[0])
                secondCardInfo = createHolderFromPatternsObject(timeOfDaysList[1])
            }
        } else if (summaryStatementsList.isNotEmpty()) {
            if (summaryStatementsList.size == 1) {
                firstCardInfo = createHolderFromPatternsObject(summaryStatementsList[0])
                secondCardInfo = null
            } else {
                firstCardInfo = createHolderFromPatternsObject(summaryStatementsList[0])
                secondCardInfo = createHolderFromPatternsObject(summaryStatementsList[1])
            }
        } else {
            firstCardInfo = null
            secondCardInfo = null
        }

        setTrendsCards(firstCardInfo, secondCardInfo)
    }

    /**
     * The database queries run synchronously inside this call, before the cards are updated.
     */
    fun refresh(startDate: Date, endDate: Date, timeFrameDuration: TimeFrameDuration) {
        setUpTrendsSection(startDate, endDate, timeFrameDuration.dayCount)
    }

    fun setGoToTrendsScreenListener(trendsScreenListener: TrendsScreenListener?) {
        this.trendsScreenListener = trendsScreenListener
    }

    companion object {
        // Highest comparison value first: by status, or by detail when the statuses match
        val SUMMARY_STATEMENTS_COMPARATOR = Comparator<GKPatternsSummaryStatements> { x, y ->
            val xStatus: Int
            val yStatus: Int

            // The arguments are swapped on purpose, so the result is value(y) minus value(x) and
            // higher comparison values sort first. Detail only breaks ties when both statuses are
            // equal.
            if (x.status != y.status) {
                xStatus = GKPatternsSummaryStatements.SummaryStatementsStatus.getComparisonValue(y.status)
                yStatus = GKPatternsSummaryStatements.SummaryStatementsStatus.getComparisonValue(x.status)
            } else {
                xStatus = GKPatternsSummaryStatements.SummaryStatementsDetail.getComparisonValue(y.detail)
                yStatus = GKPatternsSummaryStatements.SummaryStatementsDetail.getComparisonValue(x.detail)
            }

            // For example, if x's status value is 3 and y's is 1, the result is 1 - 3 = -2, so x
            // is placed before y.
            xStatus - yStatus
        }
    }
}
