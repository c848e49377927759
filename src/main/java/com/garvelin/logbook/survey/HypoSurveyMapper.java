/*
 * Translates hypoglycemia survey choices between three forms: grid positions, the GKHypoEvent
 * constants stored with an event, and display data. Index-to-value methods fix the order of the
 * cause, symptom and treatment grids. Value-to-item methods turn each value into a
 * HypoSurveyCellItem with normal, disabled and selected bitmaps plus a localized label.
 * Value-to-small-resource methods return a compact drawable id. Every bitmap goes through one
 * static cache keyed by drawable id, shared by all categories and guarded by the class lock;
 * cacheBitmaps fills it ahead of time on a worker thread and clearBitmapCache recycles and empties
 * it.
 */
package com.garvelin.logbook.survey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;

import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.library.ui.MultiselectGridView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.adapter.HypoSurveyAdapter;

/**
 * Abstraction providing methods for converting between selection indices and events values.
 *
 * Selection indices have a reproducible order. Event values are symbolic representations of
 * which items have been selected for a Hypoglycemia Event.
 */
public class HypoSurveyMapper {
  /**
   * Log tag for the cache fill and clear messages.
   */
  private static final String TAG = HypoSurveyMapper.class.getSimpleName();

  /**
   * Decoded bitmaps keyed by drawable resource id, so a drawable used by several categories, such
   * as the shared none and other icons, is decoded only once. It is read and written only inside
   * static synchronized methods, so every access is serialized on the class lock.
   */
  private static final SparseArray<Bitmap> mBitmapCache = new SparseArray<>();

  /**
   * Returns at once, because the synchronized modifier covers only starting the thread. The worker
   * then takes the class lock separately for each getBitmap call, so other threads can still build
   * items meanwhile. Whichever thread reaches a missing id first decodes and stores it, and the
   * other reuses it.
   */
  public static synchronized void cacheBitmaps(final Context context) {
    // The worker builds every cell item only for its side effect of filling the cache. The items
    // are thrown away, which is why a null adapter is passed.
    Thread bitmapCacheThread = new Thread(() -> {
      Log.i(TAG, "Caching bitmaps...");

      // The bound is the count plus one because each count leaves out the final other entry. 19
      // symptoms give indices 0 through 19, where 18 maps to SYMPTOMS_NONE and 19 to
      // SYMPTOMS_OTHER, which covers every case of mapSymptomIndexToValue.
      for (int i = 0, j = getNumberOfSymptoms() + 1; i < j; ++i) {
        mapSymptomValueToItem(HypoSurveyMapper.mapSymptomIndexToValue(i), context, null);
      }
      // 8 causes plus one gives indices 0 through 8, and the last of them is CAUSES_OTHER.
      for (int i = 0, j = getNumberOfCauses() + 1; i < j; ++i) {
        mapCauseValueToItem(HypoSurveyMapper.mapCauseIndexToValue(i), context, null);
      }
      // Treatments and assistances share one index range: 5 plus 3 plus one gives indices 0
      // through 8. TREATMENTS_REQUIRED_ASSISTANCE has no index, so its bitmap is not preloaded
      // here and is decoded on first use.
      for (int i = 0, j = getNumberOfTreatments() + getNumberOfAssistances() + 1; i < j; ++i) {
        mapTreatmentValueToItem(HypoSurveyMapper.mapTreatmentIndexToValue(i), context, null);
      }

      Log.i(TAG, "Bitmap caching complete!");
    });
    bitmapCacheThread.start();
  }

  public static synchronized void clearBitmapCache() {
    Log.i(TAG, "Clearing bitmap cache...");

    // Runs under the class lock, so no getBitmap call can add entries during the loop and the size
    // read once into j stays valid. Items built earlier hold these same Bitmap objects, so they
    // must no longer be drawn once this runs. A caching thread that is still working afterwards
    // fills the cache again.
    for (int i = 0, j = mBitmapCache.size(); i < j; ++i) {
      // Recycling frees the pixel memory now rather than at garbage collection. The slot is then
      // nulled so the array stops referencing the recycled bitmap before clear drops the keys.
      mBitmapCache.valueAt(i).recycle();
      mBitmapCache.setValueAt(i, null);
    }
    mBitmapCache.clear();

    Log.i(TAG, "Bitmap cache cleared!");
  }

