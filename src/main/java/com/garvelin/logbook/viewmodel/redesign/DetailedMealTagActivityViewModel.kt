/*
 * Backs a screen that changes the detailed meal tag of one reading. setup must run first to take
 * the reading from the launching intent. The screen then shows currentDetailedMealTag and the
 * labels from detailedTags, and passes the user's choice to saveAndFinish. Saving runs on the IO
 * dispatcher against the stored copy of the reading, announces a content change and then posts
 * FinishActivity to events.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.app.Application
import android.content.Intent
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReading.DetailedTag
import com.garvelin.data.gkmodels.GKReading.DetailedTag.AFTER_BREAKFAST
import com.garvelin.data.gkmodels.GKReading.DetailedTag.AFTER_DINNER
import com.garvelin.data.gkmodels.GKReading.DetailedTag.AFTER_LUNCH
import com.garvelin.data.gkmodels.GKReading.DetailedTag.AT_BEDTIME
import com.garvelin.data.gkmodels.GKReading.DetailedTag.BEFORE_BREAKFAST
import com.garvelin.data.gkmodels.GKReading.DetailedTag.BEFORE_DINNER
import com.garvelin.data.gkmodels.GKReading.DetailedTag.BEFORE_LUNCH
import com.garvelin.data.gkmodels.GKReading.DetailedTag.OTHER
import com.garvelin.data.gkmodels.GKReading.DetailedTag.THREE_AM
import com.garvelin.library.provider.EventProvider
import com.garvelin.logbook.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailedMealTagActivityViewModel(private val app: Application) : AndroidViewModel(app) {

    private val _events = MutableLiveData<Event>()
    val events: MutableLiveData<Event> = _events

    sealed class Event {
        object FinishActivity : Event()
    }

    /**
     * Set only by setup, so reading currentDetailedMealTag or calling saveAndFinish before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var reading: GKReading

    val currentDetailedMealTag get() = reading.detailedMealTag

    /**
     * A null tag is a valid choice and clears the tag. If no stored reading has this guid, nothing
     * is written and no finish event is posted, so the screen stays open.
     */
    fun saveAndFinish(detailedMealTag: DetailedTag?) {
        viewModelScope.launch(Dispatchers.IO) {
            val databaseHelper = DatabaseHelper.getHelper(app)
            val readingDao = databaseHelper.readingDao

            // Reload the stored reading so only its meal tag is changed
            readingDao.queryForId(reading.guid)?.apply {
                this.detailedMealTag = detailedMealTag
                updatedByClient = true
            }?.let {
                databaseHelper.createOrUpdate(app, it)
                // the daily log's list reloads on this, as for a meal tag changed in its dialog
                app.contentResolver.notifyChange(EventProvider.sGKEventMetaData.CONTENT_URI, null)
                // This uses postValue rather than setting the value, because the block runs on an
                // IO thread.
                _events.postValue(Event.FinishActivity)
            }
        }
    }

    /**
     * Gives pairs of tag and label resource in the map's declaration order, so the null entry
     * comes last.
     */
    val detailedTags get() = detailedTagMap.toList()

    companion object {

        // The null key carries the no-meal-tag label, so a list row can stand for an untagged
        // reading.
        val detailedTagMap: Map<DetailedTag?, Int> = mapOf(
            THREE_AM to R.string.three_am,
            BEFORE_BREAKFAST to R.string.before_breakfast,
            AFTER_BREAKFAST to R.string.after_breakfast,
            BEFORE_LUNCH to R.string.before_lunch,
            AFTER_LUNCH to R.string.after_lunch,
            BEFORE_DINNER to R.string.before_dinner,
            AFTER_DINNER to R.string.after_dinner,
            AT_BEDTIME to R.string.at_bedtime,
            OTHER to R.string.other,
            null to R.string.no_meal_tag,
        )
    }

    fun setup(intent: Intent) {
        // Throws if the extra is missing or is not a GKReading.
        reading = intent.getParcelableExtra<Parcelable>("num_readings")!! as GKReading
    }
}
