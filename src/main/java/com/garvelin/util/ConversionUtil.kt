package com.garvelin.util

import kotlin.math.roundToInt

/**
 * utility to facilitate conversions to internal units (mg/dl) etc..
 * <p/>
 * {@value #INTERNAL_FACTOR} is used to multiply a value to get the internal format
 * <p/>
 * uses {@link Math#round(double)} for conversions to the internal format
 */
object ConversionUtil {
    private const val INTERNAL_FACTOR = 100.0

    // mg/dL UNIT
    private const val MGDL_MMOL_FACTOR = 18.016

    // Measurement constants
    private const val MILLIMETERS_PER_INCH = 25.4f
    private const val MILLIMETERS_PER_CENTIMETER = 10f
    private const val METERS_PER_KILOMETER = 1000f
    private const val METERS_PER_MILE = 1609.34f
    private const val GRAMS_PER_KILOGRAM = 1000f
    private const val GRAMS_PER_POUND = 453.592f

    /**
     * convert given mmol value to internal value (mmol -> internal format)
     *
     * @param mmol the mmol value to convert to internal format int
     * @return the internal value
     */
    @JvmStatic
    fun mmolToInternal(mmol: Double): Int {
        return mgdlToInternal(mmolToMgdl(mmol))
    }

    fun valueToInternal(value: Double): Int {
        return Math.round(value * INTERNAL_FACTOR).toInt()
    }

    private fun mmolToMgdl(mmol: Double): Double {
        return mmol * MGDL_MMOL_FACTOR
    }

    @JvmStatic
    fun mgdlToInternal(mgdl: Double): Int {
        return Math.round(mgdl * INTERNAL_FACTOR).toInt()
    }

    @JvmStatic
    fun internalToMmol(internal: Int): Double {
        return mgdlToMmol(internalToMgdl(internal))
    }

    private fun mgdlToMmol(mgdl: Double): Double {
        return mgdl / MGDL_MMOL_FACTOR
    }

    @JvmStatic
    fun internalToMgdl(internal: Int): Double {
        return internal / INTERNAL_FACTOR
    }

    fun internalToValue(internal: Int): Double {
        return internal / INTERNAL_FACTOR
    }

    /**
     *
     * For range and height
     */
    @JvmStatic
    fun millimetersToInches(millimeters: Int): Int {
        return (millimeters / MILLIMETERS_PER_INCH).roundToInt()
    }

    fun inchesToMillimeter(inches: Int): Int {
        return (inches * MILLIMETERS_PER_INCH).roundToInt()
    }

    fun millimetersToCentimeters(millimeters: Int): Float {
        return millimeters / MILLIMETERS_PER_CENTIMETER
    }

    fun metersToMiles(meters: Double): Double {
        return meters / METERS_PER_MILE
    }

    fun metersToKilometers(meters: Double): Double {
        return meters / METERS_PER_KILOMETER
    }

    /**
     *
     * For Weight
     */
    fun poundsToGrams(pounds: Float): Int {
        return (pounds * GRAMS_PER_POUND).roundToInt()
    }

    @JvmStatic
    fun gramsToPounds(grams: Int): Float {
        return grams / GRAMS_PER_POUND
    }

    fun poundsToKilograms(pounds: Float): Float {
        return gramsToKilograms(poundsToGrams(pounds))
    }

    fun kilogramsToPounds(kilograms: Float): Float {
        return gramsToPounds(kilogramsToGrams(kilograms))
    }

    fun kilogramsToGrams(kilograms: Float): Int {
        return Math.round(kilograms * GRAMS_PER_KILOGRAM)
    }

    fun gramsToKilograms(grams: Int): Float {
        return grams / GRAMS_PER_KILOGRAM
    }

    /**
     * util method to round a number to one decimal place.
     */
    @JvmStatic
    fun roundOneDecimalPlace(num: Double): Double {
        val d = 10.0
        return (num * d).roundToInt() / d
    }
}
