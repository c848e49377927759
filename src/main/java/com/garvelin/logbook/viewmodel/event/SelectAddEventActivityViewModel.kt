/*
 * Turns the configured add-event features into a list of event types paired with their flags, and
 * emits the commands the screen should carry out. Both results go out through the one action
 * LiveData: applyConfig emits UpdateListItems, and quickAdd emits LaunchQuickAdd with a ready
 * intent.
 */
package com.garvelin.logbook.viewmodel.event

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.garvelin.config.AddEventFeature
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.Feature
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.getIntent
import com.garvelin.logbook.activity.event.AddEventActivity
import com.garvelin.logbook.model.activity.SelectAddEventActivityAction
import com.garvelin.ui.skin.RedesignSkin

class SelectAddEventActivityViewModel(private val app: Application) : AndroidViewModel(app), Configurable {

    val action = MutableLiveData<SelectAddEventActivityAction>()

    override fun applyConfig(config: AppConfig) {
        // Resolve the configured add-event features, skipping names that are not known
        val path = config.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
        val listItemOptions = ArrayList<Feature.AddEvent>()
        // Each name/flag pair from the config path is looked up. Names that fromString does not
        // recognise give null and are dropped, and the rest keep their config order.
        for ((name, flag) in config.featuresForPath(*path)) {
            val featureEnum = AddEventFeature.fromString(name)
            if (featureEnum != null) {
                listItemOptions.add(Feature.AddEvent(featureEnum, flag))
            }
        }
        action.value = SelectAddEventActivityAction.UpdateListItems(
            listItemOptions.map {
                // Each kept feature becomes its AddEvent.Type paired with the same flag. For
                // example, ADD_INSULIN with its flag becomes INSULIN with that flag.
                when (it.featureEnum) {
                    AddEventFeature.ADD_FOOD -> AddEvent.Type.FOOD
                    AddEventFeature.ADD_INSULIN -> AddEvent.Type.INSULIN
                    AddEventFeature.ADD_EXERCISE -> AddEvent.Type.EXERCISE
                    AddEventFeature.ADD_MEDICATION -> AddEvent.Type.MEDICATION
                    AddEventFeature.ADD_NOTES -> AddEvent.Type.NOTES
                    AddEventFeature.ADD_A1C -> AddEvent.Type.A1C
                    AddEventFeature.ADD_BLOOD_PRESSURE -> AddEvent.Type.BLOOD_PRESSURE
                    AddEventFeature.ADD_WEIGHT -> AddEvent.Type.WEIGHT
                } to it.flag
            }
        )
    }

    /**
     * The target defaults to AddEventActivity. The last getIntent argument is true only when skin
     * is a RedesignSkin, so a null skin gives false.
     */
    fun quickAdd(
        destination: AddEvent.Type,
        targetActivityClass: Class<*> = AddEventActivity::class.java,
        skin: Skin? = null
    ) {
        action.value = SelectAddEventActivityAction.LaunchQuickAdd(
            destination,
            destination.getIntent(
                app,
                targetActivityClass,
                skin,
                skin is RedesignSkin
            )
        )
    }

}
