/*
 * Maps times, durations, glucose values, bolus amounts and carb grams onto pixel positions and
 * sizes for a 24-hour graph. It also caches the Paint objects and dimensions used to draw the x
 * axis and a hidden-data label. Each cached value is built from the Context passed on the first
 * call and is reused after that, so later contexts do not change it. Horizontal positions reserve
 * getXAxisMarksWidth on the left, and vertical positions count down from the surface height. Small
 * helpers round axis maxima, format half-value labels and trim dates to GMT midnight.
 */
package com.garvelin.logbook.utility

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import com.garvelin.i18n.considerRtl
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

object PumpCgmGraphUtility {

    // In internal units
    private const val CGM_GRAPH_MIN_BG_INTERNAL = 2000
    const val CGM_GRAPH_MAX_BG_INTERNAL = 40000
    /**
     * getYPositionForBg divides by this rather than by the clamp maximum. A reading capped at
     * 40000 is therefore drawn a third of the height below the top.
     */
    private const val CGM_GRAPH_MAX_HEIGHT_BG_INTERNAL = 60000
    private const val MAX_CARB_GRAMS = 75
    private const val MIN_CARB_GRAMS = 15
    /**
     * The minimum carb radius is 0.2 times the surface height, and the maximum is half the height.
     */
    private const val MIN_CARB_SIZE_MULTIPLIER = 0.2f
    const val MIN_INSULIN_UNITS_GRAPH = 10
    private const val MAX_BOLUS_GRAPH_HEIGHT_UNITS_PORTRAIT = 10.5f
    private const val MAX_BOLUS_GRAPH_HEIGHT_UNITS_LANDSCAPE = 12.5f

    /**
     * These fields are null until their getter first runs and are never reset afterwards.
     */
    private var sXAxisLinePaint: Paint? = null
    private var sXAxisMarksPaint: Paint? = null
    private var sXAxisMarksWidth: Float? = null
    private var sXAxisMarksYCorrection: Float? = null
    private var dataHiddenTextPaint: Paint? = null

    @JvmStatic
    fun getXPositionForEvent(context: Context, date: Date, surfaceWidth: Int): Int {
        // The time of day is measured from GMT midnight. For example, 12:00 GMT gives 43200 s;
        // with a surface of 1000 and a marks width of 40, xPos = 0.5 × 960 = 480, and 480 + 40 =
        // 520 is returned.
        val timeOfDayInSeconds: Long = DateUtil.getSecondsFromMidnightGmt(date).toLong()

        val secondsInDay = (24 * 60 * 60).toLong()
        val graphWidth = surfaceWidth.toFloat() - getXAxisMarksWidth(context)
        val xPos = timeOfDayInSeconds.toFloat() / secondsInDay * graphWidth

        return (xPos + getXAxisMarksWidth(context)).toInt()
    }

    @JvmStatic
    fun getBolusDurationWidth(duration: Float, surfaceWidth: Int): Int {
        val secondsInDay = (24 * 60 * 60).toLong()
        // The duration in seconds is scaled against the full surfaceWidth without subtracting the
        // marks width, and the result is truncated. For example, 3600 s on 1000 px gives 41.
        val durationWidth: Float = duration / secondsInDay * surfaceWidth
        return durationWidth.toInt()
    }

    @JvmStatic
    fun getXAxisMarksPaint(context: Context): Paint? {
        if (sXAxisMarksPaint == null) {
            sXAxisMarksPaint = Paint()
            sXAxisMarksPaint!!.color = ContextCompat.getColor(context, R.color.borderSecondary)
            sXAxisMarksPaint!!.typeface = Typeface.SANS_SERIF
            sXAxisMarksPaint!!.textSize = context.resources.getDimensionPixelSize(R.dimen.xAxisMarksTextSize).toFloat()
        }
        return sXAxisMarksPaint
    }

    @JvmStatic
    fun getXAxisLinePaint(context: Context?): Paint? {
        if (sXAxisLinePaint == null) {
            sXAxisLinePaint = Paint()
            // context!! is evaluated only on the first call, before the paint exists. Later calls
            // ignore the context entirely.
            sXAxisLinePaint!!.color = ContextCompat.getColor(context!!, R.color.borderPrimary)
            sXAxisLinePaint!!.strokeWidth = 1f
        }
        return sXAxisLinePaint
    }
    @JvmStatic
    fun getXAxisMarksWidth(context: Context): Float {
        if (sXAxisMarksWidth == null) {
            sXAxisMarksWidth = context.resources.getDimension(R.dimen.xAxisMarksPadding)
        }
        return sXAxisMarksWidth!!
    }

    @JvmStatic
    fun getXAxisMarksYCorrection(context: Context): Float {
        if (sXAxisMarksYCorrection == null) {
            sXAxisMarksYCorrection = context.resources.getDimension(R.dimen.xAxisMarksYCorrection)
        }
        return sXAxisMarksYCorrection!!
    }