  /**
   * A missing id is decoded from resources and stored, so only the first call for each drawable
   * pays the decode cost. Later calls, from any thread, get the same Bitmap instance. Holding the
   * class lock makes the lookup and the store one step, so two threads cannot both decode a
   * missing id at the same moment.
   */
  private static synchronized Bitmap getBitmap(Resources resources, int res) {
    Bitmap result = mBitmapCache.get(res);

    if (result == null) {
      result = BitmapFactory.decodeResource(resources, res);
      // SparseArray.append keeps keys sorted, falling back to an ordinary insert when the id is
      // not larger than every stored key.
      mBitmapCache.append(res, result);
    }

    return result;
  }

  /**
   * Private, so the class is used only through its static methods.
   */
  private HypoSurveyMapper() {
  }

  /*
   * Misc.
   */

  public static int getNumberOfCauses() {
    // This count leaves out CAUSES_OTHER. mapCauseIndexToValue has nine cases, 0 through 8, and
    // cacheBitmaps adds one to reach the last of them.
    return 8;
  }

  public static int getNumberOfSymptoms() {
    // Counts the symptom cells without SYMPTOMS_OTHER. mapSymptomIndexToValue accepts 0 through
    // 19, one more index than this value.
    return 19;
  }

  public static int getNumberOfTreatments() {
    // Counts treatment indices 0 through 4, which end at TREATMENTS_NONE; the assistance indices
    // follow them.
    return 5;
  }

  public static int getNumberOfAssistances() {
    // The assistances are indices 5 through 7: glucagon injection, EMT assistance and emergency
    // room. Index 8, TREATMENTS_OTHER, lies outside both counts.
    return 3;
  }

  /*
   * Index to value.
   */

  public static Long mapCauseIndexToValue(int index) {
    // The position of a case is the grid order, so reordering cases moves cells and changes which
    // value a stored index means. Any index outside 0 through 8 gives 0L, not null.
    switch (index) {
      case 0:
        return GKHypoEvent.CAUSES_EXCESS_INSULIN;
      case 1:
        return GKHypoEvent.CAUSES_EXCESS_MEDICATION;
      case 2:
        return GKHypoEvent.CAUSES_EXERCISE;
      case 3:
        return GKHypoEvent.CAUSES_DELAYED_MEAL;
      case 4:
        return GKHypoEvent.CAUSES_INCORRECT_CARB_CALC;
      case 5:
        return GKHypoEvent.CAUSES_SCHEDULE_CHANGE;
      case 6:
        return GKHypoEvent.CAUSES_ALCOHOL;
      case 7:
        return GKHypoEvent.CAUSES_DONT_KNOW;
      case 8:
        return GKHypoEvent.CAUSES_OTHER;
    }
    // 0L is non-null, so passing it to mapCauseValueToItem still builds an item. Unless some
    // constant equals 0, no branch matches, and every bitmap and the description stay null.
    return 0L;
  }

