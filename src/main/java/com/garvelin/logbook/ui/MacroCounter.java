/*
 * Keeps a running nutrition total for the selected foods and slides itself up from below its
 * laid-out position to show it. Callers add or remove foods or bare item counts; each change
 * recomputes the totals from the food list, refreshes the banner text and, after the next layout
 * pass, animates the banner or the full macro details into view. Movement works by setting Y
 * relative to a resting offset recorded at first layout, and each slide reports the newly visible
 * height to the registered height listener.
 */
package com.garvelin.logbook.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.i18n.InputUtility;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.logbook.R;

import java.util.ArrayList;
import java.util.List;

import com.annimon.stream.Stream;

public class MacroCounter extends LinearLayout {
  /**
   * Receives how many pixels of the counter are showing above its hidden resting place, with 0
   * meaning fully hidden.
   */
  public interface MacroCounterHeightListener {
    void onMacroCounterHeightChange(int height);
  }

  /**
   * Carbs start at 0 as a primitive, so they always display a number; the other three totals stay
   * null until some food supplies that value, and null is shown as the placeholder text.
   */
  private float mTotalCarbValue;
  private Float mTotalCaloriesValue;
  private Float mTotalFatValue;
  private Float mTotalProteinValue;
  /**
   * Counts every selected item, including ones added through addItem(Boolean) with no food, so it
   * can exceed the size of mFood; the item wording and the decision to hide use this count.
   */
  private int mNumOfItems;
  /**
   * Holds only foods that carry nutrition data; entries are matched by name when added and by
   * equals when removed.
   */
  private List<GKFood> mFood;

  private LinearLayout mMacroDetails;
  private RelativeLayout mMacroBanner;
  private TextView mCarbsSummary;
  private TextView mItemsSelectedWithFood;
  private TextView mItemsSelectedWithoutFood;
  private TextView mCarbs;
  private TextView mCalories;
  private TextView mFat;
  private TextView mProtein;
  private ImageView mArrow;
  private MacroCounterHeightListener mListener;

  /**
   * Set by the first layout with a nonzero height; mInitialPos is the hidden resting Y that every
   * slide target is measured from.
   */
  private boolean mInitialPosSet;
  private float mInitialPos;

  /**
   * Guard flags that make repeated show and hide calls do nothing; animateHide clears both.
   */
  private boolean mSummaryShown;
  private boolean mDetailsShown;

  public MacroCounter(Context context) {
    super(context);

    init();
  }

  public MacroCounter(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public MacroCounter(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init();
  }

  /**
   * With the pattern "#.#" at most one fraction digit is kept, so 12.0 shows as 12 and 12.34 as
   * 12.3.
   */
  private String formatValue(float inputValue) {
    return LocaleUtility.getDecimalFormat("#.#")
            .format(inputValue);
  }

  private void init() {
    mFood = new ArrayList<>();
    mNumOfItems = 0;

    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.macro_counter, this, true);
    mMacroBanner = findViewById(R.id.selected_banner);
    mMacroDetails = findViewById(R.id.total_macros);
    mItemsSelectedWithFood = findViewById(R.id.item_selected_banner_with_food);
    mItemsSelectedWithoutFood = findViewById(R.id.item_selected_banner_without_food);
    mCarbsSummary = findViewById(R.id.carbs_summary);
    mCarbs = findViewById(R.id.macro_carb_text);
    mCalories = findViewById(R.id.macro_calories_text);
    mFat = findViewById(R.id.macro_fat_text);
    mProtein = findViewById(R.id.macro_protein_text);

    mArrow = findViewById(R.id.arrow);

    mMacroBanner.setOnClickListener(view -> toggleMacroDetails());

    // The first layout with a real height pushes the view down by its own height, out of sight,
    // and records that Y. For example, laid out at Y 1000 with height 300 gives a resting Y of
    // 1300. The listener stays registered, but mInitialPosSet stops it from moving the view again.
    getViewTreeObserver()
        .addOnGlobalLayoutListener(
            () -> {
              if (getHeight() != 0) {
                if (!mInitialPosSet) {
                  setY(getY() + getHeight());

                  mInitialPosSet = true;
                  mInitialPos = getY();
                }
              }
            });
  }

  /**
   * The short carb summary is hidden while the details are open, since the details show carbs in
   * their own row.
   */
  private void toggleMacroDetails() {
    if (mDetailsShown) {
      animateHideDetails();
      mCarbsSummary.setVisibility(VISIBLE);
    } else {
      animateShowDetails();
      mCarbsSummary.setVisibility(GONE);
    }
  }

