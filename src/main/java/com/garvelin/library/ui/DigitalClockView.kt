/*
 * Text view that shows the current local time and makes the time separator blink while running.
 * startClock rebuilds its state and subscribes to an RxJava interval that flips the separator and
 * rewrites the text on the main thread. stopClock disposes that subscription.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import com.garvelin.i18n.LocalizedDateUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit

class DigitalClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GarvelinSingleLineTextView(context, attrs) {
    private lateinit var mCalendar: Calendar
    private var mTimeSeparatorVisible = true
    private var compositeDisposable = CompositeDisposable()

    init {
        initClock()
    }

    private fun initClock() {
        // A disposed CompositeDisposable disposes anything added to it afterwards, so each start
        // needs a fresh one.
        compositeDisposable = CompositeDisposable()
        mTimeSeparatorVisible = true
        mCalendar = Calendar.getInstance()
        setCurrentTime(mTimeSeparatorVisible)
    }

    private fun setCurrentTime(isTimeSeparatorVisible: Boolean) {
        mCalendar.timeInMillis = System.currentTimeMillis()
        val time = LocalizedDateUtil.formatDateTimeLocal(context, mCalendar.time)
        // On off ticks, each separator in the formatted time is replaced by a space, which
        // produces the blink.
        text = if (isTimeSeparatorVisible) time
                else time?.replace(LocalizedDateUtil.timeSeparator, " ")
    }

    fun startClock() {
        // Ignores a second start while a tick subscription is live. After stopClock the disposed
        // composite reports size 0, so a restart gets past this check.
        if (compositeDisposable.size() > 0) return

        initClock()
        // Toggles the time separator on every tick so that it blinks
        val updateTimeDisposable = Observable.interval(800, 800, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mTimeSeparatorVisible = !mTimeSeparatorVisible
                    setCurrentTime(mTimeSeparatorVisible)
                }
        compositeDisposable.add(updateTimeDisposable)
    }

    fun stopClock() {
        compositeDisposable.dispose()
    }
}
