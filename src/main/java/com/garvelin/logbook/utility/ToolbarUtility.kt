/*
 * Shows a toolbar title in its custom toolbar_title view, not the built-in title. The resource-id
 * overload resolves the string and hands it to the text overload, which blanks the built-in title
 * and fills that view at full width, aligned to the start.
 */
package com.garvelin.logbook.utility

import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

object ToolbarUtility {
  @JvmStatic
  fun setTitle(activity: AppCompatActivity, toolbarId: Int, textId: Int) {
    val text = activity.resources.getString(textId)
    setTitle(activity, toolbarId, text)
  }

  @JvmStatic
  fun setTitle(activity: AppCompatActivity, toolbarId: Int, text: CharSequence?) {
    // A missing toolbar or title view makes the call do nothing.
    activity.findViewById<Toolbar>(toolbarId)?.let {
      it.setTitle(R.string.empty)
          val titleTextView = it.findViewById<GarvelinTextView>(R.id.toolbar_title)

          titleTextView?.apply {
            val layoutParams = layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

            gravity = Gravity.START
            setLayoutParams(layoutParams)

            setText(text)
          }
    }
  }
}
