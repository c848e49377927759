/*
 * Checklist contract exposing one flag for whether multiple units of measure are possible.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface TimeOnTherapyChecklist : Checklist {
    val multipleUnitsOfMeasurePossible: Boolean
}
