/*
 * Backs a history ListView with a cursor that unions many event tables: each row carries a
 * table_name column, and bindView turns the row into the matching GK model, binds it through
 * HistoryViewHolder, stores the model as a view tag and installs a click listener that opens an
 * editor or detail screen. changeCursor must run with each new cursor before any binding, because
 * it resolves every column index by name and clears the per-cursor caches of food group totals,
 * medication references and day data sources. While binding, the adapter walks the shared cursor
 * forward over foods logged in the same minute to build group totals, and moves it back to the
 * previous row to decide whether a day header is shown. The host feeds in scroll position,
 * selection and feature flags through updateFirstVisibleItem, setSelection and the public header
 * fields, and date changes go out through headerDateChangeListener.
 */
package com.garvelin.logbook.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garvelin.config.FeatureFlag
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicObject
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.util.isPrimeDetectionAllowed
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.i18n.getExerciseText
import com.garvelin.i18n.getHistoryDescription
import com.garvelin.i18n.longText
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.EditPenInsulinDoseDetailsActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.event.AddEventActivity
import com.garvelin.logbook.activity.event.ConfirmFoodActivity
import com.garvelin.logbook.activity.event.CustomFoodActivity
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.activity.event.InsulinPenAlarmDetailsActivity
import com.garvelin.logbook.activity.event.SimpleEventActivity
import com.garvelin.logbook.activity.hedia.HediaCalculationDetailsActivity
import com.garvelin.logbook.activity.redesign.DetailedMealTagActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.datasource.CarbsDataSource
import com.garvelin.logbook.datasource.DayDataSource
import com.garvelin.logbook.datasource.ExerciseDataSource
import com.garvelin.logbook.datasource.KetoneDataSource
import com.garvelin.logbook.datasource.MedicationDataSource
import com.garvelin.logbook.datasource.NotesDataSource
import com.garvelin.logbook.datasource.ValidicDataSource
import com.garvelin.logbook.ui.HistoryRowTimeView
import com.garvelin.logbook.utility.InsulinPenHelper
import com.garvelin.logbook.utility.deserializeFromBlob
import com.garvelin.util.GKConfig.isRedesign
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging
import app.preferences.AppPreferences
import flavor.DeferredAction
import java.sql.SQLException
import java.util.Date
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking

/**
 * The CursorAdapter is created with no cursor and autoRequery false, so no rows appear until
 * changeCursor supplies one. enableRowClicking gates every click listener and picks the row
 * background, detailedTagsEnabled sends meter-reading taps to the detailed meal tag screen, and
 * penInsulinDoseRepository supplies the references of insulins whose compatible pen is overridden.
 */