  /**
   * Chooses between the food banner, which has the arrow and carb summary, and the plain
   * item-count banner, depending on whether any food with nutrition data is selected. The summary
   * stays hidden if the details are open.
   */
  private void updateCarbsSummary() {
    if (!mFood.isEmpty()) {
      mItemsSelectedWithFood.setVisibility(VISIBLE);
      if (!mDetailsShown) {
        mCarbsSummary.setVisibility(VISIBLE);
      }
      mArrow.setVisibility(VISIBLE);
      mItemsSelectedWithoutFood.setVisibility(GONE);
    } else {
      mItemsSelectedWithoutFood.setVisibility(VISIBLE);
      mItemsSelectedWithFood.setVisibility(GONE);
      mCarbsSummary.setVisibility(GONE);
      mArrow.setVisibility(GONE);
    }
    String formattedCarbSummaryString =
        formatValue(mTotalCarbValue) + getContext().getString(R.string.g_carbs);
    mCarbsSummary.setText(formattedCarbSummaryString);
    // getQuantityString picks the plural form for mNumOfItems, and String.format then inserts that
    // same count into it.
    String numOfItemsString =
        String.format(
            getResources().getQuantityString(R.plurals.value_items, mNumOfItems), mNumOfItems);
    if (!mFood.isEmpty()) {
      mItemsSelectedWithFood.setText(numOfItemsString);
    } else {
      mItemsSelectedWithoutFood.setText(numOfItemsString);
    }
  }

  /**
   * Totals are rebuilt from scratch over mFood on every change rather than adjusted, so replaced
   * or removed foods leave no stale sums behind.
   */
  private void updateMacros() {
    mTotalCarbValue = 0;
    mTotalFatValue = null;
    mTotalProteinValue = null;
    mTotalCaloriesValue = null;

    for (GKFood gkFood : mFood) {
      updateTotalFoodValues(gkFood);
    }

    String gramUnit = getContext().getString(R.string.gram_unit);
    String valuePlaceholder = getContext().getString(R.string.value_placeholder);
    mCarbs.setText(formatValue(mTotalCarbValue) + gramUnit);
    // Fat, protein and calories are shown as whole numbers. For example, fat values of 2.4 and 3.3
    // sum to 5.7, which Math.round turns into 6 followed by the gram unit.
    mFat.setText(mTotalFatValue != null ? Math.round(mTotalFatValue) + gramUnit : valuePlaceholder);
    mProtein.setText(
        mTotalProteinValue != null ? Math.round(mTotalProteinValue) + gramUnit : valuePlaceholder);
    mCalories.setText(
        mTotalCaloriesValue != null ? Math.round(mTotalCaloriesValue) + "" : valuePlaceholder);
  }

  private void updateTotalFoodValues(GKFood gkFood) {
    updateTotalCaloriesValue(gkFood);
    updateTotalCarbValue(gkFood);
    updateTotalFatValue(gkFood);
    updateTotalProteinValue(gkFood);
  }

  /**
   * While the total is null, the food's value is taken as is, even if it is null; once a value
   * exists, only non-null values are added. Fat below follows the same rule.
   */
  private void updateTotalCaloriesValue(GKFood gkFood) {
    if (mTotalCaloriesValue == null) {
      mTotalCaloriesValue = gkFood.calories;
    } else {
      if (gkFood.calories != null) {
        mTotalCaloriesValue += gkFood.calories;
      }
    }
  }

  /**
   * Each food's carbs pass through InputUtility.formatAndRoundNumberAsFloat with 1 as the
   * precision before being added, unlike fat and calories, which are summed raw.
   */
  private void updateTotalCarbValue(GKFood gkFood) {
    if (gkFood.carbs != null) {
      final Float carbs = gkFood.carbs;
      mTotalCarbValue += InputUtility.formatAndRoundNumberAsFloat(carbs, 1);
    }
  }

  private void updateTotalFatValue(GKFood gkFood) {
    if (mTotalFatValue == null) {
      mTotalFatValue = gkFood.fat;
    } else {
      if (gkFood.fat != null) {
        mTotalFatValue += gkFood.fat;
      }
    }
  }

  /**
   * Protein is passed through the same helper with precision 0 for each food. Foods without
   * protein leave the total unchanged, including when it is null.
   */
  private void updateTotalProteinValue(GKFood gkFood) {
    if (gkFood.protein != null) {
      final float protein = InputUtility.formatAndRoundNumberAsFloat(gkFood.protein, 0);
      if (mTotalProteinValue == null) {
        mTotalProteinValue = protein;
      } else {
        mTotalProteinValue += protein;
      }
    }
  }

