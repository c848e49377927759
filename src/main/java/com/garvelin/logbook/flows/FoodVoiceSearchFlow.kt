/*
 * Chains the speech input screen, started with the skin when one is given, to the voice search
 * results screen. The first handler copies the skin and food bundle from the speech screen's
 * result into the next screen's extras and returns the next mark's name. The second handler ends
 * the flow with code 200 and the chosen food.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.redesign.RedesignAddFoodSpeechActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignVoiceSearchResultsActivity
import flow.Flow
import flow.flow

// Speech input screen, then the search results screen, which finishes the flow with the chosen food.
fun Context.foodVoiceSearchFlow(skin: Skin?): Flow =
        flow {
            // The origin name matches the mark given to the first step below.
            setOrigin("redesignAddFoodSpeechActivity")
            followedBy(marks("redesignAddFoodSpeechActivity",
                    post(RedesignAddFoodSpeechActivity::class.java) {
                        // The "skin" extra is put only when a skin is passed in.
                        skin?.let { putSerializable("skin", skin) }
                    })) { f, a ->
                val bundle = Bundle()
                bundle.putSerializable("skin", a.skin)
                f.putExtras(bundle)
                f.putExtras(a.foodBundle)
                "redesignVoiceSearchResultsActivity"
            }
            followedBy(marks("redesignVoiceSearchResultsActivity",
                    post(RedesignVoiceSearchResultsActivity::class.java))) { f, a ->
                f.finishWithResult(200, a.foodResult)
            }
        }
