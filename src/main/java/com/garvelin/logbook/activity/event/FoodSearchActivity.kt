/*
 * Shows the food search layout, applying the skin before the base class's onCreate runs.
 */
package com.garvelin.logbook.activity.event

import android.os.Bundle
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity

class FoodSearchActivity : LogbookBaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    readAndApplySkin()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.food_search_activity)
  }
}
