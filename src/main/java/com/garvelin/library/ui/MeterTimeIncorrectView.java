/*
 * Inflates a notice layout with a fix label whose visibility comes from the fixButtonVisibility
 * attribute and whose clicks callers handle. Constructors that take attributes run initView before
 * applyAttributes, which needs the label that initView finds. The context-only constructor leaves
 * the label as the layout defines it.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelin.library.R;

public class MeterTimeIncorrectView extends LinearLayout
{
    private GarvelinTextView lblFix;

    public MeterTimeIncorrectView(Context context)
    {
        super(context);
        initView();
    }

    public MeterTimeIncorrectView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    public MeterTimeIncorrectView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
        applyAttributes(attrs);
    }

    public MeterTimeIncorrectView(Context context, AttributeSet attrs, int defStyleAttr, int styleRes)
    {
        super(context, attrs, defStyleAttr, styleRes);
        initView();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MeterTimeIncorrectView);
        try {
            int visibility;
            // The attribute values 0, 4 and 8 match the numeric values of VISIBLE, INVISIBLE and
            // GONE; an unset or unknown value means visible.
            switch (a.getInt(R.styleable.MeterTimeIncorrectView_fixButtonVisibility, 0))
            {
                case 0:
                    visibility = VISIBLE;
                    break;
                case 4:
                    visibility = INVISIBLE;
                    break;
                case 8:
                    visibility = GONE;
                    break;
                default:
                    visibility = VISIBLE;
                    break;
            }
            lblFix.setVisibility(visibility);
        } finally {
            // The finally block releases the typed array even if setting the visibility throws.
            a.recycle();
        }
    }

    private void initView()
    {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout as children of this view.
        vi.inflate(R.layout.view_meter_time_incorrect, this);
        lblFix = (GarvelinTextView)findViewById(R.id.fix);
    }

    public void setFixOnClickListener(View.OnClickListener listener)
    {
        lblFix.setOnClickListener(listener);
    }

    /**
     * Expects one of the View visibility constants.
     */
    public void setFixVisibility(int visibility)
    {
        lblFix.setVisibility(visibility);
    }
}
