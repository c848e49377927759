/*
 * Builds a three-screen flow that goes from diabetes type to gender selection to an
 * onboarding-complete screen in that order, then terminates with RESULT_OK and no data.
 */
package com.garvelin.logbook.flows.redesign.goals

import android.app.Activity
import android.content.Context
import com.garvelin.logbook.activity.ftue.onboarding.GenderSelectionActivity
import com.garvelin.logbook.activity.ftue.onboarding.ProfileOnboardingCompleteActivity
import com.garvelin.logbook.activity.ftue.onboarding.TypeOfDiabetesActivity
import flow.flow

fun Context.completeProfileFlow(
    goalStartTimestamp: String,
) = flow {
    setOrigin("typeOfDiabetes")
    "typeOfDiabetes".marks(post(TypeOfDiabetesActivity::class.java) {
        // Each screen gets the same goalStartTimestamp under the same key, so all three steps see
        // the caller's value unchanged.
        putString("goalStartTimestamp", goalStartTimestamp)
    }).followedBy("redesignGenderSelectionActivity")
    "redesignGenderSelectionActivity".marks(post(GenderSelectionActivity::class.java) {
        putString("goalStartTimestamp", goalStartTimestamp)
    }).followedBy("redesignProfileOnboardingCompleteActivity")
    "redesignProfileOnboardingCompleteActivity".marks(post(ProfileOnboardingCompleteActivity::class.java) {
        // The last screen's result is ignored, and the flow ends with RESULT_OK either way.
        putString("goalStartTimestamp", goalStartTimestamp)
    }).followedBy { f, _ ->
        f.terminate(
            Activity.RESULT_OK, null
        )
    }
}
