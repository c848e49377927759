/*
 * Turns medications, users, exercise, reminders, fitness readings and insulin pen alarms into
 * display text built from Android string and plural resources. It also builds a context whose
 * resources resolve for one chosen locale. Formatting reads Locale.getDefault() on each call.
 * Number and date styles pass that locale through considerRtl, so right-to-left default locales
 * format with Locale.US symbols and digits. Most functions are independent and only share the
 * weight-unit fallback and intensity thresholds that are repeated across them.
 */
package com.garvelin.i18n

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import androidx.annotation.StringRes
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettingsSegment
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.MedicationConstants
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import com.garvelin.util.TimeUtil
import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

object LocalizedExtensions {

    /**
     * Returns a wrapper whose resources use a single locale, either the default or its substitute.
     * For example, a default of en-IE produces a context resolving en-GB resources.
     */
    @JvmStatic
    fun getUpdatedLocaleContextWrapper(context: Context): ContextWrapper {
        val defaultLocale = Locale.getDefault()
        // Irish and Icelandic locales fall back to British English
        val localeLiteral = if (defaultLocale == LocaleUtility.ENGLISH_IRL_LOCALE ||
            defaultLocale == LocaleUtility.ICELANDIC_LOCALE
        ) {
            LocaleUtility.ENGLISH_GBR_LOCALE
        } else {
            Locale.getDefault()
        }

        val resources = context.resources
        val configuration = resources.configuration

        val sdkInt = Build.VERSION.SDK_INT
        val locale = LocaleList(localeLiteral)
        // The default LocaleList is process-wide and is set before the configuration, so both hold
        // the same single locale.
        LocaleList.setDefault(locale)
        configuration.setLocales(locale)

        // From N_MR1 on, a new context carries the configuration and the caller's context is left
        // as is. Below that, the shared Resources are updated in place and the original context is
        // wrapped.
        val updatedLocale = if (sdkInt >= Build.VERSION_CODES.N_MR1) {
            context.createConfigurationContext(configuration)
        } else {
            resources.updateConfiguration(configuration, resources.displayMetrics)
            context
        }
        return ContextWrapper(updatedLocale)
    }
}

fun Locale.considerRtl(): Locale {
    // RTL is judged from the default locale, not the receiver. Under an RTL default even an LTR
    // receiver becomes Locale.US, while under an LTR default the receiver is returned unchanged.
    return if (LocaleUtility.isRtl()) Locale.US else this
}

fun Date.formatted(
        dateTimeFormatter: DateTimeFormatter,
        zoneId: ZoneId = ZoneId.systemDefault()
): String {
    // The formatter receives a LocalDateTime, so pattern fields that need a zone or offset are
    // unavailable. The zone only decides which wall-clock time is shown.
    return toInstant().atZone(zoneId).toLocalDateTime().format(dateTimeFormatter)
}

fun GKMedication.geTypeIndex(): Int {
    // Subclass checks run in order, and any type not matched falls to OTHER.
    return when(this) {
        is GKInsulin -> MedicationConstants.MedicationType.INSULIN.index
        is GKInjectableMedication -> MedicationConstants.MedicationType.INJECTABLE.index
        is GKOralMedication -> MedicationConstants.MedicationType.ORAL.index
        else -> MedicationConstants.MedicationType.OTHER.index
    }
}

fun GKMedication.getTypeDisplayText(context: Context): String {
    // The enum index selects the entry, so medication_types must have an item at every index used
    // or the lookup throws.
    val types = context.resources.getStringArray(com.garvelin.strings.R.array.medication_types)
    return when (this) {
        is GKInsulin -> types[MedicationConstants.MedicationType.INSULIN.index]
        is GKOralMedication -> types[MedicationConstants.MedicationType.ORAL.index]
        is GKInjectableMedication -> types[MedicationConstants.MedicationType.INJECTABLE.index]
        else -> types[MedicationConstants.MedicationType.OTHER.index]
    }
}