  public static Long mapSymptomIndexToValue(int index) {
    // Symptom order is eighteen specific symptoms at 0 through 17, then SYMPTOMS_NONE at 18 and
    // SYMPTOMS_OTHER at 19. Out-of-range indices give 0L.
    switch (index) {
      case 0:
        return GKHypoEvent.SYMPTOMS_TREMBLING;
      case 1:
        return GKHypoEvent.SYMPTOMS_NERVOUS;
      case 2:
        return GKHypoEvent.SYMPTOMS_HEART_POUNDING;
      case 3:
        return GKHypoEvent.SYMPTOMS_SWEATING;
      case 4:
        return GKHypoEvent.SYMPTOMS_FATIGUE;
      case 5:
        return GKHypoEvent.SYMPTOMS_UNUSUAL_HUNGER;
      case 6:
        return GKHypoEvent.SYMPTOMS_DISCOMFORT_IN_LEGS;
      case 7:
        return GKHypoEvent.SYMPTOMS_FEELING_COLD;
      case 8:
        return GKHypoEvent.SYMPTOMS_NUMB_LIPS;
      case 9:
        return GKHypoEvent.SYMPTOMS_DEPRESSED;
      case 10:
        return GKHypoEvent.SYMPTOMS_HARD_TO_FOCUS;
      case 11:
        return GKHypoEvent.SYMPTOMS_LIGHT_HEADED;
      case 12:
        return GKHypoEvent.SYMPTOMS_BLURRED_VISION;
      case 13:
        return GKHypoEvent.SYMPTOMS_HEADACHE;
      case 14:
        return GKHypoEvent.SYMPTOMS_QUEASY_STOMACH;
      case 15:
        return GKHypoEvent.SYMPTOMS_SLURRED_SPEECH;
      case 16:
        return GKHypoEvent.SYMPTOMS_DIFFICULTY_WALKING;
      case 17:
        return GKHypoEvent.SYMPTOMS_DIFFICULTY_DRIVING;
      case 18:
        return GKHypoEvent.SYMPTOMS_NONE;
      case 19:
        return GKHypoEvent.SYMPTOMS_OTHER;
    }
    return 0L;
  }

  public static Long mapTreatmentIndexToValue(int index) {
    // Indices 0 through 3 are the self-treatments that later get a prompt, 4 is TREATMENTS_NONE, 5
    // through 7 are the assistance kinds and 8 is TREATMENTS_OTHER. Out-of-range indices give 0L.
    switch (index) {
      case 0:
        return GKHypoEvent.TREATMENTS_JUICE;
      case 1:
        return GKHypoEvent.TREATMENTS_FOOD;
      case 2:
        return GKHypoEvent.TREATMENTS_GLUCOSE_TABLET;
      case 3:
        return GKHypoEvent.TREATMENTS_GLUCOSE_GEL;
      case 4:
        return GKHypoEvent.TREATMENTS_NONE;
      case 5:
        return GKHypoEvent.TREATMENTS_GLUCAGON_INJECTION;
      case 6:
        return GKHypoEvent.TREATMENTS_EMT_ASSISTANCE;
      case 7:
        return GKHypoEvent.TREATMENTS_EMERGENCY_ROOM;
      case 8:
        return GKHypoEvent.TREATMENTS_OTHER;
    }
    return 0L;
  }

  /*
   * Value to item.
   */

