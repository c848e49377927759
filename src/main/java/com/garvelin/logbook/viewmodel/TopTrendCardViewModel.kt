/*
 * Chooses a single headline trend for a card from two weeks of glucose pattern data and publishes
 * it through a LiveData state. loadTopTrend first checks whether the user synced today and, if
 * not, asks for a sync; otherwise it tries summary statements, then best days, then time-of-day
 * patterns. Each loader posts its own RegularTopTrendState as a side effect and returns its pick,
 * so the caller publishes NoTopTrendState only when all three return null. The data source
 * preference decides between cgm and smbg queries and labels.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application

import androidx.annotation.DrawableRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import app.preferences.AppPreferences.getGKUser
import app.preferences.AppPreferences.getGlucoseDataSource

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.util.UserDateUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.DataSourceHelper
import com.garvelin.util.DateUtil

class TopTrendCardViewModel(val app: Application) : AndroidViewModel(app) {

    sealed class State {
        data class NoTopTrendState(val text: String) : State()
        data class SyncRequiredState(val text: String) : State()
        data class RegularTopTrendState(val trendText: String, @DrawableRes val trendImage: Int) : State()
    }

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> = _state

    private val databaseHelper: GarvelinDatabaseHelper = DatabaseHelper.getHelper(app.applicationContext)

    /**
     * The default argument reads the user and data source preferences at call time, and callers
     * can pass the sync flag directly instead. State is set through value, so this must run on the
     * main thread.
     */
    fun loadTopTrend(hasUserSyncedToday: Boolean = UserDateUtil.hasSyncedToday(getGKUser(app.applicationContext), (getGlucoseDataSource(app.applicationContext) == "cgm"))) {
        val isCgm = getGlucoseDataSource(app.applicationContext) == "cgm"
        val dataType = if (isCgm) "cgm" else "smbg"
        val readableDataType = if (isCgm) app.getString(R.string.cgm) else app.getString(R.string.bg)
        if (!hasUserSyncedToday) {
            _state.value = State.SyncRequiredState(
                    text = app.applicationContext.resources.getString(R.string.top_trend_sync_required, readableDataType.uppercase()))
            return
        }

        // Each source is only queried when the previous one yielded no trend
        if (loadTopStatements(dataType) == null && loadBestDay(dataType) == null && loadTimeOfDay(dataType) == null) {
            val text = if (isCgm) app.applicationContext.resources.getString(R.string.top_trend_sync_cgm) else app.applicationContext.resources.getString(R.string.top_trend_add_bg)
            _state.value = State.NoTopTrendState(text = text)
        }
    }

    private fun loadTopStatements(dataSourceType: String): GKPatternsSummaryStatements? {
        val rawSummaryStatements =
                DataSourceHelper.getSummaryStatements(app.applicationContext, databaseHelper, dataSourceType, TWO_WEEKS_DAYS,
                        DateUtil.getDateOfDaysAgo(TWO_WEEKS_DAYS), DateUtil.nowGMT)

        // Statuses are mapped to comparison values and grouped, and the group with the largest
        // value wins. An empty result gives no group, so the method returns null without touching
        // state.
        val topStatementsByStatus = rawSummaryStatements.groupBy {
            GKPatternsSummaryStatements.SummaryStatementsStatus.getComparisonValue(it.status)
        }.maxByOrNull {
            it.key
        }

        // Within the highest-status group, ties on detail keep the first statement.
        val topStatementWithHighestStatus = topStatementsByStatus?.value?.maxByOrNull {
            GKPatternsSummaryStatements.SummaryStatementsDetail.getComparisonValue(it.detail)
        }

        // For statuses valued 1, 3 and 3, the two statements in group 3 compete on detail value,
        // and the first of any tie is published.
        topStatementWithHighestStatus?.let { summaryStatement ->
            _state.value = State.RegularTopTrendState(summaryStatement.descriptiveStatement, getEmojiFromSummaryStatement(summaryStatement.emoji))
        }

        return topStatementWithHighestStatus
    }

    private fun getEmojiFromSummaryStatement(emoji: String): Int {
        // Matching is by the enum's string form; any unrecognised emoji string falls back to the
        // what-happened-here icon.
        return when (emoji) {
            GKPatternsSummaryStatements.SummaryStatementsEmoji.GOOD.toString() -> {
                R.drawable.icon_great_new
            }
            GKPatternsSummaryStatements.SummaryStatementsEmoji.GREAT.toString() -> {
                R.drawable.icon_excellent_new
            }
            GKPatternsSummaryStatements.SummaryStatementsEmoji.NEUTRAL.toString() -> {
                R.drawable.icon_netural_new
            }
            else -> {
                R.drawable.icon_what_happened_here_new
            }
        }
    }

    private fun loadBestDay(dataSourceType: String): GKPatternsBestDays? {
        // The span argument is computed from the GMT window, while the end date passed alongside
        // it is local time.
        val bestDays =
                DataSourceHelper.getBestDays(app.applicationContext, databaseHelper, dataSourceType, DateUtil.getDateIntervalSpan(DateUtil.getDateOfDaysAgo(
                        TWO_WEEKS_DAYS), DateUtil.nowGMT),
                        DateUtil.getDateOfDaysAgo(TWO_WEEKS_DAYS), DateUtil.nowLocal)

        // Only the first best day is shown, and which one comes first depends on the order
        // DataSourceHelper returns.
        bestDays.firstOrNull()?.let { bestDay ->
            _state.value = State.RegularTopTrendState(bestDay.shortStatement, R.drawable.icon_best_day)
        }

        return bestDays.firstOrNull()
    }

    private fun loadTimeOfDay(dataSourceType: String): GKPatternsTimeOfDay? {
        val timeOfDays =
                DataSourceHelper.getTimeOfDays(app.applicationContext, databaseHelper, dataSourceType, TWO_WEEKS_DAYS, DateUtil.getDateOfDaysAgo(TWO_WEEKS_DAYS),
                        DateUtil.nowGMT)

        // The first time-of-day entry is shown, with an icon chosen from its bgType.
        timeOfDays.firstOrNull()?.let { timeOfDay ->
            _state.value = State.RegularTopTrendState(timeOfDay.shortStatement, getIconFromTimeOfDays(timeOfDay.bgType))
        }

        return timeOfDays.firstOrNull()
    }

    private fun getIconFromTimeOfDays(bgValue: String): Int {
        // Only HYPER selects the high icon; every other value, including unknown ones, shows the
        // low icon.
        return when (bgValue) {
            GKPatternsTimeOfDay.TimeOfDayBgType.HYPER.toString() -> {
                R.drawable.icon_high
            }
            else -> {
                R.drawable.icon_low
            }
        }
    }
}