fun String.geUnitDisplayText(context: Context, count: Double): String {
    val resources = context.resources
    // "unit" or "units" in any case gives the plural resource with quantity 1 only for exactly
    // 1.0, and with quantity 2 otherwise. Any other unit string shows the mg label.
    return when {
        "units".compareTo(this, true) == 0 || "unit".compareTo(this, true) == 0 ->
            if (count == 1.0)
                resources.getQuantityString(com.garvelin.strings.R.plurals.number_of_units, 1)
            else
                resources.getQuantityString(com.garvelin.strings.R.plurals.number_of_units, 2)
        else ->
            resources.getString(com.garvelin.strings.R.string.mg)
    }
}

fun GKMedication.geUnitDisplayText(context: Context, count: Double): String {
    return this.units.geUnitDisplayText(context, count)
}

fun getAddEventUnitDisplayText(context: Context, medicationUnit: String?, value: Double): String? {
    var units: String
    var quantityAsString: String

    // "0.##" drops trailing zeros and keeps at most two decimals: 3.0 gives "3", 2.5 gives "2.5",
    // 1.234 gives "1.23".
    val decimalFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.getDefault().considerRtl()))
    val res = context.resources

    when {
        medicationUnit != null && ("units".compareTo(medicationUnit, true) == 0 || "unit".compareTo(medicationUnit, true) == 0) -> {
            // Zero shows the double_hyphen placeholder in place of a number, paired with the
            // plural unit form.
            if (value == 0.toDouble()) {
                quantityAsString = context.getString(com.garvelin.strings.R.string.double_hyphen)
                units = res.getQuantityString(com.garvelin.strings.R.plurals.number_of_units, 2)
            } else if (value == 1.0) {
                quantityAsString = decimalFormat.format(value)
                units = res.getQuantityString(com.garvelin.strings.R.plurals.number_of_units, Math.round(value).toInt())
            } else {
                quantityAsString = decimalFormat.format(value)
                // Math.round picks the plural quantity, so 2.5 uses the form for 3 and 0.4 the
                // form for 0.
                units = res.getQuantityString(com.garvelin.strings.R.plurals.number_of_units, Math.round(value).toInt())
            }

            // Long unit strings are abbreviated unless the locale uses non-western numerals
            if (units.length > 5 && !Locale.getDefault().isUsingNonWesternNumerals) {
                // A unit label over five characters keeps its first four plus a dot, e.g. six
                // characters become five. A label of exactly five characters is left whole.
                units = units.substring(0, 4) + "."
            }
        }
        else -> {
            // Every other unit, including a null one, is labelled mg.
            if (value == 0.toDouble()) {
                quantityAsString = context.getString(com.garvelin.strings.R.string.double_hyphen)
            } else {
                quantityAsString = decimalFormat.format(value)
            }
            units = res.getString(com.garvelin.strings.R.string.mg)
        }
    }

    val quantityFormat = res.getString(com.garvelin.strings.R.string.quantity_format_units)
    // The resource pattern receives the amount first and the unit second, and decides their order
    // and spacing.
    return String.format(quantityFormat, quantityAsString, units)
}


/**
 * True only for language "ar"; every other right-to-left language counts as Western.
 */
val Locale.isUsingNonWesternNumerals: Boolean
    get() = this.language.equals(Locale(LocaleUtility.ARABIC_LANGUAGE).language)

fun GKUser.getStringForHeight(context: Context): String? {
    return when {
        height == 0 -> context.getString(com.garvelin.strings.R.string.not_specified)
        // If heightInInches is an integer, 70 gives 5'10" with whole inches.
        heightUnits == GKUser.HeightUnits.IMPERIAL -> "${heightInInches / 12}'${heightInInches % 12}\""
        // The stored height goes through millimetersToCentimeters and is shown with one decimal
        // and a fixed "cm" suffix.
        heightUnits == GKUser.HeightUnits.METRIC -> "${InputUtility.formatNumber(ConversionUtil.millimetersToCentimeters(height), 1)} cm"
        else -> context.getString(com.garvelin.strings.R.string.not_specified)
    }
}

