/*
 * Compound view showing a ticking clock beside the current date and the short name of the default
 * time zone. Construction inflates the layout, binds the three children and fills in the date and
 * zone text. startClock refills both before starting the clock, so any text set earlier is
 * refreshed, while stopClock only halts the clock.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.R
import com.garvelin.util.DateUtil
import java.util.TimeZone

class ConfirmTimeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var clock: DigitalClockView
    private lateinit var timeZoneTextView: GarvelinSingleLineTextView
    private lateinit var dateTextView: GarvelinSingleLineTextView

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.confirm_time_view, this, true)
        clock = findViewById(R.id.clock)
        dateTextView = findViewById(R.id.date)
        timeZoneTextView = findViewById(R.id.timeZone)
        setDateAndTimeZoneText()
    }

    private fun setDateAndTimeZoneText() {
        dateTextView.text = LocalizedDateUtil.formatEventDate(DateUtil.nowLocal)
        // Passing false asks for the standard-time name even while daylight saving is in effect.
        timeZoneTextView.text = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
    }

    fun startClock() {
        setDateAndTimeZoneText()
        clock.startClock()
    }

    fun stopClock() {
        clock.stopClock()
    }
}