    @JvmStatic
    fun getDataHiddenPaint(context: Context?): Paint? {
        if (dataHiddenTextPaint == null) {
            dataHiddenTextPaint = Paint()
            dataHiddenTextPaint!!.color = ContextCompat.getColor(context!!, R.color.onSurfaceTertiary)
            dataHiddenTextPaint!!.textAlign = Paint.Align.CENTER
            dataHiddenTextPaint!!.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)
            dataHiddenTextPaint!!.textSize = context.resources.getDimensionPixelSize(R.dimen.valuePropDescriptionTextSize).toFloat()
        }
        return dataHiddenTextPaint
    }

    @JvmStatic
    fun getYPositionForBg(bg: Int, surfaceHeight: Int): Int {
        // bg is clamped to [2000, 40000] and then scaled by 60000. With a height of 600, bg 10000
        // gives 600 − 100 = 500, and bg 50000 clamps to 40000, which gives 200.
        var value = bg

        if (value > CGM_GRAPH_MAX_BG_INTERNAL) {
            value = CGM_GRAPH_MAX_BG_INTERNAL
        }
        if (value < CGM_GRAPH_MIN_BG_INTERNAL) {
            value = CGM_GRAPH_MIN_BG_INTERNAL
        }

        val graphHeight = surfaceHeight
        val glucoseRange = CGM_GRAPH_MAX_HEIGHT_BG_INTERNAL

        val yPos = graphHeight - (value.toFloat() / glucoseRange * graphHeight).toInt()

        return if (yPos < 0) 0 else yPos
    }

    @JvmStatic
    fun getBarHeightForBolus(context: Context, bolus: Float, height: Float,
                             orientationPortrait: Boolean, barMaxHeight: Int): Float {
        // A bolus above barMaxHeight returns only the y correction, which puts the bar's top near
        // the surface top. A bolus below 0.01 returns height, giving no visible bar. Otherwise,
        // for example, height 200, barMaxHeight 10 and bolus 4 give 200 − 80 plus the correction.
        return if (bolus > barMaxHeight) {
            getXAxisMarksYCorrection(context)
        } else if (bolus < 0.01) height else {
            val unitHeight = height / barMaxHeight
            height - bolus * unitHeight + getXAxisMarksYCorrection(context)
        }
    }

    @JvmStatic
    fun getCarbRadiusForGrams(carbsGrams: Float, surfaceHeight: Int): Int {
        val maxCarbLogRadius = surfaceHeight.toDouble() / 2.0
        val minCarbLogRadius = MIN_CARB_SIZE_MULTIPLIER * surfaceHeight.toDouble()

        // Logarithmic scale between the minimum and maximum radius
        val k = (MAX_CARB_GRAMS.toDouble().pow(minCarbLogRadius) / MIN_CARB_GRAMS.toDouble().pow(maxCarbLogRadius))
                .pow(1.0 / (maxCarbLogRadius - minCarbLogRadius))
        val b = (MIN_CARB_GRAMS * k).pow(1.0 / minCarbLogRadius)

        var carbLogRadius = ln(carbsGrams * k) / ln(b)

        // Values outside the 15–75 g range are held to the radius limits. For example, 5 g still
        // gets the minimum radius.
        if (carbLogRadius > maxCarbLogRadius) {
            carbLogRadius = maxCarbLogRadius
        } else if (carbLogRadius < minCarbLogRadius) {
            carbLogRadius = minCarbLogRadius
        }

        return carbLogRadius.toInt()
    }

    @JvmStatic
    fun findNextIntDivisibleByNumber(fValue: Float, divisor: Int): Int {
        // For example, 17.2 with divisor 5: ceil gives 18, the remainder is 3, and 18 + 5 − 3 = 20
        // is returned. An input of exactly 20.0 returns 20, and a divisor of 0 throws
        // ArithmeticException.
        val intValue = ceil(fValue.toDouble()).toInt()
        val remnant = intValue % divisor
        return if (remnant == 0) intValue else intValue + divisor - remnant
    }

    // Formats half of the value with at most one digit after the point
    @JvmStatic
    fun getHalfValueStringTruncated(value: Int): String {
        val currentLocale = Locale.getDefault()
        val rtlLocale = currentLocale.considerRtl()
        // The separator symbols come from the locale after considerRtl. The "#.#" pattern drops a
        // trailing zero, so 7 becomes "3.5" while 8 becomes "4". Half of an Int never has more
        // than one decimal, so no rounding occurs.
        val oldStyleFormat = DecimalFormat("#.#", DecimalFormatSymbols(rtlLocale))

        val doubleValue = (0.5f * value)
        return oldStyleFormat.format(doubleValue)
    }

    fun trimDate(date: Date?): Date {
        val calendar = Calendar.getInstance()
        calendar.clear()
        // The calendar is cleared and its zone set to GMT before the time is assigned. The result
        // is therefore midnight GMT of the date's GMT day, whatever the device's time zone.
        calendar.timeZone = DateUtil.TIME_ZONE_GMT
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }
}
