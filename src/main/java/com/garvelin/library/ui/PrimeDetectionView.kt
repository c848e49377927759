/*
 * LinearLayout whose content comes entirely from the prime_detection_view layout, which init
 * inflates and attaches to this view once. It adds no behaviour of its own.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.garvelin.library.R

class PrimeDetectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.prime_detection_view, this, true)
    }
}