  public static HypoSurveyCellItem mapCauseValueToItem(Long value, Context context,
      HypoSurveyAdapter adapter) {
    // Stays null only when value is null; every non-null value yields an item.
    HypoSurveyCellItem result = null;

    if (value != null) {
      Bitmap normal = null;
      Bitmap disabled = null;
      Bitmap selected = null;
      String description = null;
      // The context supplies the resources for the bitmaps and labels and also becomes the
      // Builder's context.
      Resources r = context.getResources();

      // The branch order differs from the index order, which does no harm because each branch
      // tests one exact constant.
      if (value.longValue() == GKHypoEvent.CAUSES_DONT_KNOW) {
        normal = getBitmap(r, R.drawable.hypo_dontknow_normal);
        disabled = getBitmap(r, R.drawable.hypo_dontknow_disabled);
        selected = getBitmap(r, R.drawable.hypo_dontknow_selected);
        description = r.getString(R.string.causes_dont_know);

      } else if (value.longValue() == GKHypoEvent.CAUSES_EXCESS_INSULIN) {
        normal = getBitmap(r, R.drawable.hypo_excessinsulin_normal);
        disabled = getBitmap(r, R.drawable.hypo_excessinsulin_disabled);
        selected = getBitmap(r, R.drawable.hypo_excessinsulin_selected);
        description = r.getString(R.string.causes_excess_insulin);

      } else if (value.longValue() == GKHypoEvent.CAUSES_EXCESS_MEDICATION) {
        normal = getBitmap(r, R.drawable.hypo_excessmeds_normal);
        disabled = getBitmap(r, R.drawable.hypo_excessmeds_disabled);
        selected = getBitmap(r, R.drawable.hypo_excessmeds_selected);
        description = r.getString(R.string.causes_excess_medication);

      } else if (value.longValue() == GKHypoEvent.CAUSES_EXERCISE) {
        normal = getBitmap(r, R.drawable.hypo_activity_normal);
        disabled = getBitmap(r, R.drawable.hypo_activity_disabled);
        selected = getBitmap(r, R.drawable.hypo_activity_selected);
        description = r.getString(R.string.causes_exercise);

      } else if (value.longValue() == GKHypoEvent.CAUSES_DELAYED_MEAL) {
        normal = getBitmap(r, R.drawable.hypo_delaymeal_normal);
        disabled = getBitmap(r, R.drawable.hypo_delaymeal_disabled);
        selected = getBitmap(r, R.drawable.hypo_delaymeal_selected);
        description = r.getString(R.string.causes_delayed_meal);

      } else if (value.longValue() == GKHypoEvent.CAUSES_INCORRECT_CARB_CALC) {
        normal = getBitmap(r, R.drawable.hypo_carbcalc_normal);
        disabled = getBitmap(r, R.drawable.hypo_carbcalc_disabled);
        selected = getBitmap(r, R.drawable.hypo_carbcalc_selected);
        description = r.getString(R.string.causes_incorrect_carb_calc);

      } else if (value.longValue() == GKHypoEvent.CAUSES_SCHEDULE_CHANGE) {
        normal = getBitmap(r, R.drawable.hypo_schedule_normal);
        disabled = getBitmap(r, R.drawable.hypo_schedule_disabled);
        selected = getBitmap(r, R.drawable.hypo_schedule_selected);
        description = r.getString(R.string.causes_schedule_change);

      } else if (value.longValue() == GKHypoEvent.CAUSES_ALCOHOL) {
        normal = getBitmap(r, R.drawable.hypo_alcohol_normal);
        disabled = getBitmap(r, R.drawable.hypo_alcohol_disabled);
        selected = getBitmap(r, R.drawable.hypo_alcohol_selected);
        description = r.getString(R.string.causes_alcohol);

      } else if (value.longValue() == GKHypoEvent.CAUSES_OTHER) {
        // The other cause shares its icons with the other symptom and other treatment cells, so
        // the cache holds them once. Its label is the generic comment string rather than a
        // cause-specific one.
        normal = getBitmap(r, R.drawable.hypo_other_normal);
        disabled = getBitmap(r, R.drawable.hypo_other_disabled);
        selected = getBitmap(r, R.drawable.hypo_other_selected);
        description = r.getString(R.string.comment);
      }

      // Reached for every non-null value, and an unmatched value arrives here with all four fields
      // still null. Cause items set no prompt options, unlike most treatment items.
      result = new HypoSurveyCellItem.Builder(context, adapter)
          .enabledBitmap(normal)
          .disabledBitmap(disabled)
          .selectedBitmap(selected)
          .description(description)
          .build();

    }

    return result;
  }

