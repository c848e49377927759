/*
 * Extends Checklist with one flag telling whether another medications screen follows.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface FtueMedicationChecklist : Checklist {
    val hasNextMedicationsScreen: Boolean
}