fun GKUser.getStringForWeight(
        context: Context,
        value: Int,
        acceptZero: Boolean,
        defaultToLbs: Boolean,
        preferredOrCountryDefaultWeightUnits: GKUser.WeightUnits
): String? {
    return when {
        // value is in grams, as the gramsTo conversions below show. Zero is "not specified" unless
        // acceptZero is set.
        value == 0 && !acceptZero -> context.getString(com.garvelin.strings.R.string.not_specified)
        else -> {
            // NOT_SPECIFIED units fall back to pounds only when defaultToLbs is set; otherwise the
            // else branch below gives "not specified".
            val weightUnits =
                    if (preferredOrCountryDefaultWeightUnits == GKUser.WeightUnits.NOT_SPECIFIED && defaultToLbs)
                        GKUser.WeightUnits.LBS
                    else
                        preferredOrCountryDefaultWeightUnits

            when (weightUnits) {
                GKUser.WeightUnits.KG -> {
                    val longWeightUnits = context.getString(com.garvelin.strings.R.string.kg)
                    "${InputUtility.formatNumber(ConversionUtil.gramsToKilograms(value), 1, true)} $longWeightUnits"
                }
                GKUser.WeightUnits.LBS -> {
                    val shortWeightUnits = context.getString(com.garvelin.strings.R.string.lbs)
                    "${InputUtility.formatNumber(ConversionUtil.gramsToPounds(value), 1, true)} $shortWeightUnits"
                }
                else -> context.getString(com.garvelin.strings.R.string.not_specified)
            }
        }
    }
}

fun GKExercise.getExerciseText(context: Context): String? {
    var text = ""

    duration?.let {
        // Duration is in seconds. The hours part appears only when non-zero, but minutes are
        // always appended, even when zero.
        val hours = TimeUtil.hoursFromSeconds(it.toFloat())
        val minutes = TimeUtil.minutesFromSeconds(it.toFloat())
        text = if (hours != 0) {
            "${context.resources.getQuantityString(com.garvelin.strings.R.plurals.hours, hours, hours)}, "
        } else {
            ""
        }
        text += context.resources.getQuantityString(com.garvelin.strings.R.plurals.minutes, minutes, minutes)
    }

    // The separator is added only after a duration, so an exercise without one starts directly
    // with the intensity label.
    if (text.isNotEmpty()) {
        text += ", "
    }

    // Intensity buckets: below 33 is low, 33 to 65 is medium, and 66 or more is high, so 50 reads
    // as medium.
    text += when {
        intensity < 33 -> context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_low)
        intensity < 66 -> context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_medium)
        else -> context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_high)
    }

    return text
}

fun GKExercise.getExerciseDetails(context: Context): String? {
    // Each part present is followed by the comma_space resource, and the intensity label always
    // comes last with no trailing separator.
    val text = StringBuilder()
    duration?.let {
        val hours = TimeUtil.hoursFromSeconds(it.toFloat())
        val minutes = TimeUtil.minutesFromSeconds(it.toFloat())
        if (hours != 0) {
            text.append(context.resources.getQuantityString(com.garvelin.strings.R.plurals.hours, hours, hours))
            text.append(context.resources.getString(com.garvelin.strings.R.string.comma_space))
        }

        text.append(context.resources.getQuantityString(com.garvelin.strings.R.plurals.minutes, minutes, minutes))
        text.append(context.resources.getString(com.garvelin.strings.R.string.comma_space))
    }

    caloriesBurned?.let {
        var caloriesText = context.resources.getString(com.garvelin.strings.R.string.x_calories)
        // The calories value is substituted into the x_calories pattern as-is.
        caloriesText = String.format(caloriesText, it)
        text.append(caloriesText)
        text.append(context.resources.getString(com.garvelin.strings.R.string.comma_space))
    }

    if (intensity < 33) {
        text.append(context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_low))
    } else if (intensity < 66) {
        text.append(context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_medium))
    } else {
        text.append(context.resources.getString(com.garvelin.strings.R.string.exercise_intensity_high))
    }
    return text.toString()
}

