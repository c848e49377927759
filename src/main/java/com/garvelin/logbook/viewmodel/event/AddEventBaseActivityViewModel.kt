/*
 * Tracks one add-event session: the events saved so far, the time the radial menu closed, and
 * whether a save failed. Events go into the list through addSavedObject, and
 * deleteSavedItemsFromSession removes them from the database and then empties the list. The class
 * also reads the event date from an intent, formats and validates number fields, and decides by
 * fragment or page whether to show the search bar and tooltip.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModel

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.models.Country
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.utilities.getUserCountryOfResidence
import com.garvelin.logbook.fragment.event.BaseEventFragment
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.logbook.fragment.event.MedicationOrInsulinEventFragment
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.util.DateUtil

import java.text.DecimalFormat
import java.util.Date

open class AddEventBaseActivityViewModel(open val context: Context) : ViewModel(){

    /**
     * Each entry is deleted from the database when deleteSavedItemsFromSession runs.
     */
    var savedEvents:MutableList<GKEvent> = ArrayList()
    var radialMenuClosedDate: Date? = null
    var saveError:Boolean = false

    fun addSavedObject(event: GKEvent) {
        savedEvents.add(event)
    }

    fun deleteSavedItemsFromSession() {
        for (event in savedEvents) {
            DatabaseHelper.getHelper(context).deleteObject(event)
        }
        // Clearing the list keeps a second call from deleting the same objects again.
        savedEvents.clear()
    }

    /**
     * Uses DateUtil.nowGMT when the intent has no extras or no "date" extra.
     */
    fun getAddEventDate(intent: Intent):Date =  (intent.extras ?: Bundle()).get("date") as Date? ?: DateUtil.nowGMT

    /**
     * When radialMenuClosedDate is null, the current time is used.
     */
    fun getRadialMenuClosedTimestamp(): String = DateUtil.formatDateAsISO8601GmtString(radialMenuClosedDate ?: Date())!!

    private fun getFormattedFloatString(number: Float?, format: String): String {
        val formatter = DecimalFormat(format)
        // A null number is formatted as 1, so null gives "1" and 2.5f gives "2.5" with "#.###".
        return formatter.format(number ?: 1f)
    }

    fun getFormattedFloatStringWithThreeDecimals(number: Float?): String {
        return getFormattedFloatString(number, "#.###");
    }

    // Null, empty, unparsable and zero values are all invalid
    fun isInvalidFloatFieldEntry(floatString: String?): Boolean {
        if (floatString.isNullOrEmpty()) return true
        return try {
            floatString.toFloat() == 0f
        } catch (e: NumberFormatException) {
            true
        }
    }

    private fun shouldHideSearchBarForMedication(): Boolean = !Country.countrySupportsMedicationSearch(getUserCountryOfResidence(context))

    private fun shouldShowSearchBarForFood() = LocaleUtility.phoneLanguageSupportsFoodSearch()

    /**
     * The match is on the exact class, so a subclass of a listed fragment falls to else and shows
     * the bar.
     */
    fun shouldShowSearchBar(fragment: BaseEventFragment): Boolean = when(fragment.javaClass) {
        NoteEventFragment::class.java -> false
        FoodEventFragment::class.java -> shouldShowSearchBarForFood()
        // Insulin always shows the bar, while medication shows it only if the user's country
        // supports medication search.
        MedicationOrInsulinEventFragment::class.java -> (fragment as MedicationOrInsulinEventFragment).isInsulin() ||
                !shouldHideSearchBarForMedication()
        else -> true
    }

    fun shouldShowTooltip(fragment: BaseEventFragment): Boolean = fragment is FoodEventFragment &&
            shouldShowSearchBarForFood()

    /**
     * Only the PAGE_FOOD index can give true here.
     */
    fun shouldShowTooltip(itemPosition: Int): Boolean = itemPosition == PAGE_FOOD && shouldShowSearchBarForFood()

    fun handleSaveError(){
        saveError = true
    }

    companion object {
        const val PAGE_MEDICATION = 0;
        const val PAGE_INSULIN = 1;
        const val PAGE_FOOD = 2;
        const val PAGE_EXERCISE = 3;
        const val PAGE_NOTE = 4;
    }
}
