/*
 * A custom view that draws a filled triangle pointing up, down, left or right, sized to the view
 * bounds. The direction comes from the direction XML attribute, from setDirection, or falls back
 * to UP. onDraw builds the path, gives it a shadow and rounded corners, and can also draw a thick
 * line along the flat base when the value-prop flag is on. The colour, direction and flag are read
 * only in onDraw, so the setters take effect on the next draw.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvelin.library.R;
import com.garvelin.library.utilities.PixelUtility;

public class TriangleView extends View {
    /**
     * Shadow blur radius for the UP direction. Every other direction uses OTHER_RADIUS.
     */
    private static final int UP_RADIUS = 5;
    private static final int OTHER_RADIUS = 10;
    private int mColor;
    private Direction mDirection;
    /**
     * When true, onDraw also draws a line along the triangle's base.
     */
    private boolean mValuePropTriangle = false;

    public TriangleView(Context context) {
        super(context);
        init(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The colour always starts as surfaceBackgroundPrimary. If attrs are present but lack
     * direction, mDirection stays null until onDraw sets it to UP.
     */
    private void init(Context context, AttributeSet attrs) {
        mColor = ContextCompat.getColor(getContext(), R.color.surfaceBackgroundPrimary);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TriangleView);
            if (a.hasValue(R.styleable.TriangleView_direction)) {
                mDirection = Direction.fromValue(
                        a.getInt(R.styleable.TriangleView_direction, 0));
            }
            a.recycle();
        } else {
            mDirection = Direction.UP;
        }
    }

    /**
     * Paints and the path are rebuilt on each draw from the current width, height and fields.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Path path = new Path();
        // Holds one line segment as x0, y0, x1, y1 for drawLines. Each case fills it with the base
        // edge opposite the tip.
        float[] valueArray = { 0, 0, 0, 0 };
        // Covers views inflated from XML without a direction attribute.
        if (mDirection == null) {
            mDirection = Direction.UP;
        }
        switch (mDirection) {
            // Tip at the left middle and base on the right edge. For width 20 and height 10, the
            // path is (20,0) to (0,5) to (20,10), and the base line is (20,0) to (20,10).
            case LEFT:
                path.moveTo(width, 0);
                path.lineTo(0, height / 2);
                path.lineTo(width, height);

                valueArray[0] = width;
                valueArray[2] = width;
                valueArray[3] = height;
                break;
            case RIGHT:
                path.moveTo(0, 0);
                path.lineTo(width, height / 2);
                path.lineTo(0, height);

                valueArray[3] = height;
                break;
            // For width 20 and height 10, the path is (0,10) to (10,0) to (20,10), and the base
            // line is (0,10) to (20,10).
            case UP:
                path.moveTo(0, height);
                path.lineTo(width / 2, 0);
                path.lineTo(width, height);

                valueArray[1] = height;
                valueArray[2] = width;
                valueArray[3] = height;
                break;
            case DOWN:
                path.moveTo(0, 0);
                path.lineTo(width / 2, height);
                path.lineTo(width, 0);

                valueArray[2] = width;
                break;
            default:
                break;
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);
        // Anti-aliased paint for the base line, six pixels wide and in the same colour as the
        // fill.
        Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(mColor);
        paintLine.setStyle(Paint.Style.FILL);
        paintLine.setStrokeWidth(6);
        // The shadow is centred with no offset. UP uses a blur of 5 and all other directions use
        // 10, in the onSurfaceSecondary colour.
        paint.setShadowLayer(mDirection == Direction.UP ? UP_RADIUS : OTHER_RADIUS, 0, 0, ContextCompat.getColor(getContext(), R.color.onSurfaceSecondary));
        // Switches this view to a software layer, the pipeline that renders a shadow layer on a
        // filled path.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        // Rounds the triangle's corners with a 4 dp radius, converted to pixels.
        float radius = PixelUtility.dpToPixels(getResources(), 4);
        paint.setPathEffect(new CornerPathEffect(radius));
        canvas.drawPath(path, paint);
        if (mValuePropTriangle) {
            canvas.drawLines(valueArray, paintLine);
        }
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it immediately.
     */
    public void setColor(int changeColor) {
        mColor = ContextCompat.getColor(getContext(), changeColor);
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    public void setValuePropTriangle(boolean valuePropTriangle) {
        mValuePropTriangle = valuePropTriangle;
    }

    /**
     * The int values let fromValue map the XML attribute to a constant.
     */
    public enum Direction {
        // explicit values match the integer values of the direction attribute in xml
        UP(0), RIGHT(1), DOWN(2), LEFT(3);
        int val;

        Direction(int val) {
            this.val = val;
        }

        /**
         * Linear search over the four constants. Any unmatched value gives UP.
         */
        static Direction fromValue(int value) {
            for (Direction d : Direction.values()) {
                if (d.val == value) {
                    return d;
                }
            }
            return Direction.UP;
        }
    }

}
