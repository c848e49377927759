/*
 * Picks the Intent that opens the entry screen for each quick-add event type. Five types share one
 * Intent to a caller-chosen activity that carries the type, source, skin and back-button flag as
 * extras. Weight, blood pressure and A1C are handed to SimpleEventActivity.add with their
 * biometric model class.
 */
package com.garvelin.library.utilities

import android.content.Context
import android.content.Intent

import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.event.AddEventActivity
import com.garvelin.logbook.activity.event.SimpleEventActivity

fun AddEvent.Type.getIntent(
    ctx: Context,
    targetActivityClass: Class<*> = AddEventActivity::class.java,
    skin: Skin? = null,
    onBackGoToSelectEvent: Boolean = false
): Intent {
    return when (this) {
        AddEvent.Type.EXERCISE,
        AddEvent.Type.FOOD,
        AddEvent.Type.INSULIN,
        AddEvent.Type.MEDICATION,
        AddEvent.Type.NOTES -> Intent(ctx, targetActivityClass).apply {
            // The enum value itself is stored under the quickAddType key, so the receiving
            // activity reads the type back from that extra.
            putExtra("quickAddType", this@getIntent)
            putExtra("source", "Home")
            putExtra("skin", skin)
            putExtra("addEventBackButtonOverride", onBackGoToSelectEvent)
        }
        AddEvent.Type.WEIGHT -> SimpleEventActivity.add(ctx, GKWeight::class.java, onBackGoToSelectEvent, skin)

        AddEvent.Type.BLOOD_PRESSURE -> SimpleEventActivity.add(ctx, GKBloodPressure::class.java, onBackGoToSelectEvent, skin)
        // A1C always passes true for the back-button flag, whatever onBackGoToSelectEvent is.
        AddEvent.Type.A1C -> SimpleEventActivity.add(ctx, GKA1C::class.java, true, skin)
        // BOLUS_CALCULATOR returns an empty Intent with no component or action set.
        AddEvent.Type.BOLUS_CALCULATOR -> Intent()
    }
}