@Suppress("DEPRECATION")
class HistoryAdapter(
    private val activity: LogbookBaseActivity,
    private val isiPiListener: IsiPiListener?,
    private val selectionChangeListener: OnSelectionChangeListener?,
    private val headerDateChangeListener: OnHeaderDateChangeListener,
    private val enableRowClicking: Boolean,
    private val detailedTagsEnabled: Boolean = false,
    private val penInsulinDoseRepository: PenInsulinDoseRepository
) : CursorAdapter(activity, null as Cursor?, false) {

    /**
     * VIEW_TYPE_COUNT and ITEM_TYPE_READING give every row the same view type, so a recycled view
     * can be rebound to any table; a type returned by getItemViewType must stay below the count.
     * The SOURCE_ strings are compared with the source column of GKValidic* rows in
     * setValidicIcon.
     */
    companion object {
        private const val VIEW_TYPE_COUNT = 1
        private const val ITEM_TYPE_READING = 0
        private const val SOURCE_RUNKEEPER = "healthgraph"
        private const val SOURCE_JAWBONE_UP = "jawbone_up"
        private const val SOURCE_FITBIT = "fitbit"
        private const val SOURCE_MOVES = "movesapp"
        private const val SOURCE_STRAVA = "strava"
        private const val SOURCE_WITHINGS = "withings"
        private const val SOURCE_IHEALTH = "ihealth"
    }

    /**
     * Positions reported as disabled by isEnabled; because areAllItemsEnabled returns false, the
     * list asks isEnabled for every position.
     */
    private val disabledPositions = ArrayList<Int>()

    /**
     * Food grouping keyed by cursor position and filled by cacheFoodTotal; the positions only mean
     * something for the current cursor, which is why changeCursor clears it.
     */
    private val rowCache = SparseArray<CachedRow>()

    /**
     * Place of a food row within a run of foods sharing one minute: FIRST and END bound the run,
     * MIDDLE lies inside it and is also the provisional value written for every member while
     * scanning, and SINGLE marks a food alone in its minute.
     */
    private enum class RowType {
        FIRST,
        MIDDLE,
        SINGLE,
        END
    }

    /**
     * partOfEvent is false only for SINGLE entries. The four totals are filled only on FIRST and
     * END entries; MIDDLE and SINGLE entries carry nulls.
     */
    private inner class CachedRow(
        var partOfEvent: Boolean, var rowType: RowType,
        var totalCarbs: Float?, var totalCalories: Float?,
        var totalFat: Float?, var totalProtein: Float?
    )

    /**
     * Timestamp in milliseconds of the most recently bound row; getTimestampGmtForView falls back
     * to it when a view's holder has no timestamp.
     */
    var headerTime: Long = 0
        private set

    private val layoutInflater: LayoutInflater = LayoutInflater.from(activity)
    private val calendarGMT = GregorianCalendar()

    /**
     * Shared database helper handed to every DayDataSource and sub-source built in
     * getDataSourceForDay.
     */
    private val dbHelper: GarvelinDatabaseHelper = DatabaseHelper.getHelper(this.activity)
    /**
     * Snapshots read at construction; changeCursor re-reads bloodGlucoseUnits and preferences for
     * each new cursor, while user and preferredOrCountryDefaultWeightUnits keep the values read
     * here.
     */
    private var bloodGlucoseUnits = AppPreferences.getUnitPreferences(activity)
    private var preferences = AppPreferences.getGKPreferences(activity)
    private var user = AppPreferences.getGKUser(activity)
    private var preferredOrCountryDefaultWeightUnits =
        UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(activity, true)

    /**
     * Cache for getDataSourceForDay keyed by the exact Date passed in; changeCursor clears it.
     */
    private val dayDataSources = mutableMapOf<Date, DayDataSource>()
    /**
     * Cursor positions of the events matched by the latest setSelection call; rebuilt from empty
     * on each call.
     */
    private val selectedItems = mutableListOf<Int>()
    private val logger = Logging.getLogger(HistoryAdapter::class.java.simpleName)

    /**
     * List position, header view included, of the top visible row as last reported through
     * updateFirstVisibleItem; bindView compares each row's adjusted position with it to drive the
     * header date.
     */
    private var firstVisibleItem: Int = 0

    /**
     * Column indexes into the current cursor, all resolved by name in changeCursor; they stay 0
     * until that call has run with a non-null cursor.
     */
    private var editableIndex = 0
    private var incompleteIndex = 0
    private var readingUserMealTagIndex = 0
    private var readingDetailedMealTagIndex = 0
    private var readingMeterMealTagIndex = 0
    private var readingBGIndex = 0
    private var eventTableNameIndex = 0
    private var eventTimestampIndex = 0
    private var eventGuidIndex = 0
    private var eventTimeIndex = 0
    private var eventNameIndex = 0
    private var eventManuallyEnteredIndex = 0
    private var insulinTypeIndex = 0
    private var deviceDeliveredIndex = 0
    private var ketoneValueIndex = 0
    private var ketoneHighIndex = 0
    private var medicationUnitsIndex = 0
    private var medicationReferenceIndex = 0
    private var insulinPenGuidIndex = 0
    private var eventValueIndex = 0
    private var notesCommentsIndex = 0
    private var notesStockNotesIndex = 0
    private var exerciseDurationIndex = 0
    private var exerciseIntensityIndex = 0
    private var exerciseCaloriesIndex = 0
    private var foodCarbsIndex = 0
    private var foodCaloriesIndex = 0
    private var foodFatIndex = 0
    private var foodProteinIndex = 0
    private var foodServingQuantityIndex = 0
    private var overrideValueIndex = 0
    private var overrideReferenceCompatiblePenIdIndex = 0
    private var compatiblePenIncrementsIndex = 0
    private var referenceCompatiblePenIdIndex = 0
    private var overriddenAtIndex = 0
    private var imageUrlIndex = 0
    private var foodExternalIdIndex = 0
    private var validicDataIndex = 0
    private var validicSourceIndex = 0
    private var pumpReadingMealTagSourceIndex = 0
    private var pumpReadingTypeIndex = 0
    private var bolusCarbsInputIndex = 0
    private var bolusInsulinDeliveredIndex = 0
    private var bolusInitialDeliveryIndex = 0
    private var bolusExtendedDeliveryIndex = 0
    private var bolusDurationIndex = 0
    private var foodSourceIndex = 0
    private var carbsJsonNameIndex = 0
    private var cgmGuidIndex = 0
    private var biometricDataManualIndex = 0
    private var biometricDataSourceIndex = 0
    private var weightValueIndex = 0
    private var bloodPressureSystolicIndex = 0
    private var bloodPressureDiastolicIndex = 0
    private var bloodPressureHeartRateIndex = 0
    private var a1cValueIndex = 0
    private var insulinPenAlarmTypeIndex = 0
    private var insulinPenAlarmErrorCodeIndex = 0
    private var acceptedPrimeIndex = 0
    private var suspectedPrimeIndex = 0
    private var bolusInsulinProgrammedIndex = 0
    private var bolusBloodGlucoseInputIndex = 0
    private var bolusInsulinRecommendationForCorrectionIndex = 0
    private var bolusInsulinRecommendationForCarbsIndex = 0
    private var bolusInsulinOnBoardIndex = 0

    /**
     * Medication references keyed by event guid, so rebinding a row while scrolling does not
     * repeat the database or repository lookup. Insulins with an overridden compatible pen are
     * written here in bindView before the shared lookup reads the map.
     */
    private val medicationReferenceCache = mutableMapOf<String, GKMedicationReference>()

    /**
     * Both are set by the host: listHasHeader shifts cursor positions by one so they match list
     * positions when the list has a header view, and scrolledProgramatically hides the day header
     * of the row being scrolled to.
     */
    var listHasHeader: Boolean = false
    var scrolledProgramatically: Boolean = false
    /**
     * Set when a bound row starts a new day compared with the row before it, and reset whenever
     * the row at the first visible position is bound.
     */
    private var isMoreThanOneDay = false

    /**
     * Both flags stay ENABLED until setSelection supplies values; historyListFeatureFlag is handed
     * to medication rows, and notesAddEventFeatureFlag decides whether reading rows open the
     * add-event screen.
     */
    private var historyListFeatureFlag: FeatureFlag = FeatureFlag.ENABLED
    private var notesAddEventFeatureFlag: FeatureFlag = FeatureFlag.ENABLED

    /**
     * Returning false makes the list consult isEnabled for each position instead of treating every
     * row as enabled.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    /**
     * calendarGMT gets the GMT zone once here; showSectionHeaderAndStatsSwiper later loads each
     * header date into it.
     */
    init {
        calendarGMT.timeZone = DateUtil.TIME_ZONE_GMT
    }

    /**
     * Reads a nullable column typed by the reified T, checking isNull first because the plain
     * Cursor getters return values such as 0 for SQL NULL, which would hide a missing value. Only
     * String, Int, Long, Float and Double are supported; another T throws
     * IllegalArgumentException, but only when the column holds a value, since a NULL returns null
     * before the type is checked.
     */
    private inline fun <reified T> getValueOrNull(cursor: Cursor, index: Int): T? {
        if (cursor.isNull(index)) {
            return null
        }
        return when (T::class) {
            String::class -> cursor.getString(index) as T
            Int::class -> cursor.getInt(index) as T
            Long::class -> cursor.getLong(index) as T
            Float::class -> cursor.getFloat(index) as T
            Double::class -> cursor.getDouble(index) as T
            else -> throw IllegalArgumentException("Unsupported type: " + T::class.simpleName)
        }
    }

    /**
     * Every row shares one type, matching getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return ITEM_TYPE_READING
    }

    /**
     * The table_name column of the current row picks which model is built; the model is bound to
     * the holder, stored as a view tag for the click listeners, and its date then decides the day
     * header. A table name that matches no branch leaves eventDate null, so the holder's
     * timestamp, position and header are not updated for that row.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Every view from newView carries its HistoryViewHolder under R.id.tag_holder; the cast
        // throws for a view without one.
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        val position = cursor.position
        // A hit means this food row was already placed by an earlier cacheFoodTotal call, either
        // as the start of a run or as a later member of one.
        var cachedRow: CachedRow? = rowCache.get(position)

        val tableName = cursor.getString(eventTableNameIndex)
        var eventDate: Date? = null
        // Clears any listener a recycled view still carries from its previous row; branches that
        // set none of their own, such as ketones and GKValidic* rows, are left without a row
        // listener.
        view.setOnClickListener(null)

        // Food totals are computed before any branch reads columns, because cacheFoodTotal walks
        // the cursor forward and moves it back to this row before returning.
        if (cachedRow == null && "foods".equals(tableName, true)) {
            cachedRow = cacheFoodTotal(cursor, position)
        }
        val eventGuid = cursor.getString(eventGuidIndex)

        if ("meterreadings".equals(tableName, true)) {
            val reading = GKReading().apply {
                bg = cursor.getInt(readingBGIndex)
                meterMealTag = cursor.getInt(readingMeterMealTagIndex)
                userMealTag = cursor.getInt(readingUserMealTagIndex)
                // NULL gives no detailed tag; a stored name matching no DetailedTag constant makes
                // valueOf throw IllegalArgumentException.
                val nullableTag = if (cursor.isNull(readingDetailedMealTagIndex)) {
                    null
                } else {
                    cursor.getString(readingDetailedMealTagIndex)
                }

                detailedMealTag = nullableTag?.let { tag ->
                    GKReading.DetailedTag.valueOf(tag)
                }
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
            }
            eventDate = reading.timestampGMT
            bindReadingView(view, reading)
            view.setTag(R.id.tag_reading, reading)
        } else if ("foods".equals(tableName, true) || "gkcgmcarbsevent".equals(tableName, true)) {
            // CGM carbs rows reuse GKFood: the name is fixed to Food, carbs come from the cgmCarbs
            // column, the source from cgmDeviceGuid, and externalId is set to cgm_carbs_id, the
            // marker that bindFoodView and EventOnClickListener check.
            val isCgmCarbsEvent = "gkcgmcarbsevent".equals(tableName, true)
            val food = GKFood().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                name = if (isCgmCarbsEvent) "Food" else cursor.getString(eventNameIndex)
                carbs = cursor.getFloat(if (isCgmCarbsEvent) carbsJsonNameIndex else foodCarbsIndex)
                manuallyEnteredText = cursor.getInt(eventManuallyEnteredIndex) > 0
                imageUrl = cursor.getString(imageUrlIndex)
                externalId = if (isCgmCarbsEvent) "cgm_carbs_id" else cursor.getString(foodExternalIdIndex)
                source = cursor.getString(if (isCgmCarbsEvent) cgmGuidIndex else foodSourceIndex)
                servingQuantity = cursor.getFloat(foodServingQuantityIndex)
            }
            eventDate = food.timestampGMT
            bindFoodView(view, food)
            // Only members of a run of two or more foods take the grouped layout; SINGLE rows, and
            // CGM carbs rows which never get a cache entry, show their own time, hide the totals
            // panel and keep the bottom divider visible.
            if (cachedRow != null && cachedRow.partOfEvent) {
                bindTotalFoodView(cachedRow, view)
            } else {
                view.findViewById<View>(R.id.history_food_time).visibility = View.VISIBLE
                view.findViewById<View>(R.id.total_carbs_linear_layout).visibility = View.GONE
                val bottomDivider = view.getTag(R.id.tag_holder) as HistoryViewHolder
                bottomDivider.bottomDivider?.visibility = View.VISIBLE
            }

            view.setTag(R.id.tag_event, food)
        } else if ("injectable_medications".equals(tableName, true)
            || "insulins".equals(tableName, true)
            || "oral_medications".equals(tableName, true)
            || "other_medications".equals(tableName, true)
        ) {
            // Only insulins read the extra insulin columns; the other three medication tables just
            // pick the subclass, and all four then share the common fields set below.
            val medication: GKMedication = when {
                "injectable_medications".equals(tableName, true) -> {
                    GKInjectableMedication()
                }
                "insulins".equals(tableName, true) -> {
                    val insulin = GKInsulin().apply {
                        insulinType = MedicationConstants.InsulinType.getFromString(cursor.getString(insulinTypeIndex))
                        // incomplete and editable become true only for a stored 1, so NULL and any
                        // other value give false; acceptedPrime and suspectedPrime below keep NULL
                        // as null and treat any positive value as true.
                        incomplete = getValueOrNull<Int>(cursor, incompleteIndex) == 1
                        editable = getValueOrNull<Int>(cursor, editableIndex) == 1
                        overrideValue = getValueOrNull<Float>(cursor, overrideValueIndex)
                        overriddenAt = getValueOrNull<String>(cursor, overriddenAtIndex)
                        overrideReferenceCompatiblePenId = getValueOrNull<String>(cursor, overrideReferenceCompatiblePenIdIndex)
                        compatiblePenIncrements = getValueOrNull<Int>(cursor, compatiblePenIncrementsIndex)
                        referenceCompatiblePenId = getValueOrNull<String>(cursor, referenceCompatiblePenIdIndex)
                        acceptedPrime = if (cursor.isNull(acceptedPrimeIndex)) {
                            null
                        } else {
                            cursor.getInt(acceptedPrimeIndex) > 0
                        }
                        suspectedPrime = if (cursor.isNull(suspectedPrimeIndex)) {
                            null
                        } else {
                            cursor.getInt(suspectedPrimeIndex) > 0
                        }
                        deviceDelivered = cursor.getInt(deviceDeliveredIndex) != 0
                    }
                    // Writing the override reference into the cache before the shared lookup below
                    // means that lookup finds it and never queries the reference named in the
                    // medicationReference column. eventGuid!! throws when the row has no _id.
                    if (insulin.isCompatiblePenOverridden) {
                        medicationReferenceCache[eventGuid!!] = getOverriddenMedicationReference(insulin, view.context)
                    }
                    insulin
                }
                "oral_medications".equals(tableName, true) -> {
                    GKOralMedication()
                }
                "other_medications".equals(tableName, true) -> {
                    GKOtherMedication()
                }
                else -> throw NullPointerException()
            }
            medication.apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                name = cursor.getString(eventNameIndex)
                units = cursor.getString(medicationUnitsIndex)
                insulinPenGuid = cursor.getString(insulinPenGuidIndex)
                value = cursor.getDouble(eventValueIndex)
                manuallyEnteredText = cursor.getInt(eventManuallyEnteredIndex) > 0
                // A cache hit skips the database; a missing or failed lookup returns null and is
                // not cached, so it is tried again on every bind of that row.
                guid?.let { guid ->
                    this.medicationReference = medicationReferenceCache[guid] ?: run {
                        val medReference = getMedicationReferenceFromCursor(context, cursor)
                        if (medReference != null) {
                            medicationReferenceCache[guid] = medReference
                        }
                        medReference
                    }
                }

            }
            eventDate = medication.timestampGMT
            bindMedicationView(view, medication)
            view.setTag(R.id.tag_event, medication)
        } else if ("exercises".equals(tableName, true)) {
            val exercise = GKExercise().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                name = cursor.getString(eventNameIndex)
                duration = cursor.getInt(exerciseDurationIndex)
                intensity = cursor.getInt(exerciseIntensityIndex)
                caloriesBurned = cursor.getInt(exerciseCaloriesIndex)
            }
            eventDate = exercise.timestampGMT
            bindExerciseView(view, exercise)
            holder.resetVisibility(holder.exerciseLayout)
            view.setTag(R.id.tag_event, exercise)
        } else if ("notes".equals(tableName, true)) {
            val note = GKNote().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                comments = cursor.getString(notesCommentsIndex)
                stockNotes = cursor.getLong(notesStockNotesIndex)
            }
            eventDate = note.timestampGMT
            bindCommentView(view, note)
            holder.resetVisibility(holder.commentNewLayout)
            view.setTag(R.id.tag_event, note)
        } else if ("validic_biometric_measurement".equals(tableName, true) || "validic_fitness".equals(tableName, true)
            || "validic_weight".equals(tableName, true) || "validic_routine".equals(tableName, true)
        ) {
            // GKValidic* rows get a white background in place of the drawable set in newView.
            view.setBackgroundColor(Color.WHITE)
            val validicObject: GKValidicObject = when {
                "validic_biometric_measurement".equals(tableName, true) -> {
                    GKValidicBiometricMeasurement()
                }
                "validic_fitness".equals(tableName, true) -> {
                    GKValidicFitness()
                }
                "validic_weight".equals(tableName, true) -> {
                    GKValidicWeight()
                }
                else -> {
                    GKValidicRoutine()
                }
            }
            validicObject.apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                data = cursor.getString(validicDataIndex)
                source = cursor.getString(validicSourceIndex)
            }
            eventDate = validicObject.timestampGMT
            // Routines use their own layout and binder; the other three subtypes share the validic
            // layout.
            if (validicObject is GKValidicRoutine) {
                bindValidicRoutine(view, validicObject)
                holder.resetVisibility(holder.routineLayout)
            } else {
                bindValidicView(view, validicObject)
                holder.resetVisibility(holder.validicLayout)
            }
            view.setTag(R.id.tag_event, validicObject)
        } else if ("pump_readings".equals(tableName, true)) {
            val reading = GKPumpReading().apply {
                guid = eventGuid
                pumpTimestamp = Date(cursor.getLong(eventTimestampIndex))
                value = cursor.getInt(readingBGIndex)
                // Meal tag, type and meal tag source are stored as enum ordinals, so each column
                // value indexes values() directly; reordering those enum constants changes how
                // stored rows read, and a value outside the range throws.
                mealTag =
                    GKPumpReading.MealTag.values()[cursor.getInt(readingMeterMealTagIndex)]
                type = GKPumpReading.Type.values()[cursor.getInt(pumpReadingTypeIndex)]
                mealTagSource =
                    GKPumpReading.MealTagSource.values()[cursor.getInt(pumpReadingMealTagSourceIndex)]
            }
            eventDate = reading.pumpTimestamp
            bindPumpReadingView(view, reading)
            view.setTag(R.id.tag_event, reading)
            view.setTag(R.id.tag_reading, reading)
        } else if ("boluses".equals(tableName, true)) {
            val bolus = GKBolus().apply {
                guid = eventGuid
                pumpTimestamp = Date(cursor.getLong(eventTimestampIndex))
                carbsInput = cursor.getFloat(bolusCarbsInputIndex)
                insulinDelivered = cursor.getFloat(bolusInsulinDeliveredIndex)
                insulinProgrammed = cursor.getFloat(bolusInsulinProgrammedIndex)
            }
            eventDate = bolus.pumpTimestamp
            // Boluses and extended boluses bind through the holder with the user, set no row
            // listener here, and have no day-specific logic beyond the shared header step below.
            holder.bindBolus(view, bolus, user)
            view.setTag(R.id.tag_event, bolus)
        } else if ("extended_boluses".equals(tableName, true)) {
            val bolus = GKExtendedBolus().apply {
                guid = eventGuid
                pumpTimestamp = Date(cursor.getLong(eventTimestampIndex))
                carbsInput = cursor.getFloat(bolusCarbsInputIndex)
                insulinDelivered = cursor.getFloat(bolusInsulinDeliveredIndex)
                // Both delivery parts are reset to null and set only for non-NULL columns, so a
                // missing part stays null instead of becoming 0.
                initialDelivery = null
                if (!cursor.isNull(bolusInitialDeliveryIndex)) {
                    initialDelivery = cursor.getFloat(bolusInitialDeliveryIndex)
                }
                extendedDelivery = null
                if (!cursor.isNull(bolusExtendedDeliveryIndex)) {
                    extendedDelivery = cursor.getFloat(bolusExtendedDeliveryIndex)
                }
                extendedBolusDuration =  cursor.getFloat(bolusDurationIndex)
            }
            eventDate = bolus.pumpTimestamp
            holder.bindBolus(view, bolus, user)
            view.setTag(R.id.tag_event, bolus)
        } else if ("weights".equals(tableName, true)) {
            val biometricData = GKWeight().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                manual = cursor.getInt(biometricDataManualIndex) > 0
                source = cursor.getString(biometricDataSourceIndex)
                value = cursor.getInt(weightValueIndex)
            }
            eventDate = biometricData.timestampGMT
            bindBiometricDataView(view, biometricData)
            holder.resetVisibility(holder.biometricDataLayout)
            view.setTag(R.id.tag_event, biometricData)
        } else if ("bloodPressures".equals(tableName, true)) {
            val biometricData = GKBloodPressure().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                manual = cursor.getInt(biometricDataManualIndex) > 0
                source = cursor.getString(biometricDataSourceIndex)
                systolic = cursor.getInt(bloodPressureSystolicIndex)
                diastolic = cursor.getInt(bloodPressureDiastolicIndex)
                heartRate = cursor.getInt(bloodPressureHeartRateIndex)
            }
            eventDate = biometricData.timestampGMT
            bindBiometricDataView(view, biometricData)
            holder.resetVisibility(holder.biometricDataLayout)
            view.setTag(R.id.tag_event, biometricData)
        } else if ("a1cs".equals(tableName, true)) {
            val biometricData = GKA1C().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                manual = cursor.getInt(biometricDataManualIndex) > 0
                source = cursor.getString(biometricDataSourceIndex)
                value = cursor.getInt(a1cValueIndex)
            }
            eventDate = biometricData.timestampGMT
            bindBiometricDataView(view, biometricData)
            holder.resetVisibility(holder.biometricDataLayout)
            view.setTag(R.id.tag_event, biometricData)
        } else if ("insulin_pen_alarms".equals(tableName, true)) {
            val insulinPenAlarm = GKInsulinPenAlarm().apply {
                guid = eventGuid
                timestamp = Date(cursor.getLong(eventTimestampIndex))
                // The alarm type is stored as a serialized blob; the cast throws
                // ClassCastException if the blob deserializes to another type.
                type = deserializeFromBlob(cursor.getBlob(insulinPenAlarmTypeIndex)) as GKInsulinPenAlarm.Type
                errorCode = if (cursor.isNull(insulinPenAlarmErrorCodeIndex)) null else cursor.getInt(insulinPenAlarmErrorCodeIndex)
            }
            eventDate = insulinPenAlarm.timestamp
            bindInsulinPenAlarmView(view, insulinPenAlarm)
            holder.resetVisibility(holder.insulinPenAlarmLayout)
            view.setTag(R.id.tag_event, insulinPenAlarm)
        } else if ("ketonereadings".equals(tableName, true)) {
            val ketone = GKKetone().apply {
                guid = eventGuid
                timestampGMT = Date(cursor.getLong(eventTimestampIndex))
                valueMmoll = cursor.getFloat(ketoneValueIndex)
                isHigh = cursor.getInt(ketoneHighIndex) > 0
            }
            eventDate = ketone.timestampGMT
            bindKetoneView(view, ketone)
            view.setTag(R.id.tag_reading, ketone)
        }

        // Every branch that built a model sets eventDate; the holder then records the date and
        // cursor position read back by getTimestampGmtForView and getCursorPositionForView.
        eventDate?.let { date ->
            holder.timestampGmt = date
            holder.cursorPosition = cursor.position
            holder.linHeader?.setBackgroundColor(Color.WHITE)

            // Adds one when the list has a header view so the value is comparable with list
            // positions; for example cursor row 4 under a header is list position 5, and is
            // reported when firstVisibleItem is 5.
            val adjustedItemPosition = if (listHasHeader) cursor.position + 1 else cursor.position
            headerTime = date.time

            // If we've scrolled to an event, set the header date to its date
            if (adjustedItemPosition == firstVisibleItem) {
                headerDateChangeListener.onHeaderDateChange(LocalizedDateUtil.formatDayOfWeekWithYear(date))
                // A new top row restarts the day-change tracking that the header branches below
                // may set again.
                isMoreThanOneDay = false
            }

            if (adjustedItemPosition == 0) {
                // This is the first item in the list
                hideSectionHeader(view)
            } else if (adjustedItemPosition == firstVisibleItem && scrolledProgramatically) {
                // Special case where we are scrolling to an item and the section date is the item in focus
                hideSectionHeader(view)
            } else if (!cursor.moveToPrevious()) {
                // With no previous row, the header is shown through DeferredAction rather than
                // inline.
                DeferredAction.execute {
                    showSectionHeaderAndStatsSwiper(view, date)
                }
            } else {
                try {
                    // Reads the previous row's timestamp while the cursor sits one row back; the
                    // catch keeps a failed read from skipping the moveToNext after it.
                    val previousDate = Date(cursor.getLong(eventTimestampIndex))
                    if (DateUtil.compareDaysGMT(previousDate, date) == 0) {
                        // Previous day is the same.
                        hideSectionHeader(view)
                    } else {
                        // Previous day is different. Show the date header.
                        showSectionHeaderAndStatsSwiper(view, date)
                        isMoreThanOneDay = true
                    }
                } catch (e: Exception) {
                    logger.e(Logging.Tags.NONE, "Error parsing reading date", e)
                }

                // Move the cursor back to what it was.
                cursor.moveToNext()
            }
        }
    }

    override fun getViewTypeCount(): Int {
        return VIEW_TYPE_COUNT
    }

    /**
     * Collapses the day header of a row whose date matches the row before it, or of the first or
     * scrolled-to row.
     */
    private fun hideSectionHeader(view: View) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.linHeader?.visibility = View.GONE
    }

    /**
     * Groups the foods whose timestamps fall in the same minute as row pos, scanning forward only
     * and stopping at the first row in another minute or at the last row. Every food in the run is
     * first cached as MIDDLE; then the first becomes FIRST and the last END, both holding the
     * totals, while a run of one becomes SINGLE. Example: foods at rows 5, 6 and 7 in one minute
     * and row 8 a minute later give FIRST at 5, MIDDLE at 6 and END at 7. Rows of other tables
     * within the minute are stepped over without an entry.
     */
    private fun cacheFoodTotal(cursor: Cursor, pos: Int): CachedRow {
        var totalCarbs: Float? = null
        var totalCalories: Float? = null
        var totalFat: Float? = null
        var totalProtein: Float? = null
        var counter = 0
        val firstDate = Date(cursor.getLong(eventTimestampIndex))
        var position = pos
        var latest = 0
        var curDate = firstDate
        // Each row's minute is compared with the first row's; row pos always passes, so it is
        // counted on the first pass.
        while (DateUtil.areSameMinute(firstDate, curDate)) {
            if ("foods".equals(cursor.getString(eventTableNameIndex), ignoreCase = true)) {
                // The first carb value is kept as read, and each later one goes through
                // formatAndRoundNumberAsFloat with one decimal before being added; if that turns
                // 12.34 into 12.3, then 10.0, 12.34 and 5.0 total 27.3. A total stays null while
                // no food in the run has that value, and bindTotalFoodView then shows the
                // placeholder.
                if (!cursor.isNull(foodCarbsIndex)) {
                    val temp = cursor.getFloat(foodCarbsIndex)
                    totalCarbs = if (totalCarbs == null) {
                        temp
                    } else {
                        totalCarbs + InputUtility.formatAndRoundNumberAsFloat(temp, 1)
                    }
                }
                // Calories and fat are summed exactly as read, with no rounding.
                if (!cursor.isNull(foodCaloriesIndex)) {
                    val temp = cursor.getFloat(foodCaloriesIndex)
                    totalCalories = if (totalCalories == null) {
                        temp
                    } else {
                        totalCalories + temp
                    }
                }
                if (!cursor.isNull(foodFatIndex)) {
                    val temp = cursor.getFloat(foodFatIndex)
                    totalFat = if (totalFat == null) {
                        temp
                    } else {
                        totalFat + temp
                    }
                }
                if (!cursor.isNull(foodProteinIndex)) {
                    val temp = cursor.getFloat(foodProteinIndex)
                    // Every protein value, the first one included, goes through
                    // formatAndRoundNumberAsFloat with zero decimals before it is added.
                    val newTemp = InputUtility.formatAndRoundNumberAsFloat(temp, 0)
                    totalProtein = if (totalProtein == null) {
                        newTemp
                    } else {
                        totalProtein + newTemp
                    }
                }
                // The cache keys are cursor positions, so they line up with adapter positions.
                rowCache.put(position, CachedRow(true, RowType.MIDDLE, null, null, null, null))
                latest = position
                counter++
            }
            // Stopping at isLast keeps position on the last row and stops moveToNext from running
            // past the end; otherwise position advances in step with the cursor.
            if (cursor.isLast) {
                break
            } else {
                position++
            }
            cursor.moveToNext()
            curDate = Date(cursor.getLong(eventTimestampIndex))
        }

        // counter is at least 1 because bindView calls this only for a foods row, so a count of
        // one means latest equals pos.
        if (counter == 1) {
            rowCache.put(latest, CachedRow(false, RowType.SINGLE, null, null, null, null))
        } else {
            rowCache.put(pos, CachedRow(true, RowType.FIRST, totalCarbs, totalCalories, totalFat, totalProtein))
            rowCache.put(latest, CachedRow(true, RowType.END, totalCarbs, totalCalories, totalFat, totalProtein))
        }
        // Returns the cursor to the row bindView is binding, since its columns are read right
        // after this call.
        cursor.moveToPosition(pos)

        // Returns the final entry for pos, which replaced the MIDDLE placeholder written in the
        // loop.
        return rowCache.get(pos)
    }

    @Suppress("CodeBlock2Expr")
    private fun bindTotalFoodView(cachedRow: CachedRow, view: View) {
        if (cachedRow.rowType == RowType.FIRST || cachedRow.rowType == RowType.SINGLE) {
            view.findViewById<View>(R.id.history_food_time).visibility = View.VISIBLE
        } else if (cachedRow.rowType == RowType.MIDDLE || cachedRow.rowType == RowType.END) {
            view.findViewById<HistoryRowTimeView>(R.id.history_food_time).setTime("")
        }
        if (cachedRow.rowType == RowType.END) {
            view.findViewById<View>(R.id.total_carbs_linear_layout).visibility = View.VISIBLE
            // Carbs show one decimal and the other totals none; with the # patterns, 27.3 carbs
            // shows as 27.3 plus the gram unit, while 27.0 shows as 27.
            view.findViewById<TextView>(R.id.total_carbs).text = getTotalGramString(cachedRow.totalCarbs, true)
            view.findViewById<TextView>(R.id.total_calories).text = getStringFromFloatValue(cachedRow.totalCalories, false)
            view.findViewById<TextView>(R.id.total_fat).text = getTotalGramString(cachedRow.totalFat, false)
            view.findViewById<TextView>(R.id.total_protein).text = getTotalGramString(cachedRow.totalProtein, false)
            val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
            holder.bottomDivider?.visibility = View.VISIBLE
            // The totals panel gets no listener of its own.
            view.findViewById<View>(R.id.total_carbs_linear_layout).setOnClickListener(null)
        } else {
            view.findViewById<View>(R.id.total_carbs_linear_layout).visibility = View.GONE
            val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
            holder.bottomDivider?.visibility = View.INVISIBLE
        }
    }

    /**
     * A null total shows only the placeholder string, without the gram unit.
     */
    private fun getTotalGramString(v: Float?, showOneDecimal: Boolean): String {
        return if (v == null) {
            activity.getString(R.string.value_placeholder)
        } else {
            String.format("%s%s", getStringFromFloatValue(v, showOneDecimal), activity.getString(R.string.gram_unit))
        }
    }

    /**
     * #.# keeps at most one decimal and # none, using the DecimalFormat supplied by LocaleUtility;
     * a null value shows the placeholder string.
     */
    private fun getStringFromFloatValue(v: Float?, showOneDecimal: Boolean): String {
        if (v == null) {
            return activity.getString(R.string.value_placeholder)
        } else {
            return LocaleUtility.getDecimalFormat(if (showOneDecimal) "#.#" else "#").format(v)
        }
    }

    /**
     * Shows the day header with the date formatted as day of week with year, for the first row of
     * each day.
     */
    private fun showSectionHeaderAndStatsSwiper(view: View, date: Date) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder

        calendarGMT.time = date
        holder.lblDateTime?.text = LocalizedDateUtil.formatDayOfWeekWithYear(date)
        holder.linHeader?.visibility = View.VISIBLE
    }

    /**
     * Readings get two listeners: ReadingOnClickListener on the whole row, only when detailed tags
     * or the notes add-event flag are on, and a holder listener that, when rows are clickable,
     * shows dialog 0 with the reading guid, user meal tag and is_gk_reading true. The same
     * condition, and detailedTagsEnabled, are also passed to the holder.
     */
    private fun bindReadingView(view: View, reading: GKReading) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.timestampGmt = reading.timestamp
        view.isClickable = true
        view.isFocusable = true
        if (detailedTagsEnabled || notesAddEventFeatureFlag == FeatureFlag.ENABLED) {
            view.setOnClickListener(ReadingOnClickListener())
        }
        holder.bindReadingView(view, reading, preferences, bloodGlucoseUnits, OnClickListener {
            if (enableRowClicking) {
                val bundle = Bundle()
                bundle.putString("com.garvelin.logbook.reading_id", reading.guid)
                bundle.putInt("com.garvelin.logbook.meal_tag", reading.getUserMealTag())
                bundle.putBoolean("com.garvelin.logbook.is_gk_reading", true)
                activity.showDialogWithArgs(0, bundle)
                activity.disableViewTemporarily(it)
            }
        }, detailedTagsEnabled || notesAddEventFeatureFlag == FeatureFlag.ENABLED, detailedTagsEnabled)
    }

    /**
     * Fills the holder's bolus calculation texts, the recommended units formatted with a valid
     * decimal separator and the formatted time, and sets an EventOnClickListener with the Exercise
     * event type.
     */
    private fun bindBolusCalculationView(view: View, reading: GKBolus) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(EventOnClickListener("Exercise"))
        holder.bolusCalculationText?.text = activity.getString(R.string.hedia_bolus_calculation_history, activity.getString(R.string.hedia))
        holder.bolusCalculationDetails?.text = activity.getString(R.string.hedia_suggested_units, InputUtility.getValueWithValidDecimalSeparator(reading.recommendedUnits))
        holder.bolusCalculationTimeView?.setTime(LocalizedDateUtil.formatDateTime(view.context, reading.timestamp))
    }

    /**
     * Binds pump readings like bindReadingView, except that only the notes add-event flag enables
     * the row listener, and the holder's dialog receives the pump meal tag with is_gk_reading
     * false.
     */
    private fun bindPumpReadingView(view: View, reading: GKPumpReading) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.timestampGmt = reading.timestamp
        view.isClickable = true
        view.isFocusable = true
        if (notesAddEventFeatureFlag == FeatureFlag.ENABLED) {
            view.setOnClickListener(ReadingOnClickListener())
        }
        holder.bindReadingView(view, reading, preferences, bloodGlucoseUnits, OnClickListener {
            if (enableRowClicking) {
                val bundle = Bundle()
                bundle.putString("com.garvelin.logbook.reading_id", reading.guid)
                bundle.putInt("com.garvelin.logbook.meal_tag", reading.getMealTag())
                bundle.putBoolean("com.garvelin.logbook.is_gk_reading", false)
                activity.showDialogWithArgs(0, bundle)
                activity.disableViewTemporarily(it)
            }
        }, notesAddEventFeatureFlag == FeatureFlag.ENABLED)
    }

    /**
     * Opens a screen for the model under R.id.tag_reading: with detailed tags on, a GKReading goes
     * to DetailedMealTagActivity, and every other case opens the add-event screen,
     * RedesignAddEventActivity when isRedesign holds and AddEventActivity otherwise, on the notes
     * quick-add type at the reading's time. Any tag that is not a GKReading is cast to
     * GKPumpReading, so rows using this listener must store one of those two types.
     */
    private inner class ReadingOnClickListener : OnClickListener {
        override fun onClick(v: View) {
            if (!enableRowClicking) return

            val tag = v.getTag(R.id.tag_reading)
            if (tag == null) {
                return
            }

            val isGkReading = tag is GKReading
            val date = if (isGkReading) (tag as GKReading).timestampGMT else (tag as GKPumpReading).pumpTimestamp

            if (detailedTagsEnabled && isGkReading) {
                val intent = Intent(activity, DetailedMealTagActivity::class.java).apply {
                    putExtra("num_readings", tag as Parcelable)
                }
                activity.startActivity(intent)
            } else {
                val classToUse : Class<out Activity> = if (isRedesign(activity)) {
                    RedesignAddEventActivity::class.java
                } else {
                    AddEventActivity::class.java
                }
                val addEventIntent = Intent(
                    activity,
                    classToUse
                ).apply {
                    putExtra("radial_menu_closed_date", Date())
                    putExtra("source", "History")
                    putExtra("date", date)
                    putExtra("quickAddType", AddEvent.Type.NOTES)
                    putExtra("from_history", true)
                }

                // The result comes back to the host activity under REQUEST_QUICK_ADD.
                activity.startActivityForResult(addEventIntent, IntentConstants.REQUEST_QUICK_ADD)
            }

            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
            // Both paths share the transition and the temporary disable of the tapped row.
            activity.disableViewTemporarily(v)
        }

    }

    /**
     * Opens InsulinPenAlarmDetailsActivity for a GKInsulinPenAlarm tag; the title and long text
     * are added only when the alarm has a type, while the formatted date and the skin are always
     * added.
     */
    private inner class InsulinPenAlarmListener : OnClickListener {
        override fun onClick(v: View) {
            if (!enableRowClicking) return
            val event = v.getTag(R.id.tag_event) ?: return
            if (event is GKInsulinPenAlarm) {
                val intent = Intent(activity, InsulinPenAlarmDetailsActivity::class.java)
                val type = event.type
                if (type != null) {
                    intent.putExtra("insulinPenAlarmTitle", InsulinPenHelper.getAlarmTitle(activity, type))
                    intent.putExtra("insulinPenAlarmText", type.longText(activity, event.errorCode))
                }
                intent.putExtra("insulinPenAlarmDate", LocalizedDateUtil.formatPenAlarmForDetailsView(v.context, event.timestamp))
                intent.putExtra("skin", activity.skin)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
            }
        }
    }

    /**
     * Linear scan from the first row for the first row on the same day as timestamp, returning its
     * cursor position, or -1 when there is no cursor, it is closed or empty, or no day matches.
     * The adapter's own cursor is left where the scan stopped; CursorAdapter moves it to the right
     * row before each bindView.
     */
    fun getItemPosition(timestamp: Date): Int {
        val cursor = cursor
        if (cursor == null || cursor.isClosed) {
            return -1
        }

        var moved: Boolean = cursor.moveToFirst()
        while (!cursor.isClosed && !cursor.isAfterLast && moved) {
            val curTimestamp = Date(cursor.getLong(eventTimestampIndex))
            if (DateUtil.isSameDay(timestamp, curTimestamp)) {
                val cursorPosition = cursor.position
                logger.d(Logging.Tags.NONE, "Found timestamp at position $cursorPosition")
                return cursorPosition
            }
            cursor.moveToNext()
        }
        return -1
    }

    /**
     * Scans from firstPosition, or from the first row when it is null, for the row whose _id
     * equals guid; rows before firstPosition are never checked, and a firstPosition outside the
     * cursor makes moveToPosition fail so the result is -1.
     */
    fun getItemPosition(guid: String, firstPosition: Int?): Int {
        val cursor = cursor ?: return -1

        val moved: Boolean = if (firstPosition == null) {
            cursor.moveToFirst()
        } else {
            cursor.moveToPosition(firstPosition)
        }
        while (moved && !cursor.isAfterLast) {
            if (cursor.getString(eventGuidIndex) == guid) {
                val cursorPosition = cursor.position
                logger.d(Logging.Tags.NONE, "Found guid at position $cursorPosition")
                return cursorPosition
            }
            cursor.moveToNext()
        }

        return -1
    }

    @Suppress("unused")
    fun getNearestPositionToDate(timestamp: Date): Int {
        val cursor = cursor ?: return -1

        if (cursor.isClosed) {
            return -1
        }

        var moved: Boolean = cursor.moveToFirst()
        if (!moved) {
            return -1
        }

        val firstTimestamp = Date(cursor.getLong(eventTimestampIndex))
        var lastTimestamp = firstTimestamp
        while (!cursor.isClosed && moved) {
            val currentTimestamp = Date(cursor.getLong(eventTimestampIndex))
            val cursorPosition = cursor.position

            // Returns at once for a row on the same day, or at row 0 when timestamp is later than
            // the first row.
            if (DateUtil.isSameDay(timestamp, currentTimestamp) || timestamp.after(currentTimestamp) && cursor.isFirst) {
                logger.d(Logging.Tags.NONE, "Found timestamp at position $cursorPosition")
                return cursorPosition
            } else if (timestamp.after(currentTimestamp) && timestamp.before(lastTimestamp)) {
                // Example: with a one-day gap to the previous row and a two-day gap to the current
                // row, position minus 1 is returned; with gaps of two and one, or equal gaps, the
                // current position is returned.
                val lastDaysDiff = DateUtil.getDifferenceInDaysGMT(timestamp, lastTimestamp)
                val currentDaysDiff = DateUtil.getDifferenceInDaysGMT(timestamp, currentTimestamp)
                logger.d(Logging.Tags.NONE, "Found timestamp at position $cursorPosition")
                // Check which of current timestamp and last timestamps is the nearest.
                return if (currentDaysDiff > lastDaysDiff) {
                    cursorPosition - 1
                } else {
                    cursorPosition
                }
            }

            // A copy, so lastTimestamp does not share the Date object read for the current row.
            lastTimestamp = Date(currentTimestamp.time)
            moved = cursor.moveToNext()
        }

        // Reached when timestamp is earlier than every row and on no row's day.
        return -1
    }

    /**
     * Returns the position recorded by bindView; the cast throws if the view carries no holder.
     */
    fun getCursorPositionForView(v: View): Int {
        val holder = v.getTag(R.id.tag_holder) as HistoryViewHolder
        return holder.cursorPosition
    }

    /**
     * Falls back to headerTime, the date of the last bound row, when the view has no holder or its
     * holder has no timestamp yet.
     */
    fun getTimestampGmtForView(v: View): Date {
        val holder = v.getTag(R.id.tag_holder) as? HistoryViewHolder
        holder?.timestampGmt?.let { return it }
        return Date(headerTime)
    }

    /**
     * Stores both feature flags for later binds, then rebuilds selectedItems by searching each
     * event's guid from startPos, skipping events that are not found. notifyDataSetChanged rebinds
     * the rows so the new flags and selection take effect, and the listener is called only when at
     * least one event matched.
     */
    fun setSelection(guids: List<GKObject>?, startPos: Int, tempoFeatureFlag: FeatureFlag, notesFeatureFlag: FeatureFlag) {
        historyListFeatureFlag = tempoFeatureFlag
        notesAddEventFeatureFlag = notesFeatureFlag
        selectedItems.clear()
        // Only the first matching event is reported to the selection listener
        var selectedEvent: GKObject? = null

        guids?.forEach { event: GKObject ->
            val index = getItemPosition(event.guid, startPos)

            if (index != -1) {
                selectedItems.add(index)
                selectedEvent = selectedEvent ?: event
            }
        }

        notifyDataSetChanged()
        selectedEvent?.let {
            selectionChangeListener?.onSelectionSet(it)
        }
    }

    /**
     * Looks up the reference of the overriding compatible pen through penInsulinDoseRepository;
     * runBlocking holds the calling thread, here the bind, until the suspend call returns. When
     * none is found, a new reference branded with the insulin string is returned, so bindView
     * always has a value to cache.
     */
    private fun getOverriddenMedicationReference(insulin: GKInsulin, context: Context): GKMedicationReference {
        return runBlocking {
            penInsulinDoseRepository.getMedicationReferenceByPenId(insulin.overrideReferenceCompatiblePenId)
                ?: return@runBlocking GKMedicationReference().apply {
                    brand = context.getString(R.string.insulin)
                }
        }
    }

    /**
     * Inflates the single row layout and binds a fresh holder to it; this method sets no tag
     * itself, and bindView reads the holder from R.id.tag_holder. Clickable lists get the
     * list_light background, and 0 clears any background otherwise.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val holder = HistoryViewHolder()

        val view = layoutInflater.inflate(R.layout.history_item, parent, false)
        holder.bindToView(view, bloodGlucoseUnits)

        if (enableRowClicking) {
            view.setBackgroundResource(R.drawable.list_light)
        } else {
            view.setBackgroundResource(0)
        }
        return view
    }

    /**
     * Must run with every new cursor: super.changeCursor swaps it in and closes the old one, then
     * each column index is resolved by name. getColumnIndexOrThrow throws IllegalArgumentException
     * when a column is absent, so every cursor must include all of these columns whatever tables
     * it holds. foodSourceIndex and validicSourceIndex both resolve to the same source column. A
     * null cursor leaves the indexes and caches as they were.
     */
    override fun changeCursor(cursor: Cursor?) {
        super.changeCursor(cursor)

        cursor?.let {
            eventGuidIndex = it.getColumnIndexOrThrow("_id")
            eventTimestampIndex = it.getColumnIndexOrThrow("timestamp")
            eventTableNameIndex = it.getColumnIndexOrThrow("table_name")
            eventNameIndex = it.getColumnIndexOrThrow("name")
            eventValueIndex = it.getColumnIndexOrThrow("value")
            ketoneValueIndex = it.getColumnIndexOrThrow("valueMmoll")
            ketoneHighIndex = it.getColumnIndexOrThrow("hi")
            readingBGIndex = it.getColumnIndexOrThrow("bg")
            readingMeterMealTagIndex = it.getColumnIndexOrThrow("meterMealTag")
            readingUserMealTagIndex = it.getColumnIndexOrThrow("userMealTag")
            readingDetailedMealTagIndex = it.getColumnIndexOrThrow("detailedMealTag")
            medicationUnitsIndex = it.getColumnIndexOrThrow("units")
            medicationReferenceIndex = it.getColumnIndexOrThrow("medicationReference")
            insulinPenGuidIndex = it.getColumnIndexOrThrow("insulinPenGuid")
            insulinTypeIndex = it.getColumnIndexOrThrow("insulinType")
            incompleteIndex = it.getColumnIndexOrThrow("incomplete")
            editableIndex = it.getColumnIndexOrThrow("editable")
            overrideValueIndex = it.getColumnIndexOrThrow("overrideValue")
            overrideReferenceCompatiblePenIdIndex = it.getColumnIndexOrThrow("overrideReferenceCompatiblePenId")
            compatiblePenIncrementsIndex = it.getColumnIndexOrThrow("compatiblePenIncrements")
            referenceCompatiblePenIdIndex = it.getColumnIndexOrThrow("referenceCompatiblePenId")
            overriddenAtIndex = it.getColumnIndexOrThrow("overriddenAt")
            deviceDeliveredIndex = it.getColumnIndexOrThrow("deviceDelivered")
            notesCommentsIndex = it.getColumnIndexOrThrow("comments")
            notesStockNotesIndex = it.getColumnIndexOrThrow("stock_notes")
            exerciseDurationIndex = it.getColumnIndexOrThrow("duration")
            exerciseIntensityIndex = it.getColumnIndexOrThrow("intensity")
            exerciseCaloriesIndex = it.getColumnIndexOrThrow("calories_burned")
            foodCarbsIndex = it.getColumnIndexOrThrow("carbs")
            foodCaloriesIndex = it.getColumnIndexOrThrow("calories")
            foodFatIndex = it.getColumnIndexOrThrow("fat")
            foodProteinIndex = it.getColumnIndexOrThrow("protein")
            foodServingQuantityIndex = it.getColumnIndexOrThrow("servingQuantity")
            eventManuallyEnteredIndex = it.getColumnIndexOrThrow("manuallyEnteredText")
            imageUrlIndex = it.getColumnIndexOrThrow("imageUrl")
            foodExternalIdIndex = it.getColumnIndexOrThrow("externalId")
            foodSourceIndex = it.getColumnIndexOrThrow("source")
            validicDataIndex = it.getColumnIndexOrThrow("data")
            validicSourceIndex = it.getColumnIndexOrThrow("source")
            pumpReadingMealTagSourceIndex = it.getColumnIndexOrThrow("mealTagSource")
            pumpReadingTypeIndex = it.getColumnIndexOrThrow("type")
            bolusCarbsInputIndex = it.getColumnIndexOrThrow("carbsInput")
            bolusInsulinDeliveredIndex = it.getColumnIndexOrThrow("insulinDelivered")
            bolusInitialDeliveryIndex = it.getColumnIndexOrThrow("initialDelivery")
            bolusExtendedDeliveryIndex = it.getColumnIndexOrThrow("extendedDelivery")
            bolusDurationIndex = it.getColumnIndexOrThrow("extendedBolusDuration")
            eventTimeIndex = it.getColumnIndexOrThrow("eventTime")
            carbsJsonNameIndex = it.getColumnIndexOrThrow("cgmCarbs")
            cgmGuidIndex = it.getColumnIndexOrThrow("cgmDeviceGuid")
            biometricDataManualIndex = it.getColumnIndexOrThrow("manual")
            biometricDataSourceIndex = it.getColumnIndexOrThrow("biometric_data_source")
            weightValueIndex = it.getColumnIndexOrThrow("value_weight")
            bloodPressureSystolicIndex = it.getColumnIndexOrThrow("systolic")
            bloodPressureDiastolicIndex = it.getColumnIndexOrThrow("diastolic")
            bloodPressureHeartRateIndex = it.getColumnIndexOrThrow("heartRate")
            a1cValueIndex = it.getColumnIndexOrThrow("value_a1c")
            insulinPenAlarmTypeIndex = it.getColumnIndexOrThrow("insulin_pen_alarm_type")
            insulinPenAlarmErrorCodeIndex = it.getColumnIndexOrThrow("errorCode")
            acceptedPrimeIndex = it.getColumnIndexOrThrow("acceptedPrime")
            suspectedPrimeIndex = it.getColumnIndexOrThrow("suspectedPrime")
            bolusInsulinProgrammedIndex = it.getColumnIndexOrThrow("insulinProgrammed")
            bolusBloodGlucoseInputIndex = it.getColumnIndexOrThrow("bloodGlucoseInput")
            bolusInsulinRecommendationForCorrectionIndex = it.getColumnIndexOrThrow("insulinRecommendationForCorrection")
            bolusInsulinRecommendationForCarbsIndex = it.getColumnIndexOrThrow("insulinRecommendationForCarbs")
            bolusInsulinOnBoardIndex = it.getColumnIndexOrThrow("insulinOnBoard")

            // Caches tied to the old cursor's positions and guids, and the earlier unit and
            // preference snapshots, are dropped so the next binds rebuild them.
            this.bloodGlucoseUnits = AppPreferences.getUnitPreferences(this.activity)
            this.preferences = AppPreferences.getGKPreferences(this.activity)
            this.dayDataSources.clear()
            this.rowCache.clear()
            this.medicationReferenceCache.clear()
        }
    }

    /**
     * A position is enabled unless it appears in disabledPositions.
     */
    override fun isEnabled(position: Int): Boolean {
        return !disabledPositions.contains(position)
    }

    /**
     * Returns the cached DayDataSource for this exact Date, or builds one. DayDataSource.create
     * may return null, which is not cached, so a later call tries again. An SQLException in any
     * reload is printed, the reloads after it are skipped, and the source is still cached. Keys
     * compare by millisecond value, so callers must pass the same trimmed Date for one day.
     */
    suspend fun getDataSourceForDay(trimmedDate: Date): DayDataSource? {
        var dataSource: DayDataSource? = dayDataSources[trimmedDate]

        if (dataSource != null) {
            return dataSource
        }

        dataSource = DayDataSource.create(dbHelper, trimmedDate, true)

        if (dataSource == null) {
            return null
        }

        // Each source is reloaded for one day minus one millisecond from the start date
        try {
            dataSource.carbsDataSource = CarbsDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
            dataSource.medicationDataSource = MedicationDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
            dataSource.exerciseDataSource = ExerciseDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
            dataSource.notesDataSource = NotesDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
            dataSource.validicDataSource = ValidicDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
            dataSource.ketoneDataSource = KetoneDataSource(dbHelper, 1).apply { reload(dataSource.startDate!!, 86399999L) }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        dayDataSources[trimmedDate] = dataSource

        return dataSource
    }

    /**
     * Forwards the holder's PI callback to isiPiListener with the row guid, where guid!! throws if
     * it is null while a listener is set; it also installs EventOnClickListener and hands the
     * current historyListFeatureFlag to the holder before bindInsulinView.
     */
    private fun bindMedicationView(view: View, medication: GKMedication) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.mListener = object : HistoryViewHolder.PiClickedListener {
            override fun piClicked(guid: String?) {
                isiPiListener?.onPiClicked(guid!!)
            }
        }
        view.setOnClickListener(EventOnClickListener("Medication"))
        holder.apply {
            historyItemFeatureFlag = historyListFeatureFlag
            bindInsulinView(
                view,
                medication,
                user,
                true
            )
        }
    }

    /**
     * Returns null without a query when the medicationReference column is NULL, and null after
     * logging when the query throws SQLException.
     */
    private fun getMedicationReferenceFromCursor(context: Context, cursor: Cursor): GKMedicationReference? {
        val id = cursor.getString(medicationReferenceIndex)
        if (id != null) {
            val databaseHelper = DatabaseHelper.getHelper(context.applicationContext) as DatabaseHelper
            return try {
                databaseHelper.medicationReferenceDao.queryForId(id)
            } catch (e: SQLException) {
                logger.e(Logging.Tags.NONE, "Error fetching medicationReference", e)
                null
            }

        }
        return null
    }

    /**
     * notifyDataSetChanged rebinds the visible rows, so the row at the new first position reports
     * its date through headerDateChangeListener.
     */
    fun updateFirstVisibleItem(firstVisibleItem: Int) {
        this.firstVisibleItem = firstVisibleItem
        notifyDataSetChanged()
    }

    /**
     * Routes a tap to a screen chosen by the type of the R.id.tag_event model; eventType only goes
     * into the bundle, which is used just by the dialog shown for isFatSecretFood foods.
     */
    inner class EventOnClickListener(private val eventType: String) : OnClickListener {

        override fun onClick(v: View) {
            if (!enableRowClicking) return
            val event = v.getTag(R.id.tag_event)

            if (event is GKEvent) {
                val bundle = Bundle().apply {
                    putString("com.garvelin.logbook.event_id", event.guid)
                    putString("com.garvelin.logbook.event_class_name", event.javaClass.simpleName)
                    putString("EventType", eventType)
                }

                // Medications, exercises and notes open EventConfirmationActivity in edit mode,
                // except insulins from a smart pen, which open EditPenInsulinDoseDetailsActivity
                // only when isPrimeDetectionAllowed holds; otherwise a tap on such an insulin does
                // nothing.
                if (event is GKMedication || event is GKExercise || event is GKNote) {
                    if (event !is GKInsulin || !event.isFromSmartPen) {
                        val intent = Intent(activity, EventConfirmationActivity::class.java).apply {
                            putExtra("event", event as Parcelable)
                            putExtra("mode", EventConfirmationActivity.Mode.EDIT)
                            putExtra("skin", activity.skin)
                        }
                        activity.startActivityForResult(intent, 7)
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }
                    if (event is GKInsulin && event.isFromSmartPen &&
                        user.isPrimeDetectionAllowed()
                    ) {
                        val intent = EditPenInsulinDoseDetailsActivity.getIntent(activity, event.guid).apply {
                            putExtra("skin", activity.skin)
                        }
                        activity.startActivity(intent)
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }

                } else if (event is GKFood) {
                    if (event.isFatSecretFood) {
                        activity.showDialogWithArgs(2, bundle)
                        activity.disableViewTemporarily(v)
                    } else {
                        // CGM carbs rows have no editor, so the tap is ignored.
                        if (event.externalId == "cgm_carbs_id") {
                            return
                        }
                        // Manually entered foods and foods with an empty name open
                        // CustomFoodActivity; any other food opens ConfirmFoodActivity.
                        val curClass = if (event.manuallyEnteredText || event.name == "") {
                            CustomFoodActivity::class.java
                        } else {
                            ConfirmFoodActivity::class.java
                        }

                        val intent = Intent(activity, curClass).apply {
                            putExtra("food", event as Parcelable)
                            putExtra("editMode", true)
                            putExtra("from_history", true)
                            putExtra("skin", activity.skin)
                        }

                        activity.startActivityForResult(intent, IntentConstants.REQUEST_FOOD_ACTIVITY)
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }
                } else if (event is GKBiometricData) {
                    if (event.manual) {
                        val intent = SimpleEventActivity.edit(activity, event, event.javaClass, activity.skin)
                        activity.startActivity(intent)
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    } else {
                        // Do nothing for automatic biometric data.
                    }
                }
            } else if (event is GKBolus) {
                if (event.insulinProgrammed == 0f && event.insulinDelivered == 0f) {
                    val intent = Intent(activity, HediaCalculationDetailsActivity::class.java).apply {
                        putExtra("bolusCalculation", event as Parcelable)
                    }
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                }
            } else {
                logger.w(Logging.Tags.NONE, "tag_event null but expected a GKEvent")
            }
        }
    }

    /**
     * Ketone rows get no row listener, so the null set at the start of bindView stays.
     */
    private fun bindKetoneView(view: View, ketone: GKKetone) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.bindKetone(view, ketone)
    }

    /**
     * CGM carbs rows pass false as the third bindCarbView argument; every other food passes true.
     */
    private fun bindFoodView(view: View, food: GKFood) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(EventOnClickListener("Food"))
        holder.bindCarbView(
            view,
            food,
            food.externalId != "cgm_carbs_id"
        )
    }

    private fun bindInsulinPenAlarmView(view: View, insulinPenAlarm: GKInsulinPenAlarm) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(InsulinPenAlarmListener())
        holder.bindInsulinPenAlarm(view, insulinPenAlarm)
    }

    /**
     * The note text comes from getNoteText on the activity's base context, and the time uses the
     * row's GMT timestamp.
     */
    private fun bindCommentView(view: View, note: GKNote) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(EventOnClickListener("Note"))

        val commentText = note.getNoteText(activity.baseContext)
        holder.commentText?.text = commentText
        holder.commentTimeView?.setTime(LocalizedDateUtil.formatDateTime(view.context, note.timestampGMT))
    }

    /**
     * All biometric rows get the listener, but EventOnClickListener opens an editor only for
     * manually entered data.
     */
    private fun bindBiometricDataView(view: View, biometricData: GKBiometricData) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        holder.bindBiometricData(view, biometricData)
        view.setOnClickListener(EventOnClickListener("Note"))
    }

    /**
     * Each subtype is deserialized before its fields are read; bindView sends routines to
     * bindValidicRoutine, so these three branches cover every subtype it passes here.
     * validicIcon!! throws when the holder has no icon view, and the chevron is hidden because the
     * row has no listener.
     */
    private fun bindValidicView(view: View, validicObject: GKValidicObject) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(null)

        if (validicObject is GKValidicFitness) {
            validicObject.deserialize()
            holder.validicText?.text = validicObject.type
            holder.validicDetailsText?.text = validicObject.getHistoryDescription(activity)
        } else if (validicObject is GKValidicWeight) {
            validicObject.deserialize()
            holder.validicText?.text = activity.getString(R.string.weight)
            holder.validicDetailsText?.text = validicObject.getHistoryDescription(activity, preferredOrCountryDefaultWeightUnits)
        } else if (validicObject is GKValidicBiometricMeasurement) {
            validicObject.deserialize()
            holder.validicText?.text = activity.getString(R.string.blood_pressure)
            holder.validicDetailsText?.text = validicObject.getHistoryDescription()
        }
        setValidicIcon(validicObject, holder.validicIcon!!)
        holder.validicTimeView?.setTime(LocalizedDateUtil.formatDateTime(view.context, validicObject.timestampGMT))
        holder.validicTimeView?.setChevronVisible(false)
    }

    /**
     * Deserializes the routine before reading it; the holder's routine icon must be present, since
     * !! throws otherwise.
     */
    private fun bindValidicRoutine(view: View, routine: GKValidicRoutine) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(null)

        routine.deserialize()
        setValidicIcon(routine, holder.validicRoutineIcon!!)
        holder.validicRoutineSteps?.text = routine.getHistoryDescription(activity)
    }

    /**
     * An empty exercise name falls back to the generic exercise string.
     */
    private fun bindExerciseView(view: View, exercise: GKExercise) {
        val holder = view.getTag(R.id.tag_holder) as HistoryViewHolder
        view.setOnClickListener(EventOnClickListener("Exercise"))

        var name = exercise.name
        if (name.isEmpty()) {
            name = activity.getString(R.string.exercise)
        }

        holder.exerciseText?.text = name
        holder.exerciseDetailsText?.text = exercise.getExerciseText(activity.baseContext)
        holder.exerciseTimeView?.setTime(LocalizedDateUtil.formatDateTime(view.context, exercise.timestampGMT))
    }

    /**
     * Chooses a drawable from the subtype and the source string, falling back to a generic
     * drawable per subtype; routines with an unknown source, and unknown subtypes, log an error
     * and use 0, which leaves the ImageView without a drawable.
     */
    private fun setValidicIcon(validicObject: GKValidicObject, validicIcon: ImageView) {
        val iconResource: Int = when (validicObject) {
            is GKValidicFitness -> {
                when (validicObject.source) {
                    SOURCE_MOVES -> R.drawable.history_exercise_moves
                    SOURCE_FITBIT -> R.drawable.exercise_fitbit
                    SOURCE_RUNKEEPER -> R.drawable.exercise_runkeeper
                    SOURCE_JAWBONE_UP -> R.drawable.history_exercise_up
                    SOURCE_STRAVA -> R.drawable.exercise_strava
                    else -> R.drawable.exercise
                }
            }
            is GKValidicWeight -> {
                when (validicObject.source) {
                    SOURCE_FITBIT -> R.drawable.history_weight_fitbit
                    SOURCE_JAWBONE_UP -> R.drawable.history_weight_up
                    SOURCE_WITHINGS -> R.drawable.history_weight_withings
                    SOURCE_IHEALTH -> R.drawable.history_weight_ihealth
                    else -> R.drawable.weight
                }
            }
            is GKValidicBiometricMeasurement -> {
                when (validicObject.source) {
                    SOURCE_FITBIT -> R.drawable.history_bloodpressure_fitbit
                    SOURCE_WITHINGS -> R.drawable.history_bloodpressure_withings
                    SOURCE_IHEALTH -> R.drawable.history_bloodpressure_ihealth
                    else -> R.drawable.history_bloodpressure
                }
            }
            is GKValidicRoutine -> {
                when (validicObject.source) {
                    SOURCE_MOVES -> R.drawable.history_total_moves
                    SOURCE_FITBIT -> R.drawable.history_total_fitbit
                    SOURCE_RUNKEEPER -> R.drawable.history_total_runkeeper
                    SOURCE_JAWBONE_UP -> R.drawable.history_total_up
                    SOURCE_WITHINGS -> R.drawable.history_total_withings
                    SOURCE_IHEALTH -> R.drawable.history_total_ihealth
                    "applehealth" -> R.drawable.apple_health_kit_icon
                    else -> {
                        logger.e("Unable to infer icon for $validicObject!")
                        0
                    }
                }
            }
            else -> {
                logger.e("Unable to infer icon for $validicObject!")
                0
            }
        }

        validicIcon.setImageResource(iconResource)
    }

    /**
     * True once a bound row has started a new day since the first visible row was last bound.
     */
    fun isMoreThanOneDay(): Boolean {
        return isMoreThanOneDay
    }

}