  /**
   * Follows the same scheme as mapCauseValueToItem. Null gives null, each known symptom gets its
   * three state bitmaps and label, and an unknown non-null value builds an item with null fields.
   * No symptom item sets a prompt.
   */
  public static HypoSurveyCellItem mapSymptomValueToItem(Long value, Context context,
      HypoSurveyAdapter adapter) {
    HypoSurveyCellItem result = null;

    if (value != null) {
      Bitmap normal = null;
      Bitmap disabled = null;
      Bitmap selected = null;
      String description = null;
      Resources r = context.getResources();

      // SYMPTOMS_NONE uses the same none drawables as TREATMENTS_NONE, so both cells share the
      // cached bitmaps.
      if (value.longValue() == GKHypoEvent.SYMPTOMS_NONE) {
        normal = getBitmap(r, R.drawable.hypo_none_normal);
        disabled = getBitmap(r, R.drawable.hypo_none_disabled);
        selected = getBitmap(r, R.drawable.hypo_none_selected);
        description = r.getString(R.string.symptoms_none);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_TREMBLING) {
        normal = getBitmap(r, R.drawable.hypo_trembling_normal);
        disabled = getBitmap(r, R.drawable.hypo_trembling_disabled);
        selected = getBitmap(r, R.drawable.hypo_trembling_selected);
        description = r.getString(R.string.symptoms_trembling);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_NERVOUS) {
        normal = getBitmap(r, R.drawable.hypo_nervous_normal);
        disabled = getBitmap(r, R.drawable.hypo_nervous_disabled);
        selected = getBitmap(r, R.drawable.hypo_nervous_selected);
        description = r.getString(R.string.symptoms_nervous);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HEART_POUNDING) {
        normal = getBitmap(r, R.drawable.hypo_heart_normal);
        disabled = getBitmap(r, R.drawable.hypo_heart_disabled);
        selected = getBitmap(r, R.drawable.hypo_heart_selected);
        description = r.getString(R.string.symptoms_heart_pounding);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_SWEATING) {
        normal = getBitmap(r, R.drawable.hypo_sweat_normal);
        disabled = getBitmap(r, R.drawable.hypo_sweat_disabled);
        selected = getBitmap(r, R.drawable.hypo_sweat_selected);
        description = r.getString(R.string.symptoms_sweating);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_FATIGUE) {
        normal = getBitmap(r, R.drawable.hypo_fatigue_normal);
        disabled = getBitmap(r, R.drawable.hypo_fatigue_disabled);
        selected = getBitmap(r, R.drawable.hypo_fatigue_selected);
        description = r.getString(R.string.symptoms_fatigue);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_UNUSUAL_HUNGER) {
        normal = getBitmap(r, R.drawable.hypo_hunger_normal);
        disabled = getBitmap(r, R.drawable.hypo_hunger_disabled);
        selected = getBitmap(r, R.drawable.hypo_hunger_selected);
        description = r.getString(R.string.symptoms_unusual_hunger);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DISCOMFORT_IN_LEGS) {
        normal = getBitmap(r, R.drawable.hypo_discomfort_normal);
        disabled = getBitmap(r, R.drawable.hypo_discomfort_disabled);
        selected = getBitmap(r, R.drawable.hypo_discomfort_selected);
        description = r.getString(R.string.symptoms_discomfort_in_legs);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_FEELING_COLD) {
        normal = getBitmap(r, R.drawable.hypo_cold_normal);
        disabled = getBitmap(r, R.drawable.hypo_cold_disabled);
        selected = getBitmap(r, R.drawable.hypo_cold_selected);
        description = r.getString(R.string.symptoms_feeling_cold);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_NUMB_LIPS) {
        normal = getBitmap(r, R.drawable.hypo_lips_normal);
        disabled = getBitmap(r, R.drawable.hypo_lips_disabled);
        selected = getBitmap(r, R.drawable.hypo_lips_selected);
        description = r.getString(R.string.symptoms_numb_lips);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DEPRESSED) {
        normal = getBitmap(r, R.drawable.hypo_depressed_normal);
        disabled = getBitmap(r, R.drawable.hypo_depressed_disabled);
        selected = getBitmap(r, R.drawable.hypo_depressed_selected);
        description = r.getString(R.string.symptoms_depressed);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HARD_TO_FOCUS) {
        normal = getBitmap(r, R.drawable.hypo_focus_normal);
        disabled = getBitmap(r, R.drawable.hypo_focus_disabled);
        selected = getBitmap(r, R.drawable.hypo_focus_selected);
        description = r.getString(R.string.symptoms_hard_to_focus);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_LIGHT_HEADED) {
        normal = getBitmap(r, R.drawable.hypo_lightheaded_normal);
        disabled = getBitmap(r, R.drawable.hypo_lightheaded_disabled);
        selected = getBitmap(r, R.drawable.hypo_lightheaded_selected);
        description = r.getString(R.string.symptoms_light_headed);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_BLURRED_VISION) {
        normal = getBitmap(r, R.drawable.hypo_vision_normal);
        disabled = getBitmap(r, R.drawable.hypo_vision_disabled);
        selected = getBitmap(r, R.drawable.hypo_vision_selected);
        description = r.getString(R.string.symptoms_blurred_vision);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HEADACHE) {
        normal = getBitmap(r, R.drawable.hypo_headache_normal);
        disabled = getBitmap(r, R.drawable.hypo_headache_disabled);
        selected = getBitmap(r, R.drawable.hypo_headache_selected);
        description = r.getString(R.string.symptoms_headache);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_QUEASY_STOMACH) {
        normal = getBitmap(r, R.drawable.hypo_stomach_normal);
        disabled = getBitmap(r, R.drawable.hypo_stomach_disabled);
        selected = getBitmap(r, R.drawable.hypo_stomach_selected);
        description = r.getString(R.string.symptoms_queasy_stomach);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_SLURRED_SPEECH) {
        normal = getBitmap(r, R.drawable.hypo_speech_normal);
        disabled = getBitmap(r, R.drawable.hypo_speech_disabled);
        selected = getBitmap(r, R.drawable.hypo_speech_selected);
        description = r.getString(R.string.symptoms_slurred_speech);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DIFFICULTY_WALKING) {
        normal = getBitmap(r, R.drawable.hypo_walking_normal);
        disabled = getBitmap(r, R.drawable.hypo_walking_disabled);
        selected = getBitmap(r, R.drawable.hypo_walking_selected);
        description = r.getString(R.string.symptoms_difficulty_walking);

      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DIFFICULTY_DRIVING) {
        normal = getBitmap(r, R.drawable.hypo_driving_normal);
        disabled = getBitmap(r, R.drawable.hypo_driving_disabled);
        selected = getBitmap(r, R.drawable.hypo_driving_selected);
        description = r.getString(R.string.symptoms_difficulty_driving);
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_OTHER) {
        normal = getBitmap(r, R.drawable.hypo_other_normal);
        disabled = getBitmap(r, R.drawable.hypo_other_disabled);
        selected = getBitmap(r, R.drawable.hypo_other_selected);
        description = r.getString(R.string.comment);
      }

      result = new HypoSurveyCellItem.Builder(context, adapter)
          .enabledBitmap(normal)
          .disabledBitmap(disabled)
          .selectedBitmap(selected)
          .description(description)
          .build();
    }

    return result;
  }

