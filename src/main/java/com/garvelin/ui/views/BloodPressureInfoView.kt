/*
 * Compound view that inflates a blood pressure info layout, keeps references to its level text,
 * colored circle and info icon, and exposes one setter for each.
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

class BloodPressureInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    private val tvBpLevel: GarvelinTextView
    private val ivCircle: ImageView
    private val ibInfoCircle: ImageView

    /**
     * Inflation attaches the layout to this view first, so the lookups that follow can find their
     * children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_blood_pressure_info, this, true)
        tvBpLevel = findViewById(R.id.tvBpLevel)
        ivCircle = findViewById(R.id.ivCircle)
        ibInfoCircle = findViewById(R.id.ibInfoCircle)
    }

    /**
     * Expects a color resource id, not a color value; SRC_IN recolors the circle's visible pixels
     * while keeping its shape.
     */
    fun setCircleColor(color: Int) {
        ivCircle.setColorFilter(
            ContextCompat.getColor(this.context, color),
            PorterDuff.Mode.SRC_IN
        )
    }

    fun setOnInfoClickListener(callback: () -> Unit) {
        ibInfoCircle.setOnClickListener { callback.invoke() }
    }

    fun setText(text: String) {
        tvBpLevel.text = text
    }
}
