/*
 * Groups the kinds of event that can be added with the callback contracts around adding them.
 * These cover the shared date and selection count, save-icon refresh, search-mode switching, and
 * save results.
 */
package com.garvelin.library.models

import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.util.camelToSnakeCase
import java.util.Date
import java.util.Locale

interface AddEvent {

    enum class Type {
        INSULIN,
        MEDICATION,
        FOOD,
        EXERCISE,
        NOTES,
        A1C,
        BLOOD_PRESSURE,
        WEIGHT,
        BOLUS_CALCULATOR,
        ;

        /**
         * For example, BLOOD_PRESSURE gives "blood_pressure", lowercased with the root locale.
         */
        val deeplinkValue: String
            get() = name.lowercase(Locale.ROOT)

        companion object {
            // Converts the input with camelToSnakeCase and returns the first Type whose lowercase
            // name equals the result, or null when none does.
            fun from(string: String) =
                values().firstOrNull { it.deeplinkValue == string.camelToSnakeCase() }
        }
    }

    interface Information {
        var date: Date?

        val menuClosedTime: String

        val numberOfSelectedItems: Int
    }

    interface SaveIconUpdater {

        fun updateSaveIcon()
    }

    interface SearchModeListener {

        fun onSearchModeOn()
        fun onSearchModeOff()
    }

    interface Actions {

        fun onUpdateSaveIcon()

        fun onSaveAll()

        fun onSaveError()

        fun onEventAdded(event: GKEvent)
    }
}