fun GKUser.getStringForWeight(
        context: Context,
        value: Int,
        preferredOrCountryDefaultWeightUnits: GKUser.WeightUnits
): String? {
    // Zero values and NOT_SPECIFIED units both come out as "not specified", since acceptZero and
    // defaultToLbs are false.
    return this.getStringForWeight(
            context,
            value,
            false,
            false,
            preferredOrCountryDefaultWeightUnits
    )
}

fun GKPreferences.getGlucoseMinAsString(): String? {
    return getTargetRangeAsString(normalGlucoseMin)
}

fun GKPreferences.getBeforeMealMaxAsString(): String? {
    return getTargetRangeAsString(beforeMealNormalGlucoseMax)
}

fun GKPreferences.getAfterMealMaxAsString(): String? {
    return getTargetRangeAsString(afterMealNormalGlucoseMax)
}

private fun GKPreferences.getTargetRangeAsString(range: Int): String {
    // MMOL meters show one decimal. Any other meterUnits value shows mg/dL with no decimals.
    return if (meterUnits == BloodGlucoseUnits.MMOL.value) {
        InputUtility.formatNumber(ConversionUtil.internalToMmol(range), 1)
    } else {
        InputUtility.formatNumber(ConversionUtil.internalToMgdl(range), 0)
    }
}

fun GKPumpEventSettingsSegment.getStartTimeString(context: Context?): String? {
    // Fields are set on a calendar for the current time. Seconds and milliseconds keep the current
    // clock values, and only the date and hour/minute are pinned.
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.MONTH, 0)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    // start is added as seconds past 00:00 on January 1, so 5400 lands at 01:30.
    calendar.add(Calendar.SECOND, start)

    return LocalizedDateUtil.formatHourWithMinutes(context, calendar.time)
}

fun GKReminder.getFormattedFrequencyString(context: Context): String {
    val text = StringBuilder()
    // shortWeekdays is indexed by Calendar constants, where SUNDAY is 1 and SATURDAY is 7, so the
    // loop maps its Monday-first bits onto that order.
    val shortWeekdays = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays
    var selectedDays = 0
    // Bit 0 of daysOfWeek is Monday, bit 6 is Sunday
    for (day in 0 until 7) {
        // Only bits 0 to 6 are read. For example, daysOfWeek 5 sets bits 0 and 2 and gives Monday
        // then Wednesday, each followed by a space, so the text ends with a space.
        if ((1 shl day) and daysOfWeek.toInt() != 0) {
            selectedDays++
            when (day) {
                0 -> text.append(shortWeekdays[Calendar.MONDAY] + " ")
                1 -> text.append(shortWeekdays[Calendar.TUESDAY] + " ")
                2 -> text.append(shortWeekdays[Calendar.WEDNESDAY] + " ")
                3 -> text.append(shortWeekdays[Calendar.THURSDAY] + " ")
                4 -> text.append(shortWeekdays[Calendar.FRIDAY] + " ")
                5 -> text.append(shortWeekdays[Calendar.SATURDAY] + " ")
                6 -> text.append(shortWeekdays[Calendar.SUNDAY] + " ")
            }
        }
    }

    // With no day bits set the text is the never string; with all seven set, 127 for example, the
    // everyday string replaces the list.
    if (text.isEmpty()) {
        text.append(context.getString(com.garvelin.strings.R.string.never))
    } else if (selectedDays == 7) {
        return context.getString(com.garvelin.strings.R.string.everyday)
    }
    return text.toString()
}

fun GKReminder.getFormattedTimeString(context: Context): String {
    // 450 minutes becomes hour 7, minute 30.
    val hours = minutesFromMidnight / 60
    val minutes = minutesFromMidnight % 60
    // The calendar is in GMT. Its date, seconds and milliseconds stay at the current GMT values;
    // only hour and minute are overwritten.
    val calendar = Calendar.getInstance(DateUtil.TIME_ZONE_GMT)
    calendar.set(Calendar.MINUTE, minutes)
    calendar.set(Calendar.HOUR_OF_DAY, hours)

    return LocalizedDateUtil.formatDateTime(context, calendar.time!!) ?: ""
}

