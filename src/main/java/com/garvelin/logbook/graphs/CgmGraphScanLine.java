/*
 * Draws a vertical scan line over a day graph and shows hover cells with the CGM, BG, insulin and
 * carb values at that point. The caller passes the horizontal position and a CgmGraphHoverData to
 * update(), which fills or hides each cell and then invalidates so onDraw paints the line.
 * setDayGraph links the bolus graph and time axis that limit the line's bottom and labels the time
 * axis. Across state saves the position is stored as a fraction of the width and turned back into
 * pixels in onSizeChanged.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.models.BgRange;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.MedicationConstants;
import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.CgmDisplayUtilKt;
import com.garvelin.logbook.R;
import com.garvelin.util.DateUtil;
import com.garvelin.util.OrientationUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.preferences.AppPreferences;

public class CgmGraphScanLine extends LinearLayout {
    /**
     * Label-view count that marks the portrait time axis; any other count picks the landscape
     * label arrays in initXAxis.
     */
    private static final int PORTRAIT_X_AXIS_NUM_LABELS = 5;
    /**
     * Scan line x in this view's pixels: set by update() as xCoordinate minus offset, and rebuilt
     * from positionRatio in onSizeChanged.
     */
    private int position;
    private FrameLayout hoverFrame;
    private Context context;
    private BloodGlucoseUnits units;
    private GKPreferences preferences;
    private int inRangeColor;
    private int highReadingColor;
    private int lowReadingColor;
    private int manualReadingColor;
    private int estimatedReadingColor;
    private LinearLayout hoverLayout;
    private FrameLayout timeAxisFrame;
    private Paint scanLinePaint;
    /**
     * Last height from onSizeChanged; it is the line's bottom when no bolus graph view was found.
     */
    private int height;
    /**
     * Fraction of the width, set only when state is restored; onSizeChanged multiplies it by the
     * new width, e.g. 0.25 × 800 gives x 200.
     */
    private float positionRatio;

    private DayHoverCellViewHolder cgmHoverHolder;
    private DayHoverCellViewHolder bgHoverHolder;
    private DayHoverCellViewHolder insulinHoverHolder;
    private DayHoverCellViewHolder carbHoverHolder;

    /**
     * Set in setDayGraph; when present, the line ends at the top of the time axis instead of
     * running the full height.
     */
    private BolusGraphView bolusGraphView;

    /**
     * Estimated readings get estimatedReadingColor whatever their range; NONE gets the manual
     * color, and any other unmatched range falls back to the in-range color.
     */
    private int getTextColorForBgRange(BgRange bgRange, boolean isEstimated) {
        if (isEstimated) {
            return estimatedReadingColor;
        }

        switch (bgRange) {
            case LO:
                return lowReadingColor;
            case IN_RANGE:
                return inRangeColor;
            case HI:
                return highReadingColor;
            case NONE:
                return manualReadingColor;
            default:
                return inRangeColor;
        }
    }

    public CgmGraphScanLine(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Units come from the meter preference; in edit mode with no preferences they default to
        // mg/dL. Otherwise units stays null, the MGDL test below fails, and the label falls back
        // to mmol.
        preferences = AppPreferences.getGKPreferences(context);
        if (preferences != null) {
            units = BloodGlucoseUnits.getUnitFromValue(preferences.meterUnits);
        } else if (isInEditMode()) {
            units = BloodGlucoseUnits.MGDL;
        }
        String unitLabel = getResources().getString((units == BloodGlucoseUnits.MGDL ? R.string.mg_dl : R.string.mmol));
        // LinearLayout skips onDraw by default; clearing this flag lets onDraw paint the scan
        // line.
        setWillNotDraw(false);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, so the findViewById calls below search it.
        li.inflate(R.layout.cgm_scan_line, this);

        hoverLayout = findViewById(R.id.cgm_day_view_hover);
        hoverFrame = findViewById(R.id.hover_frame);

        scanLinePaint = new Paint();
        int scanLineColor = getResources().getColor(R.color.actionPrimary);
        scanLinePaint.setColor(scanLineColor);
        scanLinePaint.setStyle(Paint.Style.STROKE);
        // Converts 1dp to pixels so the stroke keeps the same physical width on any screen
        // density.
        float scanLineWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scanLinePaint.setStrokeWidth(scanLineWidthPx);

        lowReadingColor = getResources().getColor(R.color.bgLow);
        inRangeColor = getResources().getColor(R.color.bgInRangeLabel);
        highReadingColor = getResources().getColor(R.color.bgVeryHigh);
        manualReadingColor = getResources().getColor(R.color.borderSecondary);
        estimatedReadingColor = getResources().getColor(R.color.onSurfaceTertiary);

        int insulinColor = getResources().getColor(R.color.insulinBolus);
        int carbColor = getResources().getColor(R.color.bgInRangeLabel);
        // Both reading cells start with highReadingColor; each update replaces their text color
        // with the color for the reading's range.
        cgmHoverHolder = new DayHoverCellViewHolder(highReadingColor, hoverLayout.findViewById(R.id.cgm));
        bgHoverHolder = new DayHoverCellViewHolder(highReadingColor, hoverLayout.findViewById(R.id.bg));
        insulinHoverHolder = new DayHoverCellViewHolder(insulinColor, hoverLayout.findViewById(R.id.insulin));
        carbHoverHolder = new DayHoverCellViewHolder(carbColor, hoverLayout.findViewById(R.id.carb));

        // Labels are set once here; only the value texts change on each update.
        cgmHoverHolder.label.setText(unitLabel + " " + getResources().getText(R.string.cgm_caps));
        bgHoverHolder.label.setText(unitLabel + " " + getResources().getText(R.string.bg_caps));
        insulinHoverHolder.label.setText(getResources().getText(R.string.units));
        carbHoverHolder.label.setText(getResources().getText(R.string.grams));
    }

    /**
     * This needs setDayGraph to have set timeAxisFrame, and the frame's first child must be a
     * ViewGroup. Any TextView inside it is cast to GarvelinTextView, so a plain TextView there would
     * throw.
     */
    private void initXAxis() {
        List<GarvelinTextView> labelViews = new ArrayList<>();

        ViewGroup xAxisHolder = (ViewGroup) timeAxisFrame.getChildAt(0);

        for (int i = 0; i < xAxisHolder.getChildCount(); i++){
            if (xAxisHolder.getChildAt(i) instanceof TextView){
                labelViews.add((GarvelinTextView) xAxisHolder.getChildAt(i));
            }
        }

        String[] labels;

        // Five label views means the portrait axis; within each layout, the device's 24-hour
        // setting chooses between the two arrays.
        if (labelViews.size() == PORTRAIT_X_AXIS_NUM_LABELS) {
            if (DateUtil.is24HourFormat(getContext())) {
                labels = getContext().getResources().getStringArray(R.array.x_label_time_24_format);
            } else {
                labels = getContext().getResources().getStringArray(R.array.x_label_time);
            }
        } else {
            if (DateUtil.is24HourFormat(getContext())) {
                labels = getContext().getResources().getStringArray(R.array.x_label_time_24_format_land);
            } else {
                labels = getContext().getResources().getStringArray(R.array.x_label_time_land);
            }
        }

        // There may be a mismatch between the number of x labels and res arrays
        for (int i = 0; i < Math.min(labelViews.size(), labels.length); i++) {
            // Views past the end of the array keep their old text, and strings past the number of
            // views are ignored.
            labelViews.get(i).setText(labels[i]);
        }
    }

    /**
     * Empty only when all four values are null; update() then makes hoverLayout INVISIBLE, which
     * keeps its layout space.
     */
    private boolean isHoverEmpty(CgmGraphHoverData data) {
        return data.getBg() == null && data.getCgm() == null && data.getInsulin() == null && data.getCarb() == null;
    }

    /**
     * getDimension returns pixels, so the test compares pixels to pixels; at or left of the
     * padding, onDraw draws nothing.
     */
    private boolean isScanLineInBounds() {
        return position > context.getResources().getDimension(R.dimen.xAxisMarksPadding);
    }

    private void updateBgHover(CgmGraphHoverData data) {
        GKReadingEntry bg = data.getBg();
        if (bg != null) {
            bgHoverHolder.show();
            String bgValue = CgmDisplayUtilKt.getDisplayString(bg, context, units, true);
            // Manual BG readings are never treated as estimated, so their color comes only from
            // the range.
            int textColor = getTextColorForBgRange(bg.getBgRange(preferences), false);
            bgHoverHolder.value.setText(bgValue);
            bgHoverHolder.setTextColor(textColor);
        } else {
            bgHoverHolder.hide();
        }
    }

    private void updateCarbsHover(CgmGraphHoverData data) {
        GKCarbEntry carb = data.getCarb();
        if (carb != null) {
            carbHoverHolder.show();
            // Zero fraction digits show whole grams; with NumberFormat's default HALF_EVEN
            // rounding, 12.6 shows as 13.
            NumberFormat numberFormat = NumberFormat.getInstance(LocalizedExtensionsKt.considerRtl(Locale.getDefault()));
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
            String carbValue = numberFormat.format(carb.getCarbValue());
            carbHoverHolder.value.setText(carbValue);
        } else {
            carbHoverHolder.hide();
        }
    }

    private void updateCgmHover(CgmGraphHoverData data) {
        GKReadingEntry cgm = data.getCgm();
        if (cgm != null) {
            // Only a GKEgv with its calculated flag set counts as estimated; the flag goes to the
            // cell's show() and selects the estimated text color.
            boolean calculated = cgm instanceof GKEgv && ((GKEgv) cgm).calculated;
            cgmHoverHolder.show(calculated);
            String cgmValue = CgmDisplayUtilKt.getDisplayString(cgm, context, units, true);
            int textColor = getTextColorForBgRange(cgm.getBgRange(preferences), calculated);
            cgmHoverHolder.value.setText(cgmValue);
            cgmHoverHolder.setTextColor(textColor);
        } else {
            cgmHoverHolder.hide();
        }
    }

    private void updateInsulinHover(CgmGraphHoverData data) {
        GKInsulinEntry insulin = data.getInsulin();
        if (insulin != null) {
            insulinHoverHolder.show();
            NumberFormat numberFormat = NumberFormat.getInstance(LocalizedExtensionsKt.considerRtl(Locale.getDefault()));
            // Exactly two decimals, so 3 shows as "3.00" in an English locale.
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            String insulinValue = numberFormat.format(insulin.getInsulinValue());
            insulinHoverHolder.value.setText(insulinValue);
            // Default color, replaced by type for GKInsulin (basal, premixed, otherwise bolus) and
            // by the bolus color for GKBolus; a GKInsulin with a null type keeps it.
            int color = context.getResources().getColor(R.color.dataTypeInsulin);

            if (insulin instanceof GKInsulin) {
                GKInsulin medInsulin = (GKInsulin)insulin;
                if (medInsulin.insulinType != null) {
                    if (medInsulin.insulinType.equals(MedicationConstants.InsulinType.BASAL)) {
                        color = context.getResources().getColor(R.color.insulinBasal);
                    } else if (medInsulin.insulinType.equals(MedicationConstants.InsulinType.PREMIXED)) {
                        color  = context.getResources().getColor(R.color.insulinPremixed);
                    } else {
                        color = context.getResources().getColor(R.color.insulinBolus);
                    }
                }
            } else if (insulin instanceof GKBolus) {
                color = context.getResources().getColor(R.color.insulinBolus);
            }

            insulinHoverHolder.setTextColor(color);
        } else {
            insulinHoverHolder.hide();
        }
    }

    /**
     * Hides only the four cells; the visibility of hoverLayout itself stays as it is.
     */
    public void hideAllHoverHolders() {
        cgmHoverHolder.hide();
        bgHoverHolder.hide();
        insulinHoverHolder.hide();
        carbHoverHolder.hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isScanLineInBounds()) {
            // The line starts at the bottom of the hover frame, so it never crosses the value
            // cells.
            int scanLineTopY = hoverFrame.getBottom();
            // bolusGraphView is non-null only after setDayGraph, which also sets timeAxisFrame, so
            // timeAxisFrame is set whenever it is read here.
            int scanLineBottomY = bolusGraphView != null ? timeAxisFrame.getTop() : height;
            canvas.drawLine(position, scanLineTopY, position, scanLineBottomY, scanLinePaint);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState goes straight to the superclass, with no position or
        // visibility to restore.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        positionRatio = ss.positionRatio;
        // Any saved visibility other than VISIBLE, GONE included, comes back as INVISIBLE.
        setVisibility(ss.visible == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.visible = getVisibility();
        // Casting to float before dividing keeps the fraction, e.g. 200 / 800 gives 0.25 rather
        // than integer 0.
        ss.positionRatio = (float)getPosition() / getWidth();

        return ss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
        // positionRatio changes only on restore, so every size change moves the line to the
        // restored fraction, or to x 0 if nothing was restored, until the next update().
        position = (int) (positionRatio * w);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Call this before the first draw with a bolus graph present; initXAxis needs the time axis
     * frame found here.
     */
    public void setDayGraph(PumpCgmDayGraph dayGraph) {
        bolusGraphView = dayGraph.findViewById(R.id.bolus_graph_view);
        timeAxisFrame = dayGraph.findViewById(R.id.time_axis_frame);
        initXAxis();
    }

    public void update(int xCoordinate, int offset, CgmGraphHoverData data) {
        // The offset shifts the caller's coordinate into this view's frame, e.g. 350 − 50 puts the
        // line at x 50.
        position = xCoordinate - offset;
        updateCgmHover(data);
        updateBgHover(data);
        updateInsulinHover(data);
        updateCarbsHover(data);

        // In portrait, when both readings exist, only the BG cell stays; this runs after
        // updateCgmHover so it overrides that cell's show().
        if (OrientationUtil.isPortrait(context) && (data.getBg() != null && data.getCgm() != null)) {
            cgmHoverHolder.hide();
        }

        if (isHoverEmpty(data)) {
            hoverLayout.setVisibility(INVISIBLE);
        } else {
            hoverLayout.setVisibility(VISIBLE);
        }

        // Requests a redraw so onDraw paints the line at the new position.
        invalidate();
    }

    /**
     * Carries the visibility and the position fraction across a state save; writeToParcel and the
     * Parcel constructor must use the same order: int, then float.
     */
    static class SavedState extends BaseSavedState {
        int visible;
        float positionRatio;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visible = in.readInt();
            positionRatio = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visible);
            out.writeFloat(positionRatio);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild saved states from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Constructor used for XML inflation; it runs the same init as the code-only constructor.
     */
    public CgmGraphScanLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
