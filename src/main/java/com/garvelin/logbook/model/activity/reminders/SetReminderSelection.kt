/*
 * Holds the reminder kinds a user picked, plus the chosen insulins, medications and custom message
 * text.
 */
package com.garvelin.logbook.model.activity.reminders

import com.garvelin.data.gkmodels.meds.GKMedication
import java.util.ArrayList

data class SetReminderSelection(
    val testBloodSugar: Boolean,
    val insulin: Boolean,
    val medication: Boolean,
    val custom: Boolean,
    val insulinList: ArrayList<GKMedication>,
    val medicationList: ArrayList<GKMedication>,
    val customMessage: String
) {

    /**
     * Computed once at construction from the four flags only; the lists and message do not affect
     * it.
     */
    val hasAny = testBloodSugar || insulin || medication || custom

}