  /**
   * A food whose name matches an existing entry overwrites that entry's four macros in place. The
   * item count stays the same and no animation runs, so re-adding a food updates it rather than
   * counting it twice.
   */
  public void addItem(GKFood food, Boolean forceShowDetails) {
    GKFood existingFood =
        Stream.of(mFood)
            .filter(gkFood -> gkFood.name.equals(food.name))
            .findFirst()
            .orElse(null);
    if (existingFood != null) {
      existingFood.protein = food.protein;
      existingFood.carbs = food.carbs;
      existingFood.calories = food.calories;
      existingFood.fat = food.fat;
      updateMacros();
      updateCarbsSummary();
      return;
    }
    // A new food is appended and then counted through addItem(Boolean), which also refreshes the
    // text and schedules the slide-in.
    boolean didAddItem = mFood.add(food);

    if (didAddItem) {
      addItem(forceShowDetails);
    }
  }

  /**
   * Slides back to the hidden resting Y from wherever the view is, whether the summary or the
   * details are showing, and resets both flags.
   */
  public void animateHide() {
    if (!mSummaryShown) return;
    ObjectAnimator animation = ObjectAnimator.ofFloat(this, "y", mInitialPos);
    animation.setDuration(200);
    animation.start();

    mSummaryShown = false;
    mDetailsShown = false;
    mArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open_arrow));

    mListener.onMacroCounterHeightChange(0);
  }

  /**
   * Drops from the details position to the banner-only position, one banner height above rest.
   */
  public void animateHideDetails() {
    if (!mDetailsShown) return;
    ObjectAnimator animation = ObjectAnimator.ofFloat(this, "y", getY(), mInitialPos - mMacroBanner.getHeight());
    animation.setDuration(200);
    animation.start();

    mListener.onMacroCounterHeightChange(mMacroBanner.getHeight());
    mDetailsShown = false;
    mArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open_arrow));
  }

  /**
   * Targets rest minus details height minus banner height. With rest 1300, banner 100 and details
   * 200, the view moves to Y 1000. Nothing happens when there are no foods to detail.
   */
  public void animateShowDetails() {
    if (mFood.isEmpty() || mDetailsShown) return;
    ObjectAnimator animation =
        ObjectAnimator.ofFloat(
            this, "y", getY(), mInitialPos - mMacroDetails.getHeight() - mMacroBanner.getHeight());

    animation.setDuration(200);
    animation.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            if (mListener != null) {
              mListener.onMacroCounterHeightChange(getHeight());
            }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
    animation.start();

    mDetailsShown = true;
    mArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close_arrow));
  }

  /**
   * Moves up by one banner height from the current Y rather than to an absolute target, so it
   * relies on the view being at rest when the summary is hidden.
   */
  public void animateShowSummary() {
    if (mSummaryShown) return;

    ObjectAnimator animation = ObjectAnimator.ofFloat(this, "y", getY() - mMacroBanner.getHeight());
    animation.setDuration(200);
    animation.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            if (mListener != null) {
              mListener.onMacroCounterHeightChange(mMacroBanner.getHeight());
            }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }
        });
    animation.start();

    mSummaryShown = true;
  }

  /**
   * Only a food actually found and removed from the list lowers the count.
   */
  public void removeItem(GKFood food) {
    boolean didRemoveItem = mFood.remove(food);

    if (didRemoveItem) {
      removeItem();
    }
  }

  /**
   * Besides changing visibility, this tells the listener the banner height when visible and 0
   * otherwise. The null check also covers calls made before a listener is set.
   */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);

    if (mListener != null) {
      mListener.onMacroCounterHeightChange(visibility == VISIBLE ? mMacroBanner.getHeight() : 0);
    }
  }

  /**
   * When the count reaches zero the whole counter slides away without its text being refreshed;
   * otherwise the totals and banner are rebuilt.
   */
  public void removeItem() {
    mNumOfItems--;

    if (mNumOfItems <= 0) {
      animateHide();
    } else {
      updateMacros();
      updateCarbsSummary();

      // Items remain but none has food data, so the details are collapsed; animateShowDetails
      // would also refuse to open them.
      if (mFood.isEmpty()) {
        animateHideDetails();
      }
    }
  }

  /**
   * The animations are deferred to the next global layout so that banner and details heights
   * reflect the updated text. The listener removes itself after one run.
   */
  public void addItem(Boolean forceShowDetails) {
    mNumOfItems++;
    updateMacros();
    updateCarbsSummary();

    getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                animateShowSummary();
                if (forceShowDetails) {
                  animateShowDetails();
                }

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            });
  }

  public void setMacroCounterVisibilityListener(MacroCounterHeightListener listener) {
    mListener = listener;
  }
}
