/*
 * Draws carbohydrate entries as circles on a background strip along the time axis, and finds the
 * entry under a horizontal pixel position. setCarbsDataSource copies the source entries, then
 * merges entries within thirty minutes of each other while keeping pump and manual entries apart.
 * The merged totals are therefore added to copies, not to the source's objects. onSizeChanged
 * stores the size and a 90 percent height that scales circle radii. onDraw and getCarbForPosition
 * both map timestamps and grams to pixels through PumpCgmGraphUtility.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.GKEntry;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.CarbsDataSource;
import com.garvelin.logbook.utility.PumpCgmGraphUtility;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CarbGraphView extends View {
    /**
     * Outline width for manual-entry circles, in dp, converted to pixels in init.
     */
    private static final int STROKE_WIDTH_DP = 2;
    /**
     * Radii are scaled against this share of the view height: a height of 100 px gives 90.
     */
    private static final double PADDING_MULTIPLIER = 0.9;
    /**
     * 1800 seconds, the window within which carb entries are merged.
     */
    private static final int THIRTY_MIN_IN_SECONDS = 60 * 30;

    private Paint pumpCarbPaint;
    private Paint manualCarbBorderPaint;
    private Paint backgroundStripPaint;
    private CarbsDataSource carbsDataSource;
    /**
     * Consolidated copies built by setCarbsDataSource. It is null until then, so onDraw draws
     * nothing.
     */
    private List<GKCarbEntry> carbs;
    private int width;
    private int height;
    private int heightMinusPadding;
    private int strokeWidth;

    public CarbGraphView(Context c) {
        super(c);
        init(c);
    }

    /**
     * Sorts ascending by timestamp. It is used for both per-source merges and the final combined
     * sort.
     */
    private static final Comparator<GKCarbEntry> CARB_ENTRY_COMPARATOR = (e1, e2) -> e1.getTimestamp().compareTo(e2.getTimestamp());

    public CarbGraphView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    /**
     * Splits entries by isFromPump and merges each group on its own, so a pump entry and a manual
     * entry never combine, however close in time. The two results are joined and re-sorted so
     * drawing and hit-testing see one time-ordered list.
     */
    private List<GKCarbEntry> consolidateCarbs(List<GKCarbEntry> carbEntrys) {
        List<GKCarbEntry> mergedCarbEntries = new ArrayList<>();
        List<GKCarbEntry> manualCarbEntries = new ArrayList<>();
        List<GKCarbEntry> pumpCarbEntries = new ArrayList<>();

        for (GKCarbEntry carbEntry : carbEntrys) {
            if (carbEntry.isFromPump()) {
                pumpCarbEntries.add(carbEntry);
            } else {
                manualCarbEntries.add(carbEntry);
            }
        }

        manualCarbEntries = mergeNearbyCarbs(manualCarbEntries);

        pumpCarbEntries = mergeNearbyCarbs(pumpCarbEntries);

        mergedCarbEntries.addAll(manualCarbEntries);
        mergedCarbEntries.addAll(pumpCarbEntries);

        Collections.sort(mergedCarbEntries, CARB_ENTRY_COMPARATOR);
        return mergedCarbEntries;
    }

    private void init(Context c) {
        pumpCarbPaint = new Paint();
        manualCarbBorderPaint = new Paint();

        int pumpCarbColor = c.getResources().getColor(R.color.dataTypeFood);
        int manualCarbColor = c.getResources().getColor(R.color.dataTypeFood);

        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, getResources().getDisplayMetrics());

        pumpCarbPaint.setColor(pumpCarbColor);
        // 127 of 255 gives about half opacity, so overlapping circles show through each other.
        pumpCarbPaint.setAlpha(127);
        pumpCarbPaint.setStyle(Paint.Style.FILL);
        pumpCarbPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        manualCarbBorderPaint.setColor(manualCarbColor);
        manualCarbBorderPaint.setStyle(Paint.Style.STROKE);
        manualCarbBorderPaint.setStrokeWidth(strokeWidth);
        manualCarbBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        backgroundStripPaint = new Paint();
        backgroundStripPaint.setColor(ContextCompat.getColor(c, R.color.surfaceBackgroundSecondary));
        backgroundStripPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sorts the given list in place, then keeps an entry only when it is more than 1800 seconds
     * from the last kept entry. Any closer entry has its carbs added to that kept entry and is
     * dropped. Distance is measured from the kept entry, not the previous one: entries at 0, 20
     * and 40 minutes give two, at 0 (holding the first two) and at 40. Kept entries are modified,
     * so callers pass copies.
     */
    private List<GKCarbEntry> mergeNearbyCarbs(List<GKCarbEntry> carbEntriesToMerge) {
        List<GKCarbEntry> mergedCarbEntries = new ArrayList<>();
        Collections.sort(carbEntriesToMerge, CARB_ENTRY_COMPARATOR);
        if (carbEntriesToMerge.isEmpty()) {
            return mergedCarbEntries;
        }
        for (GKCarbEntry carbEntry : carbEntriesToMerge) {
            // True only for the first entry, which always starts a new kept entry.
            if (mergedCarbEntries.size() - 1 < 0) {
                mergedCarbEntries.add(carbEntry);
                continue;
            }
            GKEntry lastMergedEntry = mergedCarbEntries.get(mergedCarbEntries.size() - 1);
            if (Math.abs(DateUtil.getDifferenceInSeconds(carbEntry.getTimestamp(), lastMergedEntry.getTimestamp())) <= THIRTY_MIN_IN_SECONDS) {
                if (lastMergedEntry instanceof GKFood) {
                    GKFood lastFoodEntry = ((GKFood) lastMergedEntry);
                    // A food with no carbs starts from 0 so the sum has a value to add to.
                    if (lastFoodEntry.carbs == null) {
                        lastFoodEntry.carbs = 0f;
                    }
                    Float carbEntryCarbValue = carbEntry.getCarbValue();
                    // A null carb value adds nothing, but the entry is still absorbed and dropped.
                    if (carbEntryCarbValue != null) {
                        lastFoodEntry.carbs += carbEntryCarbValue;
                    }
                } else if (lastMergedEntry instanceof GKCgmCarbsEvent) {
                    GKCgmCarbsEvent lastEvent = ((GKCgmCarbsEvent) lastMergedEntry);
                    Float carbEntryCarbValue = carbEntry.getCarbValue();
                    if (carbEntryCarbValue != null) {
                        lastEvent.carbs += carbEntryCarbValue;
                    }
                } else if (lastMergedEntry instanceof GKBolus) {
                    Float carbEntryCarbValue = carbEntry.getCarbValue();
                    if (carbEntryCarbValue != null) {
                        ((GKBolus) lastMergedEntry).carbsInput += carbEntryCarbValue;
                    }
                }
            } else {
                mergedCarbEntries.add(carbEntry);
            }
        }
        return mergedCarbEntries;
    }

    /**
     * Returns new objects so that later merging does not change the source's entries. Foods use
     * their copy constructor, CGM carb events are rebuilt from their carbs and three times, and
     * every other entry is cast to GKBolus and copied.
     */
    public List<GKCarbEntry> deepCopyCarbList(List<GKCarbEntry> source) {
        List<GKCarbEntry> carbs = new ArrayList<>();
        for (GKCarbEntry entry : source) {
            if (entry instanceof GKFood) {
                GKFood currentFood = (GKFood) entry;
                carbs.add(new GKFood(currentFood));
            } else if (entry instanceof GKCgmCarbsEvent) {
                GKCgmCarbsEvent currentCgmCarbEvent = (GKCgmCarbsEvent) entry;
                carbs.add(new GKCgmCarbsEvent(currentCgmCarbEvent.carbs, currentCgmCarbEvent.eventTime, currentCgmCarbEvent.systemTime, currentCgmCarbEvent.displayTime));
            } else {
                carbs.add(new GKBolus((GKBolus) entry));
            }
        }
        return carbs;
    }

    /**
     * Returns the first entry, in time order, whose circle spans the pixel x position, or null if
     * none does. The span is the radius on each side of the centre: a centre at 300 with radius 12
     * matches 288 to 312. Entries with null carbs never match, the same entries onDraw skips.
     */
    public GKCarbEntry getCarbForPosition(int position) {
        for (GKCarbEntry carbEntry : carbs) {
            if(carbEntry.getCarbValue() == null){
                continue;
            }

            int carbRadius = PumpCgmGraphUtility.getCarbRadiusForGrams(carbEntry.getCarbValue(), heightMinusPadding);
            int carbPosition = PumpCgmGraphUtility.getXPositionForEvent(getContext(), carbEntry.getTimestamp(), width);
            if (position >= carbPosition - carbRadius && position <= carbPosition + carbRadius) {
                return carbEntry;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode() && carbs != null) {
            // The strip starts after the axis-label width and covers the full height.
            canvas.drawRect(PumpCgmGraphUtility.getXAxisMarksWidth(getContext()), 0, width, height, backgroundStripPaint);
            for (GKCarbEntry carb : carbs) {
                if(carb.getCarbValue() == null){
                    continue;
                }

                int carbRadius = PumpCgmGraphUtility.getCarbRadiusForGrams(carb.getCarbValue(), heightMinusPadding);
                int left = PumpCgmGraphUtility.getXPositionForEvent(getContext(), carb.getTimestamp(), width);
                // All circles are centred at half the height. Pump entries are only filled, while
                // manual entries get the same fill plus an outline drawn after it so the outline
                // stays on top.
                if (carb.isFromPump()) {
                    canvas.drawCircle(left, height / 2, carbRadius, pumpCarbPaint);
                } else {
                    canvas.drawCircle(left, height / 2, carbRadius, pumpCarbPaint);
                    canvas.drawCircle(left, height / 2, carbRadius, manualCarbBorderPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Radii are recomputed from this on every resize.
        heightMinusPadding = (int) (height * PADDING_MULTIPLIER);
    }

    public void setCarbsDataSource(CarbsDataSource dataSource) {
        this.carbsDataSource = dataSource;
        // A null source yields an empty list. Copying comes before consolidation because merging
        // edits entries in place.
        carbs = deepCopyCarbList(this.carbsDataSource != null ? dataSource.getData() : Collections.emptyList());
        carbs = consolidateCarbs(carbs);
    }
}
