/*
 * Checklist that also exposes an Intent holding its food result.
 */
package com.garvelin.logbook.flows

import flow.Checklist
import android.content.Intent

interface FoodChecklist: Checklist {
    val foodResult: Intent
}