fun GKValidicFitness.getHistoryDescription(context: Context): String {
    // The first non-zero field wins, in this order: duration, distance, calories, steps. Null and
    // zero are treated alike.
    return if (duration != null && duration != 0F) {
        var descriptionText = ""
        val hours = TimeUtil.hoursFromSeconds(duration!!)
        val minutes = TimeUtil.minutesFromSeconds(duration!!)
        if (hours != 0) {
            descriptionText += "${context.resources.getQuantityString(com.garvelin.strings.R.plurals.hours, hours, hours)}, "
        }
        descriptionText += context.resources.getQuantityString(com.garvelin.strings.R.plurals.minutes, minutes, minutes)

        descriptionText
    } else if (distance != null && distance != 0F) {
        val milesAbrev = context.getString(com.garvelin.strings.R.string.miles).lowercase(Locale.getDefault())
        // distance is in meters, shown as miles with km in parentheses, each rounded to one
        // decimal.
        val miles = ConversionUtil.metersToMiles(distance!!.toDouble())
        val kilometers = ConversionUtil.metersToKilometers(distance!!.toDouble())
        InputUtility.formatAndRoundNumber(miles, 1) + " $milesAbrev (" + InputUtility.formatAndRoundNumber(kilometers, 1) + " km)"
    } else if (calories != null && calories != 0F) {
        val caloriesText = InputUtility.formatAndRoundNumber(calories!!, 0)
        val caloriesAbrev = context.getString(com.garvelin.strings.R.string.calories).lowercase(Locale.getDefault())
        "$caloriesText $caloriesAbrev"
    } else if (steps != null && steps != 0F) {
        val stepsText = InputUtility.formatNumber(steps!!, 0)
        val stepsAbrev = context.getString(com.garvelin.strings.R.string.steps).lowercase(Locale.getDefault())
        "$stepsText $stepsAbrev"
    } else {
        // Protect against a possibly undefined state.
        context.resources.getQuantityString(com.garvelin.strings.R.plurals.minutes, 0, 0)
    }
}

fun GKValidicRoutine.getHistoryDescription(context: Context): String {
    val stepsText = InputUtility.formatNumber(steps, 0)
    // Step count with no decimals, placed into the total_steps pattern.
    return context.getString(com.garvelin.strings.R.string.total_steps, stepsText)
}

fun GKValidicWeight.getHistoryDescription(
        context: Context,
        preferredWeightUnits: GKUser.WeightUnits
): String {
    // weight is in kilograms, as kilogramsToPounds shows.
    return weight?.let {
        val lbsText = context.getString(com.garvelin.strings.R.string.lbs)
        val kgText = context.getString(com.garvelin.strings.R.string.kg)
        val weightLbs = InputUtility.formatNumber(
                ConversionUtil.kilogramsToPounds(it),
                afterDecimal = 1
        )
        val weightKg = InputUtility.formatNumber(
                weight!!,
                afterDecimal = 1
        )
        // Each side is first built as amount plus unit. The pair is then joined through the same
        // resource, with the secondary unit in parentheses.
        val fullLbs = context.getString(com.garvelin.strings.R.string.quantity_format_units, weightLbs, lbsText)
        val fullKg = context.getString(com.garvelin.strings.R.string.quantity_format_units, weightKg, kgText)

        // KG shows kilograms first. Every other preference, NOT_SPECIFIED included, shows pounds
        // first.
        when (preferredWeightUnits) {
            GKUser.WeightUnits.KG -> context.getString(
                    com.garvelin.strings.R.string.quantity_format_units,
                    fullKg,
                    "($fullLbs)"
            )
            else ->
                context.getString(
                        com.garvelin.strings.R.string.quantity_format_units,
                        fullLbs,
                        "($fullKg)"
                )
        }
    }
            ?: "NULL"
}

fun GKValidicBiometricMeasurement.getHistoryDescription(): String {
    val diastolicText = InputUtility.formatNumber(diastolic, 0)
    val systolicText = InputUtility.formatNumber(systolic, 0)
    val restingHeartRateText = InputUtility.formatNumber(restingHeartrate, 0)
    // Labels are fixed English text, e.g. "BP: 120/80 HR: 60", and all three values are shown with
    // no decimals.
    return "BP: $systolicText/$diastolicText HR: $restingHeartRateText"
}

