/*
 * Builds the onboarding flow: diabetes type and duration, therapy type, medications, time on
 * therapy and unit of measurement, ending in hardware ordering. Each step pushes its activity's
 * result bundle into the flow's extras so later screens can read it, and lambdas pick the next
 * marked node by name. The three public entry points differ only in origin and activation flag,
 * and each switches to a short redesigned flow when GKConfig.isRedesign is true.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.onboarding.DiabetesDurationActivity
import com.garvelin.logbook.activity.ftue.onboarding.FtueMedicationsActivity
import com.garvelin.logbook.activity.ftue.onboarding.TherapyTypeActivity
import com.garvelin.logbook.activity.ftue.onboarding.TimeOnTherapyActivity
import com.garvelin.logbook.activity.ftue.onboarding.TypeOfDiabetesActivity
import com.garvelin.logbook.activity.ftue.onboarding.UnitOfMeasurementActivity
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.util.GKConfig
import flow.Flow
import flow.flow
import app.preferences.AppPreferences

private fun Context.onboardingFlow(originTag: String, fromActivation : Boolean = false) = flow {
    setOrigin(originTag)
    followedBy(marks("typeOfDiabetes", post(TypeOfDiabetesActivity::class.java) {
        // After activation, a user that already exists has enrollment marked as started
        if (fromActivation && AppPreferences.getGKUser(this@onboardingFlow) != null) {
            AppPreferences.setEnrollmentStarted(this@onboardingFlow, true)
            ignoreCondition()
        }
    }), "diabetesDuration")
    // This step produces the medication profile bundle, which therapyType later replaces with its
    // updated version.
    followedBy(marks("diabetesDuration", post(DiabetesDurationActivity::class.java))) { f: Flow, a: DiabetesDurationActivity ->
        f.putExtras(a.getMedicationProfileBundle())
        "therapyType"
    }
    followedBy(marks("therapyType", post(TherapyTypeActivity::class.java))) { f: Flow, a: TherapyTypeActivity ->
        f.putExtras(a.updatedMedicationProfileBundle)
        // Therapy takes precedence: a user with therapy goes to medications even if several units
        // are possible, unit choice is offered only otherwise, and deviceTypeSelection is used
        // when neither applies.
        if (a.hasTherapy) "ftueMedications1"
        else if (a.multipleUnitsOfMeasurePossible) "unitOfMeasurement"
        else "deviceTypeSelection"
    }
    followedBy(marks("unitOfMeasurement", post(UnitOfMeasurementActivity::class.java)), "deviceTypeSelection")
    followedBy(marks("ftueMedications1", post(FtueMedicationsActivity::class.java) {
        putBoolean("firstScreen", true)
        // The first medications screen takes its extras from TherapyTypeActivity's
        // typeSelectionBundle.
        withExtras { it: TherapyTypeActivity ->
            it.typeSelectionBundle
        }
    })) { f: Flow, a: FtueMedicationsActivity ->
        f.putExtras(a.getMedicationBundle())
        if (a.hasNextMedicationsScreen) "ftueMedications2" else "timeOnTherapy"
    }
    followedBy(marks("ftueMedications2", post(FtueMedicationsActivity::class.java) {
        // The second screen reuses the first screen's activity extras and only overrides
        // firstScreen to false.
        forwardActivityExtras()
        putBoolean("firstScreen", false)
    })) { f: Flow, a: FtueMedicationsActivity ->
        f.putExtras(a.getMedicationBundle())
        "timeOnTherapy"
    }
    followedBy(marks("timeOnTherapy", post(TimeOnTherapyActivity::class.java))) { _: Flow, a: TimeOnTherapyActivity ->
        if (a.multipleUnitsOfMeasurePossible) "unitOfMeasurement" else "deviceTypeSelection"
    }
    // This is the shared endpoint reached from unitOfMeasurement, therapyType and timeOnTherapy,
    // and it continues into the hardware-ordering flow with the onboarding source.
    marks("deviceTypeSelection", this@onboardingFlow.orderHardwareFlow(FlowConstants.Source.ONBOARDING))
}

fun Context.onboardingFlowFromTypeOfDiabetes() : Flow {
    // In the redesign branch the requested origin is ignored, because the redesigned flow always
    // starts at mainActivity through RedesignOnboardingEntryRelay.
    return if (GKConfig.isRedesign(this)) onboardingFlowRedesign() else onboardingFlow("typeOfDiabetes")
}

fun Context.onboardingFlowFromDiabetesDuration() : Flow {
    return if (GKConfig.isRedesign(this)) onboardingFlowRedesign() else onboardingFlow("diabetesDuration")
}

fun Context.onboardingFlowPostActivation() : Flow {
    return if (GKConfig.isRedesign(this)) onboardingFlowRedesign() else onboardingFlow("typeOfDiabetes", true)
}

private fun Context.onboardingFlowRedesign(skin: Skin = RedesignSkin) = flow {
    setOrigin("mainActivity", RedesignOnboardingEntryRelay("mainActivity"))
    followedBy(marks("unitOfMeasurement", post(UnitOfMeasurementActivity::class.java) {
        putSerializable("skin", skin)
    }), "mainActivity")
    marks("mainActivity", post(MainActivity::class.java) {
        asNewTask()
        putBoolean("bundle_first_start_after_enrollment", true)
    })
}
