/*
 * Shows registered tooltips one at a time, in the order they were added, over a dimmed backdrop,
 * and skips any id that AppPreferences already stores as shown. Adding, removing, dismissing or a
 * confirmed tap each rerun regulateTooltips. That method makes the first unseen tooltip current
 * and hides the rest, then either hides the overlay or reveals it with dimming after a delay.
 * Dismissal stores the current id in the same set that wasTooltipDismissed reads.
 */
package com.garvelin.library.ui.tooltip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvelin.library.ui.DimView;
import com.garvelin.util.MockUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.preferences.AppPreferences;

import com.annimon.stream.Stream;

public abstract class TooltipOverlay extends FrameLayout {

    private static final int DEFAULT_TOOLTIP_DELAY_MILLISECONDS = 2000;

    /**
     * Returns true for every event, so touches on the overlay never reach views behind it; only a
     * confirmed single tap records the current tooltip as shown and advances.
     */
    private View.OnTouchListener tooltipOverlayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector.onTouchEvent(event)) {
                if (currentTooltip != null)
                    AppPreferences.addMaterialToolTip(getContext(), currentTooltip.id);
                regulateTooltips();
            }
            return true;
        }
    };

    private class Tooltip {
        MaterialTooltip tooltip;
        String id;

        Tooltip(MaterialTooltip tooltip, String id) {
            this.tooltip = tooltip;
            this.id = id;
        }
    }

    private List<Tooltip> tooltips;
    /**
     * Null whenever no tooltip is unseen; the delayed reveal checks it before showing anything.
     */
    private Tooltip currentTooltip;
    private GestureDetector gestureDetector;
    private DimView mDimView;

    public TooltipOverlay(Context context) {
        super(context);
        init();
    }

    public TooltipOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TooltipOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void addDimView() {
        mDimView = new DimView(getContext());
        LayoutParams layoutParam = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        mDimView.setLayoutParams(layoutParam);
        addView(mDimView);
    }

    private void init() {
        tooltips = new ArrayList<>();
        gestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        setOnTouchListener(tooltipOverlayTouchListener);
        // Starts hidden; only the delayed task in regulateTooltips makes the overlay visible.
        setVisibility(GONE);
        addDimView();
    }

    private void regulateTooltips() {
        boolean didSetFirstTooltip = false;

        Set<String> toolTipsShown = AppPreferences.getMaterialToolTips(getContext());
        //find the first unshown tooltip, make visible and set as currentTooltip
        for (Tooltip tooltip : tooltips) {
            // With tooltips [a, b, c] and {a} stored, b becomes visible and current while a and c
            // are set GONE.
            if (!didSetFirstTooltip && !toolTipsShown.contains(tooltip.id)) {

                tooltip.tooltip.setVisibility(VISIBLE);
                didSetFirstTooltip = true;
                currentTooltip = tooltip;

            } else {
                tooltip.tooltip.setVisibility(GONE);
            }
        }
        // No unseen tooltip remains, so the overlay and backdrop are cleared at once.
        if (!didSetFirstTooltip) {
            currentTooltip = null;
            setVisibility(GONE);
            mDimView.unDim();
        } else {
            // Under tests the overlay is never revealed, though currentTooltip is still set.
            if (MockUtil.isRunningTest()) {
                return;
            }
            new Handler().postDelayed(() -> {
                        // Re-checked when the task runs because the tooltip may have been
                        // dismissed during the delay; getContext() must be an Activity for this
                        // cast.
                        if (currentTooltip != null && !((Activity) getContext()).isFinishing()) {
                            setVisibility(VISIBLE);
                            mDimView.dim();
                            // Tapping the dimmed area has the same effect as calling
                            // dismissCurrentTooltip.
                            mDimView.setOnClickListener(
                                    (v) -> {
                                        dismissCurrentTooltip();
                                    }
                            );
                        }
                    },
                    DEFAULT_TOOLTIP_DELAY_MILLISECONDS
            );
        }
    }

    public static boolean wasTooltipDismissed(Context context, String tooltipId) {
        Set<String> toolTipsShown = AppPreferences.getMaterialToolTips(context);
        return toolTipsShown.contains(tooltipId);
    }

    /**
     * Hidden first so nothing appears before regulateTooltips decides; duplicate ids are not
     * rejected.
     */
    public void addTooltip(MaterialTooltip tooltip, String tooltipId) {
        tooltip.setVisibility(GONE);
        tooltips.add(new Tooltip(tooltip, tooltipId));
        regulateTooltips();
    }

    public void dismissCurrentTooltip() {
        // Does nothing until the overlay is visible, so calls made during the reveal delay are
        // ignored.
        if (currentTooltip != null &&
                currentTooltip.tooltip.getVisibility() == VISIBLE &&
                this.getVisibility() == VISIBLE) {
            currentTooltip.tooltip.setVisibility(GONE);
            AppPreferences.addMaterialToolTip(getContext(), currentTooltip.id);
            regulateTooltips();
        }
    }

    /**
     * Returns the first tooltip with a matching id, or null if there is none.
     */
    public MaterialTooltip getTooltip(String tooltipId) {
        for (Tooltip tooltip : tooltips) {
            if (tooltip.id.equals(tooltipId))
                return tooltip.tooltip;
        }
        return null;
    }

    public void removeTooltip(String tooltipId) {

        // Remove only the first tooltip with a matching id
        Stream.of(tooltips).filter((tt) -> tt.id.equals(tooltipId)).findFirst().ifPresent((tt) -> {
            // Re-evaluated only when something was removed; an unknown id is a no-op.
            tooltips.remove(tt);
            regulateTooltips();
        });


    }

    /**
     * Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on a tap's
     * release, which the touch listener uses as its trigger.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
