/*
 * Draws insulin deliveries as vertical bars along a time axis, labels the scale, and finds the
 * entry under a horizontal pixel position. setInsulinDataSource builds the entry list: it copies
 * the source minus daily summaries, drops entries without insulin, and derives maxInsulin, the
 * unit value at the top of the scale. onSizeChanged supplies width and height, which onDraw and
 * getInsulinForPosition pass to PumpCgmGraphUtility to turn timestamps into x positions and doses
 * into bar tops. When the feature flag is not ENABLED, the labels still draw, but a data-hidden
 * message replaces the gridlines and bars.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.garvelin.config.FeatureFlag;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary;
import com.garvelin.data.models.MedicationConstants;
import com.garvelin.library.utilities.PixelUtility;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.InsulinDataSource;
import com.garvelin.logbook.utility.PumpCgmGraphUtility;
import com.garvelin.util.OrientationUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class BolusGraphView extends View {
    /**
     * Half the width of each dose bar, in dp. It is converted to pixels once in init and is also
     * the left reach of the hit area in getInsulinForPosition.
     */
    private static final int BOLUS_BAR_HALF_WIDTH_DP = 3;
    /**
     * Thickness in dp of the outline drawn around striped extended-bolus bars.
     */
    private static final int BOLUS_STROKE_WIDTH_DP = 1;
    
    private Paint bolusPaint;
    private Paint basalPaint;
    private Paint premixedPaint;
    private Paint extendedBolusPaint;
    /**
     * Fills extended boluses that have no initial delivery with the tiled pattern bitmap. Their
     * outline is drawn separately with bolusPaint.
     */
    private Paint stripedBolusPaint;
    private Paint manualInsulinPaint;
    private InsulinDataSource insulinDataSource;
    /**
     * Built by setInsulinDataSource and null until then, so onDraw draws nothing before data
     * arrives.
     */
    private List<GKInsulinEntry> insulinEntries;
    /**
     * Pixel size from onSizeChanged. Both are zero before the first layout.
     */
    private int width;
    private int height;
    /**
     * Units at the top of the scale. It starts at the graph minimum and is recomputed on every
     * setInsulinDataSource.
     */
    private int maxInsulin = PumpCgmGraphUtility.MIN_INSULIN_UNITS_GRAPH;

    private float bolusHalfWidth;
    private float bolusStrokeWidth;

    /**
     * Read once in init and passed to every bar-height calculation, so the orientation seen is the
     * one at construction.
     */
    private boolean isPortrait;
    /**
     * Defaults to ENABLED, so bars draw until setInsulinDataSource passes another flag.
     */
    private FeatureFlag bolusGraphFeatureFlag = FeatureFlag.ENABLED;

    public BolusGraphView(Context c) {
        super(c);
        init(c);
    }

    public BolusGraphView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    /**
     * Without forcing, only GKBolus entries get bolusPaint and every other entry gets
     * manualInsulinPaint.
     */
    private void drawBolus(GKInsulinEntry insulinEntry, float graphBottomY, Canvas canvas) {
        drawBolus(insulinEntry, graphBottomY, canvas, false);
    }

    /**
     * Draws a narrow bar centred on the entry's time, reaching from the dose-based top down to the
     * view bottom. forceBolus makes any entry use bolusPaint.
     */
    private void drawBolus(
            GKInsulinEntry insulinEntry,
            float graphBottomY,
            Canvas canvas,
            boolean forceBolus
    ) {
        Paint boluspaint = forceBolus || insulinEntry instanceof GKBolus ? bolusPaint : manualInsulinPaint;
        float descentY;
        descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getInsulinValue(), graphBottomY, isPortrait, maxInsulin);
        int x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);

        // A computed top equal to graphBottomY is treated as no bar, so nothing is drawn.
        if (descentY != graphBottomY) {
            canvas.drawRect(x - bolusHalfWidth, descentY, x + bolusHalfWidth, height, boluspaint);
        }
    }

    /**
     * Removes every entry whose hasInsulin is false, in place through the iterator, and returns
     * the largest insulin value among the rest. For values 2.5, none and 7 the list keeps 2.5 and
     * 7 and the method returns 7. An empty list, or one where no entry has insulin, returns 0.
     */
    private float filterNonInsulinsAndReturnMax(List<GKInsulinEntry> insulinEntries) {
        float max = 0F;
        for (Iterator<GKInsulinEntry> insulinIterator = insulinEntries.iterator(); insulinIterator.hasNext(); ) {
            GKInsulinEntry entry = insulinIterator.next();

            if (entry.hasInsulin() && entry.getInsulinValue() > max) {
                max = entry.getInsulinValue();
            }

            if (!entry.hasInsulin()) {
                insulinIterator.remove();
            }
        }
        return max;
    }

    /**
     * Builds each paint once per view. The striped paint tiles the bitmap in both directions, and
     * both dp sizes are turned into pixels here so onDraw does no conversion.
     */
    private void init(Context c) {
        bolusPaint = new Paint();
        basalPaint = new Paint();
        premixedPaint = new Paint();
        extendedBolusPaint = new Paint();
        stripedBolusPaint = new Paint();
        manualInsulinPaint = new Paint();

        int bolusColor = c.getResources().getColor(R.color.insulinBolus);
        int basalColor = c.getResources().getColor(R.color.insulinBasal);
        int premixedColor = c.getResources().getColor(R.color.insulinPremixed);
        // Extended bars share the bolus colour resource and are told apart by their shape, which
        // spans the delivery duration.
        int extendedColor = c.getResources().getColor(R.color.insulinBolus);
        int manualInsulinColor = c.getResources().getColor(R.color.dataTypeInsulin);

        Bitmap icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.combo_bolus_pattern);
        BitmapShader fillBMPshader = new BitmapShader(icon, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        bolusPaint.setColor(bolusColor);
        bolusPaint.setStrokeWidth(1);

        basalPaint.setColor(basalColor);
        basalPaint.setStrokeWidth(1);

        premixedPaint.setColor(premixedColor);
        premixedPaint.setStrokeWidth(1);

        extendedBolusPaint.setColor(extendedColor);
        manualInsulinPaint.setColor(manualInsulinColor);
        stripedBolusPaint.setShader(fillBMPshader);

        bolusHalfWidth = PixelUtility.dpToPixels(getResources(), BOLUS_BAR_HALF_WIDTH_DP);
        bolusStrokeWidth = PixelUtility.dpToPixels(getResources(), BOLUS_STROKE_WIDTH_DP);

        isPortrait = OrientationUtil.isPortrait(c);
    }

    private boolean isBolusGraphEnabled() {
        return bolusGraphFeatureFlag == FeatureFlag.ENABLED;
    }

    /**
     * Returns the first entry, in list order, whose hit span contains the pixel x position, or
     * null if none does. The span runs from bolusHalfWidth left of the entry's x to bolusHalfWidth
     * right of it. For an extended bolus the right side reaches the larger of that and its
     * duration width: x 200, half width 8 and duration width 60 give 192 to 260. It reads
     * insulinEntries, so setInsulinDataSource must have run first.
     */
    public GKInsulinEntry getInsulinForPosition(int position) {
        for (GKInsulinEntry insulinEntry : insulinEntries) {
            int insulinPosition = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);
            int rightEdgePosition = (int) bolusHalfWidth;
            if (insulinEntry.isExtendedBolus()) {
                rightEdgePosition = Math.max(rightEdgePosition, PumpCgmGraphUtility.getBolusDurationWidth((int) insulinEntry.getDuration(), width));
            }
            if (position >= insulinPosition - bolusHalfWidth && position <= insulinPosition + rightEdgePosition) {
                return insulinEntry;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Edit mode draws nothing, so the layout preview does not need data. A null list means no
        // data source has been set.
        if (!isInEditMode() && insulinEntries != null) {
            // Both labels use the bolus_units format: one with the full scale and one with the
            // truncated half value from getHalfValueStringTruncated.
            String maxUnits = String.format(getContext().getString(R.string.bolus_units), Integer.toString(maxInsulin));
            String halfMaxUnits = String.format(getContext().getString(R.string.bolus_units), PumpCgmGraphUtility.getHalfValueStringTruncated(maxInsulin));
            String dataHidden = getContext().getString(R.string.data_hidden);

            float axisSize = PumpCgmGraphUtility.getXAxisMarksWidth(getContext());

            // graphTopY moves the top gridline down and is also taken off the bottom. Height 200
            // with graphTopY 10 gives graphBottomY 190 and graphMiddleY 190/2 + 10 = 105.
            float graphTopY = PumpCgmGraphUtility.getXAxisMarksYCorrection(getContext());
            float graphBottomY = height - graphTopY;
            float graphMiddleY = graphBottomY / 2f + graphTopY;

            Paint axisMarkPaint = PumpCgmGraphUtility.getXAxisMarksPaint(getContext());
            Paint axisLinePaint = PumpCgmGraphUtility.getXAxisLinePaint(getContext());
            Paint dataHiddenPaint = PumpCgmGraphUtility.getDataHiddenPaint(getContext());
            Rect textBounds = new Rect();

            axisMarkPaint.getTextBounds(maxUnits, 0, maxUnits.length(), textBounds);

            // The top label's baseline sits at its own text height, so the text touches the top
            // edge. The half label's baseline is graphTopY below the middle gridline.
            canvas.drawText(maxUnits, 0, textBounds.height(), axisMarkPaint);
            canvas.drawText(halfMaxUnits, 0, graphMiddleY + graphTopY, axisMarkPaint);
            if (isBolusGraphEnabled()) {
                canvas.drawLine(axisSize, graphTopY, width, graphTopY, axisLinePaint);
                canvas.drawLine(axisSize, graphMiddleY, width, graphMiddleY, axisLinePaint);
            }else{
                // Shifting the baseline by half of descent plus ascent (ascent is negative) puts
                // the glyphs' middle on (height - graphTopY)/2. Horizontal centring at width/2
                // depends on the paint's text alignment.
                canvas.drawText(dataHidden, width / 2, (int) (((height - graphTopY) / 2f) - ((dataHiddenPaint.descent() + dataHiddenPaint.ascent()) / 2f)), dataHiddenPaint);
            }

            float descentY;

            // Branch order matters: an extended bolus is handled first whatever its class, then
            // GKInsulin by insulinType, and every remaining entry goes through drawBolus.
            if (isBolusGraphEnabled()) {
            for (GKInsulinEntry insulinEntry : insulinEntries) {
                int x;

                if (insulinEntry.isExtendedBolus()) {
                    if(insulinEntry.getInitialDelivery() == null){
                        //Extended bolus without an initial delivery: striped bar over its duration
                        int endX;
                        int startX;

                        descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getInsulinValue(), graphBottomY, isPortrait, maxInsulin);
                        startX = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);
                        // Clamping keeps the bar and its right outline inside the view: start 950
                        // plus duration width 120 gives 1070, which becomes 1000 when width is
                        // 1000.
                        endX = PumpCgmGraphUtility.getBolusDurationWidth((int) insulinEntry.getDuration(), width) + startX;

                        if (endX > width) {
                            endX = width;
                        }

                        if (descentY != graphBottomY) {
                            // The striped fill goes first. Three bolusPaint strips of
                            // bolusStrokeWidth then frame it: the left edge, a top edge just above
                            // descentY, and the right edge ending at endX. No bottom edge is
                            // drawn.
                            canvas.drawRect(startX, descentY, endX, height, stripedBolusPaint);
                            canvas.drawRect(startX, descentY, startX + bolusStrokeWidth, height, bolusPaint);
                            canvas.drawRect(startX, descentY - bolusStrokeWidth, endX, descentY, bolusPaint);
                            canvas.drawRect(endX - bolusStrokeWidth, descentY, endX, height, bolusPaint);
                        }
                    }else{
                        //Extended bolus with an initial delivery: extended bar plus initial bar
                        descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getExtendedDelivery(), graphBottomY, isPortrait, maxInsulin);
                        x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);
                        int durationX = PumpCgmGraphUtility.getBolusDurationWidth((int) insulinEntry.getDuration(), width);

                        if (descentY != graphBottomY) {
                            canvas.drawRect(x, descentY, x + durationX, height, extendedBolusPaint);
                        }

                        // The initial-delivery bar is drawn after the extended bar, so it sits on
                        // top of it at the start time.
                        descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getInitialDelivery(), graphBottomY, isPortrait, maxInsulin);
                        x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);

                        if (descentY != graphBottomY) {
                            canvas.drawRect(x - bolusHalfWidth, descentY, x + bolusHalfWidth, height, bolusPaint);
                        }
                    }
                } else if (insulinEntry instanceof GKInsulin) {
                    GKInsulin insulin = ((GKInsulin) insulinEntry);
                    // A null type falls to unforced drawBolus, so its colour follows instanceof
                    // GKBolus. Any non-null type other than premixed or basal is forced to
                    // bolusPaint.
                    if (insulin.insulinType != null) {
                        if (insulin.insulinType.equals(MedicationConstants.InsulinType.PREMIXED)) {
                            descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getInsulinValue(), graphBottomY, isPortrait, maxInsulin);
                            x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);
                            if (descentY != graphBottomY) {
                                canvas.drawRect(x - bolusHalfWidth, descentY, x + bolusHalfWidth, height, premixedPaint);
                            }
                        } else if (insulin.insulinType.equals(MedicationConstants.InsulinType.BASAL)) {
                            descentY = PumpCgmGraphUtility.getBarHeightForBolus(getContext(), insulinEntry.getInsulinValue(), graphBottomY, isPortrait, maxInsulin);
                            x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), insulinEntry.getTimestamp(), width);
                            if (descentY != graphBottomY) {
                                canvas.drawRect(x - bolusHalfWidth, descentY, x + bolusHalfWidth, height, basalPaint);
                            }
                        } else {
                            drawBolus(insulinEntry, graphBottomY, canvas, true);
                        }
                    } else {
                        drawBolus(insulinEntry, graphBottomY, canvas);
                    }
                } else {
                    drawBolus(insulinEntry, graphBottomY, canvas);
                }
            }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * Replaces the flag and rebuilds the entries and maxInsulin. It does not call invalidate
     * itself.
     */
    public void setInsulinDataSource(InsulinDataSource dataSource, FeatureFlag bolusGraphFeatureFlag) {
        insulinDataSource = dataSource;
        this.bolusGraphFeatureFlag = bolusGraphFeatureFlag;
        if (insulinDataSource != null) {
            // Daily summaries are excluded here, before the insulin filter and the max are
            // computed.
            this.insulinEntries = StreamHelper
                    .streamOf(insulinDataSource.getData())
                    .filter(entry -> !(entry instanceof GKDailyInsulinSummary))
                    .collect(Collectors.toList());
        } else {
            // With a null source the empty list is iterated without any removal, so filtering it
            // does no harm.
            this.insulinEntries = Collections.emptyList();
        }
        float maxInsulinValue = filterNonInsulinsAndReturnMax(insulinEntries);
        // The scale grows past MIN_INSULIN_UNITS_GRAPH only when a dose exceeds it, and
        // findNextIntDivisibleByNumber with 5 then picks the top. A maximum exactly equal to the
        // minimum keeps the minimum.
        if (maxInsulinValue > PumpCgmGraphUtility.MIN_INSULIN_UNITS_GRAPH) {
            maxInsulin = PumpCgmGraphUtility.findNextIntDivisibleByNumber(maxInsulinValue, 5);
        } else {
            maxInsulin = PumpCgmGraphUtility.MIN_INSULIN_UNITS_GRAPH;
        }
    }
}
