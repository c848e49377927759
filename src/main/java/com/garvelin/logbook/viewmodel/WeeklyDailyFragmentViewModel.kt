/*
 * Keeps the start date of the week currently loading and turns it into a loading-label flow.
 * onChangeWeekLoadingStart sets the date, and loadingDataForWeekText recomputes the label from it.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transform

class WeeklyDailyFragmentViewModel(
    private val app: Application,
) : AndroidViewModel(app) {

    /**
     * Null means no week is loading; being a StateFlow, it skips an assignment equal to the
     * current value.
     */
    private val _weekStartDate: MutableStateFlow<Date?> = MutableStateFlow(null)

    // Loading text for the week being loaded, or null when no week is loading
    val loadingDataForWeekText: Flow<String?> = _weekStartDate.transform { date ->
        emit(
            date?.let {
                // The end date comes from DateUtil for the given start date, and the range text
                // includes years.
                app.getString(
                    R.string.loading_placeholder,
                    LocalizedDateUtil.formatDateRangeIncludingYears(
                        it,
                        DateUtil.getEndOfWeekForStartOfWeekDate(it)
                    )
                )
            }
        )
    }

    fun onChangeWeekLoadingStart(date: Date?) {
        _weekStartDate.value = date
    }
}