fun GKInsulinPenAlarm.Type.shortText(context: Context): String {
    // This when has no else, so it compiles only while every Type value is listed. A new Type
    // needs a branch here, in longText and in getTitleText.
    val stringResource = when (this) {
        GKInsulinPenAlarm.Type.NOVOPEN_WARNING_EOL -> com.garvelin.strings.R.string.alarm_short_low_battery
        GKInsulinPenAlarm.Type.NOVOPEN_SENSOR_ERR -> com.garvelin.strings.R.string.alarm_short_novopen_sensor_err
        GKInsulinPenAlarm.Type.NOVOPEN_INTERRUPTED_DOSE -> com.garvelin.strings.R.string.alarm_short_novopen_interrupted_dose
        GKInsulinPenAlarm.Type.NOVOPEN_RECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_short_novopen_recoverable_err
        GKInsulinPenAlarm.Type.NOVOPEN_UNRECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_short_novopen_unrecoverable_err
        GKInsulinPenAlarm.Type.NOVOPEN_BIG_DOSE -> com.garvelin.strings.R.string.alarm_short_novopen_big_dose
        GKInsulinPenAlarm.Type.NOVOPEN_CRC_CORRUPTED -> com.garvelin.strings.R.string.alarm_short_novopen_crc_corrupted
        GKInsulinPenAlarm.Type.NOVOPEN_EXPIRED_EOL -> com.garvelin.strings.R.string.alarm_short_novopen_expired_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_WARNING_EOL -> com.garvelin.strings.R.string.alarm_short_dialoq_device_warning_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL -> com.garvelin.strings.R.string.alarm_short_dialoq_device_expired_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DOSE_AMOUNT_ERR -> com.garvelin.strings.R.string.alarm_short_dialoq_dose_amount_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_RECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_short_dialoq_recoverable_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_INTERRUPTED_INJECTION -> com.garvelin.strings.R.string.alarm_short_dialoq_interrupted_injection
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_PULSED_INJECTION -> com.garvelin.strings.R.string.alarm_short_dialoq_pulsed_injection
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_TIMEOUT_DOSE -> com.garvelin.strings.R.string.alarm_short_dialoq_timeout_dose
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_READ_ERR -> com.garvelin.strings.R.string.alarm_short_dialoq_drug_type_read_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_CRC_CORRUPTED -> com.garvelin.strings.R.string.alarm_short_dialoq_crc_corrupted
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED -> com.garvelin.strings.R.string.alarm_short_dialoq_drug_type_not_allowed
        // Two types share one incomplete-dose string.
        GKInsulinPenAlarm.Type.LILLY_INJECTED_UNITS_ERROR,
        GKInsulinPenAlarm.Type.LILLY_BASE_TIME_ERROR -> com.garvelin.strings.R.string.incomplete_dose
        GKInsulinPenAlarm.Type.SOLOSMART_TIME_MANAGEMENT -> com.garvelin.strings.R.string.alarm_short_solosmart_time_management
        GKInsulinPenAlarm.Type.SOLOSMART_PAIRING -> com.garvelin.strings.R.string.alarm_short_solosmart_pairing_error
        GKInsulinPenAlarm.Type.SOLOSMART_GENERIC_ERROR -> com.garvelin.strings.R.string.alarm_short_solosmart_generic_error
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_PEN -> com.garvelin.strings.R.string.alarm_short_solosmart_invalid_pen
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_DOSE -> com.garvelin.strings.R.string.alarm_short_solosmart_invalid_dose
    }

    return context.getString(stringResource)
}

