/*
 * Holds the views of one reminder row as lateinit properties, so reading any of them before it has
 * been assigned throws UninitializedPropertyAccessException.
 */
package com.garvelin.logbook.adapter

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.garvelin.library.ui.GarvelinTextView

class RemindersViewHolder {
    lateinit var lblTime: GarvelinTextView
    lateinit var lblDaysOfWeek: GarvelinTextView
    lateinit var lblMids: GarvelinTextView
    lateinit var reminderLayout: LinearLayout
    lateinit var imgCustom: ImageView
    lateinit var imgMedication: ImageView
    lateinit var imgInsulin: ImageView
    lateinit var imgTest: ImageView
    lateinit var imgDelete: ImageView
    lateinit var swtEnabled: CompoundButton
    lateinit var viewDisabledOverlay: View
}
