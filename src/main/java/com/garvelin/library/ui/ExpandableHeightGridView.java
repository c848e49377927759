package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Expanded by default, unlike ExpandableHeightListView.
 */
public class ExpandableHeightGridView extends GridView
{
    // When the GridView is expanded, it shows all content (not scrollable).
    private boolean expanded = true;

    public ExpandableHeightGridView(Context context)
    {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private boolean isExpanded()
    {
        return expanded;
    }

    /**
     * Package-private, unlike the list version's public setter.
     */
    void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);
            // Integer.MAX_VALUE >> 7 is 16,777,215, which fits well inside the 30-bit size field.
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Example: a measured height of 500 px gives 650. Setting the field directly does not
            // request a layout, so the parent only uses it on its next measure pass.
            // getLayoutParams() is null before the view has a parent, and this line then throws.
            params.height = (int) (getMeasuredHeight() * 1.3f);
        }
        else
        {
            // Non-expanded.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
