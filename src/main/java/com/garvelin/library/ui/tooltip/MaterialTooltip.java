/*
 * A tooltip view built from a body and a triangular arrow, inflated from a layout and arranged
 * with RelativeLayout rules. init reads XML attributes for arrow placement, arrow margins, text
 * and optional subtext, then applies the margins. setArrowRelativePosition then turns the chosen
 * Arrow into a direction, a size and layout rules for the arrow and the body.
 * translateToFocalPoint later moves the view so the arrow sits on a given point, and sizes it to
 * stay centred across the screen. Both of these methods read the shared mArrow value.
 */
package com.garvelin.library.ui.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.TriangleView;
import com.garvelin.library.utilities.PixelUtility;

public class MaterialTooltip extends RelativeLayout {

    public static final int TOOLTIP_HEIGHT = 80;

    /**
     * The numbers are the integers the arrow XML attribute holds; each name gives the side first,
     * then the position along that side.
     */
    public enum Arrow {
        NONE(0),
        TOP_LEFT(1),
        TOP(2),
        TOP_RIGHT(3),
        RIGHT_TOP(4),
        RIGHT(5),
        RIGHT_BOTTOM(6),
        BOTTOM_RIGHT(7),
        BOTTOM(8),
        BOTTOM_LEFT(9),
        LEFT_BOTTOM(10),
        LEFT(11),
        LEFT_TOP(12);

        int val;

        Arrow(int val) {
            this.val = val;
        }

        /**
         * Linear lookup by attribute value; an unknown value falls back to NONE instead of
         * throwing.
         */
        public static Arrow fromValue(int value) {
            for (Arrow arrow : values()) {
                if (arrow.val == value) {
                    return arrow;
                }
            }
            return NONE;
        }
    }

    private final Context context;
    protected Arrow mArrow;
    protected TriangleView mArrowView;
    /**
     * Field initializers run after the RelativeLayout constructor has returned, so resources are
     * available here; the sizes are pixels for the current density.
     */
    protected int ARROW_WIDTH = PixelUtility.dpToPixels(getResources(), 24);
    protected int ARROW_HEIGHT = PixelUtility.dpToPixels(getResources(), 12);
    /**
     * A negative margin pulls the body 2 dp over the arrow's base.
     */
    protected int ARROW_HIDDEN_MARGIN = PixelUtility.dpToPixels(getResources(), -2);
    protected ViewGroup tooltipBody;
    protected ViewGroup customViewContainer;
    protected LayoutParams bodyParams;
    protected LayoutParams arrowParams;

    GarvelinTextView textView;
    GarvelinTextView subtextView;

