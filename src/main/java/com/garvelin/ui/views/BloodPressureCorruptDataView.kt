/*
 * Compound view that inflates its blood pressure corrupt-data layout into itself and lets callers
 * set only the title text.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.LinearLayoutCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class BloodPressureCorruptDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_blood_pressure_corrupt_data, this, true)
    }

    /**
     * Looks the title view up on every call instead of caching it, so the id must exist in the
     * inflated layout.
     */
    fun setTitle(text: String){
        findViewById<GarvelinTextView>(R.id.tvCorruptBpTitle).text = text
    }
}
