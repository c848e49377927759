/*
 * Compound view showing a blood pressure level strip with a category label and systolic/diastolic
 * text; callers tint the strip and set both texts after construction.
 */
package com.garvelin.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class BloodPressureLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    private val bpLevelStrip: ImageView
    private val tvCategory: GarvelinTextView
    private val tvSystolicDiastolic: GarvelinTextView

    /**
     * Children are bound right after inflation, and the RTL check runs only once here, so a later
     * change of layout direction does not swap the strip.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_blood_pressure_level, this, true)
        bpLevelStrip = findViewById(R.id.bpLevelStrip)
        tvCategory = findViewById(R.id.tvCategory)
        tvSystolicDiastolic = findViewById(R.id.tvSystolicDiastolic)
        // Mirrored strip image for right-to-left layouts
        if (isRtl()) {
            bpLevelStrip.setImageResource(R.drawable.blood_pressure_strip_rtl)
        }
    }

    fun setCategoryText(text: String) {
        tvCategory.text = text
    }

    /**
     * Takes a color resource id; the SRC_IN tint applies to whichever strip drawable is set, so
     * the RTL strip is recolored too.
     */
    fun setStripColor(color: Int) {
        bpLevelStrip.setColorFilter(
            ContextCompat.getColor(this.context, color),
            PorterDuff.Mode.SRC_IN
        )
    }

    fun setSystolicDiastolicText(text: String) {
        tvSystolicDiastolic.text = text
    }
}
