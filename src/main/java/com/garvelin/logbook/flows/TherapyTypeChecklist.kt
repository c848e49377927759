/*
 * Checklist contract with flags for existing therapy and for possible multiple measurement units.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface TherapyTypeChecklist : Checklist {
    val hasTherapy: Boolean
    val multipleUnitsOfMeasurePossible: Boolean
}