    public MaterialTooltip(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs);
    }

    public MaterialTooltip(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public MaterialTooltip(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    /**
     * Inflates the children into this view, caches them and their layout params, then applies the
     * attributes. Margins are set before setArrowRelativePosition runs, and that method then
     * overwrites the margin on the arrow's base side with ARROW_HIDDEN_MARGIN.
     */
    private void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_material_tooltip, this, true);

        mArrowView = (TriangleView) findViewById(R.id.arrow);
        tooltipBody = (ViewGroup) findViewById(R.id.tooltip_body);
        customViewContainer = (ViewGroup) findViewById(R.id.customViewContainer);

        bodyParams = (LayoutParams) tooltipBody.getLayoutParams();
        arrowParams = (LayoutParams) mArrowView.getLayoutParams();

        textView = (GarvelinTextView) findViewById(R.id.text);
        subtextView = (GarvelinTextView) findViewById(R.id.subtext);

        // Without attributes, the arrow stays NONE and the subtext keeps the visibility set in the
        // layout.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.MaterialTooltip);
            int arrowLeftMargin = 0;
            int arrowTopMargin = 0;
            int arrowRightMargin = 0;
            int arrowBottomMargin = 0;
            try {
                if (typedArray.hasValue(R.styleable.MaterialTooltip_arrow)) {
                    mArrow = Arrow.fromValue(typedArray.getInt(R.styleable.MaterialTooltip_arrow, 0));
                }
                if (typedArray.hasValue(R.styleable.MaterialTooltip_arrowLeftMargin)) {
                    arrowLeftMargin = typedArray.getDimensionPixelSize(
                            R.styleable.MaterialTooltip_arrowLeftMargin, 0);
                }
                if (typedArray.hasValue(R.styleable.MaterialTooltip_arrowTopMargin)) {
                    arrowTopMargin = typedArray.getDimensionPixelSize(
                            R.styleable.MaterialTooltip_arrowTopMargin, 0);
                }
                if (typedArray.hasValue(R.styleable.MaterialTooltip_arrowRightMargin)) {
                    arrowRightMargin = typedArray.getDimensionPixelSize(
                            R.styleable.MaterialTooltip_arrowRightMargin, 0);
                }
                if (typedArray.hasValue(R.styleable.MaterialTooltip_arrowBottomMargin)) {
                    arrowBottomMargin = typedArray.getDimensionPixelSize(
                            R.styleable.MaterialTooltip_arrowBottomMargin, 0);
                }

                if (typedArray.hasValue(R.styleable.MaterialTooltip_text)) {
                    textView.setText(typedArray.getString(R.styleable.MaterialTooltip_text));
                }

                if (typedArray.hasValue(R.styleable.MaterialTooltip_subtext)) {
                    subtextView.setVisibility(View.VISIBLE);
                    subtextView.setText(typedArray.getString(R.styleable.MaterialTooltip_subtext));
                } else {
                    subtextView.setVisibility(View.GONE);
                }


            } finally {
                // Recycled in finally, so the TypedArray is released even if reading an attribute
                // throws.
                typedArray.recycle();
            }

            setArrowMargins(arrowLeftMargin, arrowTopMargin, arrowRightMargin, arrowBottomMargin);
        }

        // Reached by programmatic construction or a missing arrow attribute; NONE hides the arrow.
        if (mArrow == null) mArrow = Arrow.NONE;
        setArrowRelativePosition();
    }


    /**
     * The view's context must be an Activity; any other context throws ClassCastException here.
     */
    protected int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public void setArrowMargins(int left, int top, int right, int bottom) {
        arrowParams.setMargins(left, top, right, bottom);
    }

    /**
     * The first switch picks the side: the arrow's direction, its size (width and height swapped
     * for left and right sides), the body's place next to the arrow and the overlap margin. The
     * second switch picks the position along that side, with one more parent-alignment or centring
     * rule.
     */
    protected void setArrowRelativePosition() {
        switch (mArrow) {
            case NONE:
                mArrowView.setVisibility(GONE);
                break;
            case TOP:
            case TOP_LEFT:
            case TOP_RIGHT:
                mArrowView.setDirection(TriangleView.Direction.UP);
                mArrowView.getLayoutParams().width = ARROW_WIDTH;
                mArrowView.getLayoutParams().height = ARROW_HEIGHT;
                bodyParams.addRule(RelativeLayout.BELOW, R.id.arrow);
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                arrowParams.bottomMargin = ARROW_HIDDEN_MARGIN; // in order to hide arrow border
                break;
            case RIGHT:
            case RIGHT_TOP:
            case RIGHT_BOTTOM:
                mArrowView.setDirection(TriangleView.Direction.RIGHT);
                mArrowView.getLayoutParams().width = ARROW_HEIGHT;
                mArrowView.getLayoutParams().height = ARROW_WIDTH;
                bodyParams.addRule(RelativeLayout.LEFT_OF, R.id.arrow);
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                arrowParams.leftMargin = ARROW_HIDDEN_MARGIN; // in order to hide arrow border
                break;
            case BOTTOM:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                mArrowView.setDirection(TriangleView.Direction.DOWN);
                mArrowView.getLayoutParams().width = ARROW_WIDTH;
                mArrowView.getLayoutParams().height = ARROW_HEIGHT;
                bodyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bodyParams.addRule(RelativeLayout.ABOVE, R.id.arrow);
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowParams.topMargin = ARROW_HIDDEN_MARGIN; // in order to hide arrow border
                break;
            case LEFT_TOP:
            case LEFT_BOTTOM:
            case LEFT:
                mArrowView.setDirection(TriangleView.Direction.LEFT);
                mArrowView.getLayoutParams().width = ARROW_HEIGHT;
                mArrowView.getLayoutParams().height = ARROW_WIDTH;
                bodyParams.addRule(RelativeLayout.RIGHT_OF, R.id.arrow);
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                arrowParams.rightMargin = ARROW_HIDDEN_MARGIN; // in order to hide arrow border
                break;
        }

        switch (mArrow) {
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case LEFT_TOP:
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case RIGHT_BOTTOM:
            case LEFT_BOTTOM:
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case BOTTOM_LEFT:
            case TOP_LEFT:
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case RIGHT:
            case LEFT:
                arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case BOTTOM:
            case TOP:
                arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case RIGHT_TOP:
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * Only stores the value. translateToFocalPoint reads it at once, but the arrow's layout rules
     * change only when setArrowRelativePosition runs.
     */
    public void setArrow(Arrow arrow) {
        this.mArrow = arrow;
    }

    /**
     * Moves the view so the arrow lands on the focal point, then sets the width to the screen
     * width minus twice the gap on the arrow's side, which centres the tooltip horizontally. Only
     * TOP_LEFT, TOP_RIGHT, RIGHT and BOTTOM_RIGHT move the view; with any other arrow the gap
     * stays 0 and the width becomes the full screen width.
     */
    public void translateToFocalPoint(float focalX, float focalY) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        LayoutParams arrowParams = (LayoutParams) mArrowView.getLayoutParams();
        int leftMarginOfArrow = arrowParams.leftMargin;
        int rightMarginOfArrow = arrowParams.rightMargin;
        float calculatedFocalWidth = 0;
        int screenWidth = getScreenWidth();
        switch (mArrow) {
            case TOP_LEFT:
                // Example: focalX 300, a left margin of 20 and an arrow 72 px wide put x at 300 -
                // (36 + 20) = 244. The gap is 244, so on a 1080 px screen the width is 1080 - 488
                // = 592, ending 244 px from the right edge.
                setX(focalX - (ARROW_WIDTH / 2 + leftMarginOfArrow));
                setY(focalY);
                calculatedFocalWidth = focalX - (leftMarginOfArrow + ARROW_WIDTH / 2);
                break;
            case TOP_RIGHT:
                // Uses the current width, before the new width below is set, so the arrow's centre
                // plus its right margin lines up with focalX.
                setX(focalX - getWidth() + rightMarginOfArrow + ARROW_WIDTH / 2);
                setY(focalY);
                // The gap runs from the arrow's centre plus its right margin to the screen's right
                // edge.
                calculatedFocalWidth = screenWidth
                        - (focalX + rightMarginOfArrow + ARROW_WIDTH / 2);
                break;
            case RIGHT:
                setX(focalX - getWidth());
                // Centres the view vertically on the focal point, with the arrow at the view's
                // right edge.
                setY(focalY - getHeight() / 2);
                calculatedFocalWidth = screenWidth - focalX;
                break;
            case BOTTOM_RIGHT:
                setX(focalX - getWidth() + rightMarginOfArrow + ARROW_WIDTH / 2);
                setY(focalY - getHeight());
                calculatedFocalWidth = screenWidth
                        - (focalX + rightMarginOfArrow + ARROW_WIDTH / 2);
                break;
        }
        layoutParams.width = (int) (screenWidth - (calculatedFocalWidth * 2f));
    }
}