fun GKInsulinPenAlarm.Type.longText(context: Context, errorCode: Int? = null): String {
    val stringResource = when (this) {
        GKInsulinPenAlarm.Type.NOVOPEN_WARNING_EOL -> com.garvelin.strings.R.string.alarm_long_low_battery
        GKInsulinPenAlarm.Type.NOVOPEN_SENSOR_ERR -> com.garvelin.strings.R.string.alarm_long_novopen_sensor_err
        GKInsulinPenAlarm.Type.NOVOPEN_INTERRUPTED_DOSE -> com.garvelin.strings.R.string.alarm_long_novopen_interrupted_dose
        GKInsulinPenAlarm.Type.NOVOPEN_RECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_long_novopen_recoverable_err
        GKInsulinPenAlarm.Type.NOVOPEN_UNRECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_long_novopen_unrecoverable_err
        GKInsulinPenAlarm.Type.NOVOPEN_BIG_DOSE -> com.garvelin.strings.R.string.alarm_long_novopen_big_dose
        GKInsulinPenAlarm.Type.NOVOPEN_CRC_CORRUPTED -> com.garvelin.strings.R.string.alarm_long_novopen_crc_corrupted
        GKInsulinPenAlarm.Type.NOVOPEN_EXPIRED_EOL -> com.garvelin.strings.R.string.alarm_long_novopen_expired_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_WARNING_EOL -> com.garvelin.strings.R.string.alarm_long_dialoq_device_warning_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL -> com.garvelin.strings.R.string.alarm_long_dialoq_device_expired_eol
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DOSE_AMOUNT_ERR -> com.garvelin.strings.R.string.alarm_long_dialoq_dose_amount_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_RECOVERABLE_ERR -> com.garvelin.strings.R.string.alarm_long_dialoq_recoverable_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_INTERRUPTED_INJECTION -> com.garvelin.strings.R.string.alarm_long_dialoq_interrupted_injection
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_PULSED_INJECTION -> com.garvelin.strings.R.string.alarm_long_dialoq_pulsed_injection
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_TIMEOUT_DOSE -> com.garvelin.strings.R.string.alarm_long_dialoq_timeout_dose
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_READ_ERR -> com.garvelin.strings.R.string.alarm_long_dialoq_drug_type_read_err
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_CRC_CORRUPTED -> com.garvelin.strings.R.string.alarm_long_dialoq_crc_corrupted
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED -> com.garvelin.strings.R.string.alarm_long_dialoq_drug_type_not_allowed
        GKInsulinPenAlarm.Type.LILLY_INJECTED_UNITS_ERROR,
        GKInsulinPenAlarm.Type.LILLY_BASE_TIME_ERROR -> com.garvelin.strings.R.string.synced_dose_incomplete
        GKInsulinPenAlarm.Type.SOLOSMART_TIME_MANAGEMENT -> com.garvelin.strings.R.string.alarm_long_solosmart_time_management
        GKInsulinPenAlarm.Type.SOLOSMART_PAIRING -> com.garvelin.strings.R.string.alarm_long_solosmart_pairing_error
        GKInsulinPenAlarm.Type.SOLOSMART_GENERIC_ERROR -> com.garvelin.strings.R.string.alarm_long_solosmart_generic_error
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_PEN -> com.garvelin.strings.R.string.alarm_long_solosmart_invalid_pen
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_DOSE -> com.garvelin.strings.R.string.alarm_long_solosmart_invalid_dose
    }

    // A non-null errorCode is converted to text and substituted into the long message. Without
    // one, the raw resource is returned and any format placeholders are left as written.
    return errorCode?.let { String.format(context.getString(stringResource), it.toString()) }
            ?: context.getString(stringResource)
}

fun GKInsulinPenAlarm.Type.title(context: Context, model: String = ""): String {
    // model defaults to an empty string, which is only used for the two types that take the
    // history_item_alarm pattern.
    return getTitleText(context, this, model)
}