  /**
   * Treatments make two kinds of cell. Five values (none, required assistance, glucagon injection,
   * EMT assistance and emergency room) build a plain item inside their own branch. The rest only
   * collect fields, and their item is built after the chain with a prompt. result stays null
   * through the chain exactly when a prompt branch ran or no branch matched, and the later check
   * relies on this.
   */
  public static HypoSurveyCellItem mapTreatmentValueToItem(Long value, Context context,
      HypoSurveyAdapter adapter) {
    HypoSurveyCellItem result = null;

    if (value != null) {
      Bitmap normal = null;
      Bitmap disabled = null;
      Bitmap selected = null;
      String description = null;
      String promptHint = null;
      // Default input type for the prompt; only the glucose tablet branch changes it.
      int inputType = InputType.TYPE_CLASS_TEXT;
      Resources r = context.getResources();

      if (value.longValue() == GKHypoEvent.TREATMENTS_NONE) {
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(getBitmap(r, R.drawable.hypo_none_normal))
            .disabledBitmap(getBitmap(r, R.drawable.hypo_none_disabled))
            .selectedBitmap(getBitmap(r, R.drawable.hypo_none_selected))
            .description(r.getString(R.string.treatments_none))
            .build();

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_REQUIRED_ASSISTANCE) {
        // The selected drawable is used for all three states, so this cell looks selected whether
        // it is enabled or disabled. The value has no index in mapTreatmentIndexToValue, so this
        // branch runs only when a caller passes the value directly.
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(getBitmap(r, R.drawable.hypo_assistance_selected))
            .disabledBitmap(getBitmap(r, R.drawable.hypo_assistance_selected))
            .selectedBitmap(getBitmap(r, R.drawable.hypo_assistance_selected))
            .description(r.getString(R.string.hypo_assistance))
            .build();

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCAGON_INJECTION) {
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(getBitmap(r, R.drawable.hypo_injection_normal))
            .disabledBitmap(getBitmap(r, R.drawable.hypo_injection_disabled))
            .selectedBitmap(getBitmap(r, R.drawable.hypo_injection_selected))
            .description(r.getString(R.string.treatments_glucagon_injection))
            .build();

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_EMT_ASSISTANCE) {
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(getBitmap(r, R.drawable.hypo_emt_normal))
            .disabledBitmap(getBitmap(r, R.drawable.hypo_emt_disabled))
            .selectedBitmap(getBitmap(r, R.drawable.hypo_emt_selected))
            .description(r.getString(R.string.treatments_emt_assistance))
            .build();

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_EMERGENCY_ROOM) {
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(getBitmap(r, R.drawable.hypo_er_normal))
            .disabledBitmap(getBitmap(r, R.drawable.hypo_er_disabled))
            .selectedBitmap(getBitmap(r, R.drawable.hypo_er_selected))
            .description(r.getString(R.string.treatments_emergency_room))
            .build();

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_JUICE) {
        // Each prompt branch also sets a hint, which the shared builder below passes on.
        normal = getBitmap(r, R.drawable.hypo_juice_normal);
        disabled = getBitmap(r, R.drawable.hypo_juice_disabled);
        selected = getBitmap(r, R.drawable.hypo_juice_selected);
        description = r.getString(R.string.treatments_juice);
        promptHint = r.getString(R.string.treatments_juice_hint);

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_FOOD) {
        normal = getBitmap(r, R.drawable.hypo_food_normal);
        disabled = getBitmap(r, R.drawable.hypo_food_disabled);
        selected = getBitmap(r, R.drawable.hypo_food_selected);
        description = r.getString(R.string.treatments_food);
        promptHint = r.getString(R.string.treatments_food_hint);

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCOSE_TABLET) {
        normal = getBitmap(r, R.drawable.hypo_tablet_normal);
        disabled = getBitmap(r, R.drawable.hypo_tablet_disabled);
        selected = getBitmap(r, R.drawable.hypo_tablet_selected);
        description = r.getString(R.string.treatments_glucose_tablet);
        promptHint = r.getString(R.string.treatments_glucose_tablet_hint);
        // Tablets are counted, so the prompt takes a number
        inputType = InputType.TYPE_CLASS_NUMBER;

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCOSE_GEL) {
        normal = getBitmap(r, R.drawable.hypo_gel_normal);
        disabled = getBitmap(r, R.drawable.hypo_gel_disabled);
        selected = getBitmap(r, R.drawable.hypo_gel_selected);
        description = r.getString(R.string.treatments_glucose_gel);
        promptHint = r.getString(R.string.treatments_glucose_gel_hint);

      } else if (value.longValue() == GKHypoEvent.TREATMENTS_OTHER) {
        normal = getBitmap(r, R.drawable.hypo_other_normal);
        disabled = getBitmap(r, R.drawable.hypo_other_disabled);
        selected = getBitmap(r, R.drawable.hypo_other_selected);
        description = r.getString(R.string.comment);
        promptHint = r.getString(R.string.treatments_other_hint);
      }

      // result is null here when a prompt branch ran or the value matched nothing. In the second
      // case the item still shows a prompt, but its bitmaps, label and hint are null. For example,
      // TREATMENTS_GLUCOSE_TABLET (index 2) arrives with the tablet bitmaps, its hint and
      // TYPE_CLASS_NUMBER, and gets ShowPromptState.YES.
      if (result == null) {
        result = new HypoSurveyCellItem.Builder(context, adapter)
            .enabledBitmap(normal)
            .disabledBitmap(disabled)
            .selectedBitmap(selected)
            .description(description)
            .showsPrompt(MultiselectGridView.MultiselectCellItem.ShowPromptState.YES)
            .promptHint(promptHint)
            .inputType(inputType)
            .build();
      }
    }

    return result;
  }

