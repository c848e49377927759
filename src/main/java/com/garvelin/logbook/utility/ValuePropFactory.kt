/*
 * Maps each ValuePropType to a preset title resource, a description string and an illustration,
 * and returns a ValuePropView Builder already filled with the three.
 */
package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.ValuePropView.Builder
import com.garvelin.logbook.ui.ValuePropView.ValuePropType

class ValuePropFactory {
  companion object {
    @JvmStatic
    fun getDefaultBuilder(context: Context, propType: ValuePropType): Builder {
      // These vals have no initial value, so every branch of the when must assign all three before
      // the Builder uses them.
      val titleRes: Int
      val descriptionString: String
      val imageRes: Int

      // Types are compared by identity; EVENTS and TRENDS_EVENTS share one set of content, and any
      // type not named here falls through to the last branch.
      when {
        propType === ValuePropType.SYNC -> {
          titleRes = R.string.sync_to_see_all_your_diabetes_data
          descriptionString = context.getString(R.string.sync_prop_description)
          imageRes = R.drawable.sync_illustration
        }
        propType === ValuePropType.EVENTS ||
        propType === ValuePropType.TRENDS_EVENTS -> {
          titleRes = R.string.add_your_lifestyle_events
          descriptionString = context.getString(R.string.see_how_your_food_medication_exercise_affect)
          imageRes = R.drawable.add_event_illustration
        }
        propType === ValuePropType.TRENDS -> {
          titleRes = R.string.see_your_personal_trends
          descriptionString = context.getString(R.string.sync_your_device_to_see_how_events)
          imageRes = R.drawable.trends_illustration
        }
        propType === ValuePropType.HARDWARE -> {
          titleRes = R.string.somethings_missing
          val garvelin = context.getString(R.string.garvelin)
          // The description is a formatted string that takes the garvelin string resource as its
          // argument.
          descriptionString = context.getString(R.string.youll_need_cable_or_hw, garvelin)

          imageRes = R.drawable.hardware_missing_illustration
        }
        propType === ValuePropType.HW_TRACKING -> {
          // This type gets the empty string resource as its title.
          titleRes = R.string.empty
          descriptionString = context.getString(R.string.when_it_arrives)
          imageRes = R.drawable.tracking_illustration
        }
        else -> {
          // Unlisted types reuse the sync illustration together with their own title and
          // description.
          titleRes = R.string.mids
          descriptionString = context.getString(R.string.mids_first_time_started_home)
          imageRes = R.drawable.sync_illustration
        }
      }
      return Builder(context)
          .title(titleRes)
          .description(descriptionString)
          .image(imageRes)
    }
  }
}