fun getTitleText(context: Context, type: GKInsulinPenAlarm.Type, model: String): String {
    // Most types map to a name resource for their pen family.
    val pennameResource = when (type) {
        GKInsulinPenAlarm.Type.NOVOPEN_WARNING_EOL,
        GKInsulinPenAlarm.Type.NOVOPEN_SENSOR_ERR,
        GKInsulinPenAlarm.Type.NOVOPEN_INTERRUPTED_DOSE,
        GKInsulinPenAlarm.Type.NOVOPEN_RECOVERABLE_ERR,
        GKInsulinPenAlarm.Type.NOVOPEN_UNRECOVERABLE_ERR,
        GKInsulinPenAlarm.Type.NOVOPEN_BIG_DOSE,
        GKInsulinPenAlarm.Type.NOVOPEN_CRC_CORRUPTED,
        GKInsulinPenAlarm.Type.NOVOPEN_EXPIRED_EOL -> com.garvelin.strings.R.string.alarm_novopen
        // These two return early with model formatted into history_item_alarm instead of a fixed
        // family name.
        GKInsulinPenAlarm.Type.LILLY_INJECTED_UNITS_ERROR,
        GKInsulinPenAlarm.Type.LILLY_BASE_TIME_ERROR -> return context.getString(com.garvelin.strings.R.string.history_item_alarm, model)
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_WARNING_EOL,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DOSE_AMOUNT_ERR,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_RECOVERABLE_ERR,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_INTERRUPTED_INJECTION,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_PULSED_INJECTION,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_TIMEOUT_DOSE,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_READ_ERR,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_CRC_CORRUPTED,
        GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED -> com.garvelin.strings.R.string.alarm_novo_dialoq
        GKInsulinPenAlarm.Type.SOLOSMART_TIME_MANAGEMENT,
        GKInsulinPenAlarm.Type.SOLOSMART_PAIRING,
        GKInsulinPenAlarm.Type.SOLOSMART_GENERIC_ERROR,
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_PEN,
        GKInsulinPenAlarm.Type.SOLOSMART_INVALID_DOSE -> com.garvelin.strings.R.string.alarm_solosmart
    }

    return context.getString(pennameResource)
}

fun GKUser.WeightUnits.userFacingString(context: Context, defaultToLbs: Boolean): String? {
    // As in getStringForWeight, NOT_SPECIFIED becomes pounds only when defaultToLbs is set.
    val resolvedWeightUnits =
            if (this == GKUser.WeightUnits.NOT_SPECIFIED && defaultToLbs)
                GKUser.WeightUnits.LBS
            else
                this

    // Any value other than KG, LBS and NOT_SPECIFIED yields null.
    return when (resolvedWeightUnits) {
        GKUser.WeightUnits.KG -> context.getString(com.garvelin.strings.R.string.kg)
        GKUser.WeightUnits.LBS -> context.getString(com.garvelin.strings.R.string.lbs)
        GKUser.WeightUnits.NOT_SPECIFIED -> context.getString(com.garvelin.strings.R.string.not_specified)
        else -> null
    }
}

fun GKUser.getStringForDOB(): String {
    // A missing birth date gives the literal "Not Specified", not a localized resource.
    return dateOfBirthGMT?.run { LocalizedDateUtil.formatEventDate(this) } ?: "Not Specified"
}

/**
 * The formatter is fixed to UTC, so formatting an Instant shows UTC wall-clock time.
 */
fun DateTimeFormatter.utc(): DateTimeFormatter = withZone(ZoneOffset.UTC)

/**
 * The zero digit, signs and decimal point follow the default locale, or Locale.US when the default
 * is RTL.
 */
fun DateTimeFormatter.withSafeDecimalStyle(): DateTimeFormatter = withDecimalStyle(DecimalStyle.of(Locale.getDefault().considerRtl()))

@StringRes
fun getPrescribingInfoString(medicationName: String) =
        if (isSpecialCasePrescribingInfo(medicationName)) {
            com.garvelin.strings.R.string.library_prescribing_info_and_guide
        } else {
            com.garvelin.strings.R.string.library_prescribing_info
        }

fun isSpecialCasePrescribingInfo(medicationName: String): Boolean {
    // Case-insensitive substring match against three fixed names, so any name containing one of
    // them anywhere counts.
    val lwrCaseMedicationName = medicationName.lowercase(Locale.getDefault())
    return lwrCaseMedicationName.contains("victoza") ||
            lwrCaseMedicationName.contains("ozempic") ||
            lwrCaseMedicationName.contains("xultophy")
}