  /*
   * Value to small resource.
   */

  public static int mapCauseValueToSmallResource(Long value) {
    // Returns the compact icon for a cause, or 0 when value is null or unmatched. 0 is never a
    // valid Android resource id, so callers can test for it. Unlike the item methods, this needs
    // no Context and no cache, because only the id is returned.
    if (value != null) {
      if (value.longValue() == GKHypoEvent.CAUSES_EXCESS_INSULIN) {
        return R.drawable.hypo_excessinsulin_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_EXCESS_MEDICATION) {
        return R.drawable.hypo_excessmeds_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_EXERCISE) {
        return R.drawable.hypo_activity_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_DELAYED_MEAL) {
        return R.drawable.hypo_delaymeal_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_INCORRECT_CARB_CALC) {
        return R.drawable.hypo_carbcalc_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_SCHEDULE_CHANGE) {
        return R.drawable.hypo_schedule_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_ALCOHOL) {
        return R.drawable.hypo_alcohol_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_DONT_KNOW) {
        return R.drawable.hypo_dontknow_small;
      } else if (value.longValue() == GKHypoEvent.CAUSES_OTHER) {
        return R.drawable.hypo_other_small;
      }
    }

    return 0;
  }

  /**
   * Covers all twenty symptom values, including none and other; null or unknown values give 0.
   */
  public static int mapSymptomValueToSmallResource(Long value) {
    if (value != null) {
      if (value.longValue() == GKHypoEvent.SYMPTOMS_OTHER) {
        return R.drawable.hypo_other_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_NONE) {
        return R.drawable.hypo_none_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_TREMBLING) {
        return R.drawable.hypo_trembling_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_NERVOUS) {
        return R.drawable.hypo_nervous_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HEART_POUNDING) {
        return R.drawable.hypo_heart_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_SWEATING) {
        return R.drawable.hypo_sweat_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_FATIGUE) {
        return R.drawable.hypo_fatigue_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_UNUSUAL_HUNGER) {
        return R.drawable.hypo_hunger_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DISCOMFORT_IN_LEGS) {
        return R.drawable.hypo_discomfort_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_FEELING_COLD) {
        return R.drawable.hypo_cold_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_NUMB_LIPS) {
        return R.drawable.hypo_lips_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DEPRESSED) {
        return R.drawable.hypo_depressed_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HARD_TO_FOCUS) {
        return R.drawable.hypo_focus_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_LIGHT_HEADED) {
        return R.drawable.hypo_lightheaded_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_BLURRED_VISION) {
        return R.drawable.hypo_vision_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_HEADACHE) {
        return R.drawable.hypo_headache_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_QUEASY_STOMACH) {
        return R.drawable.hypo_stomach_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_SLURRED_SPEECH) {
        return R.drawable.hypo_speech_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DIFFICULTY_WALKING) {
        return R.drawable.hypo_walking_small;
      } else if (value.longValue() == GKHypoEvent.SYMPTOMS_DIFFICULTY_DRIVING) {
        return R.drawable.hypo_driving_small;
      }
    }

    return 0;
  }

  /**
   * Covers ten treatment values, one more than the indexed ones, because
   * TREATMENTS_REQUIRED_ASSISTANCE has a small icon too. Null or unknown values give 0.
   */
  public static int mapTreatmentValueToSmallResource(Long value) {
    if (value != null) {
      if (value.longValue() == GKHypoEvent.TREATMENTS_JUICE) {
        return R.drawable.hypo_juice_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_FOOD) {
        return R.drawable.hypo_food_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCOSE_TABLET) {
        return R.drawable.hypo_tablet_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCOSE_GEL) {
        return R.drawable.hypo_gel_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_NONE) {
        return R.drawable.hypo_none_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_OTHER) {
        return R.drawable.hypo_other_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_REQUIRED_ASSISTANCE) {
        return R.drawable.hypo_assistance_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_GLUCAGON_INJECTION) {
        return R.drawable.hypo_injection_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_EMT_ASSISTANCE) {
        return R.drawable.hypo_emt_small;
      } else if (value.longValue() == GKHypoEvent.TREATMENTS_EMERGENCY_ROOM) {
        return R.drawable.hypo_er_small;
      }
    }

    return 0;
  }
}
