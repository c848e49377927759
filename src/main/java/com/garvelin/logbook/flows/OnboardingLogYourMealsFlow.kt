/*
 * Builds a navigation flow on a Context for onboarding meal logging. Each step is registered under
 * a string mark along with the extras its screen receives. A resolver lambda then picks the next
 * mark from the finished step's result, sometimes putting extras onto the flow first. The route
 * goes from the log-your-meals screen to speech entry when microphone permission is held, or to
 * the let's-add-food screen otherwise. Speech leads to voice search results, then the add-event
 * screen, then history, where the flow terminates. Mark strings returned by resolvers must match
 * those passed to marks exactly.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.models.AddEvent
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.activity.redesign.RedesignAddFoodSpeechActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignLetsAddFoodActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignLogYourMealsActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignVoiceSearchResultsActivity
import com.garvelin.ui.skin.RedesignSkin
import flow.flow

/**
 * goalStartTimestamp is passed to the first four screens and, on the skip-voice branch, into the
 * add-event extras.
 */
fun Context.onboardingLogYourMealsFlow(goalStartTimestamp: String) = flow {
    // The origin string matches the first mark character for character, trailing space included.
    setOrigin("redesignLogYourMealsActivity ")
    followedBy(marks("redesignLogYourMealsActivity ", post(RedesignLogYourMealsActivity::class.java) {
        putSerializable("skin", RedesignSkin)
        putString("goalStartTimestamp", goalStartTimestamp)
    })) { _, a ->
        if (a.getHasMicrophonePermission()) "redesignAddFoodSpeechActivity" else "redesignLetsAddFoodActivity"
    }
    followedBy(marks("redesignAddFoodSpeechActivity", post(RedesignAddFoodSpeechActivity::class.java) {
        putSerializable("skin", RedesignSkin)
        putString("goalStartTimestamp", goalStartTimestamp)
    })) { f, a ->
        f.putExtras(a.foodBundle)
        "redesignVoiceSearchResultsActivity"
    }
    followedBy(marks("redesignLetsAddFoodActivity", post(RedesignLetsAddFoodActivity::class.java) {
        putSerializable("skin", RedesignSkin)
        putString("goalStartTimestamp", goalStartTimestamp)
    })) { f, a ->
        if (a.skipVoice) {
            f.putExtras(Bundle().apply {
                putBoolean("skip_voice_add", true)
                putString("source", "goal")
                putSerializable("quickAddType", AddEvent.Type.FOOD)
                putString("goalStartTimestamp", goalStartTimestamp)
            })
            "redesignAddEventActivityWithRebase"
        } else {
            "redesignAddFoodSpeechActivity"
        }
    }
    followedBy(marks("redesignVoiceSearchResultsActivity", post(RedesignVoiceSearchResultsActivity::class.java) {
        putSerializable("skin", RedesignSkin)
        putString("goalStartTimestamp", goalStartTimestamp)
    })) { f, _ ->
        f.putExtras(Bundle().apply {
            putSerializable("quickAddType", AddEvent.Type.FOOD)
            putString("source", "goal")
        })
        "redesignAddEventActivity"
    }
    followedBy(marks("redesignAddEventActivity", post(RedesignAddEventActivity::class.java) {
        putSerializable("goalType", GKGoal.GoalType.ADD_FOOD)
    }), "historyActivity")
    // Same screen as the plain add-event step, registered under its own mark so the skip-voice
    // branch can reach it with ignoreCondition applied.
    followedBy(marks("redesignAddEventActivityWithRebase", post(RedesignAddEventActivity::class.java) {
        putSerializable("goalType", GKGoal.GoalType.ADD_FOOD)
        ignoreCondition()
    }), "historyActivity")
    followedBy(marks("historyActivity", post(HistoryActivity::class.java) {
        ignoreCondition()
    })) { f, _ ->
        f.terminate()
        null
    }
}
