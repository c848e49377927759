package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Collapsed by default; setExpanded(true) makes it size to all rows.
 */
public class ExpandableHeightListView extends ListView
{
    // When the ListView is expanded, it shows all content (not scrollable).
    private boolean expanded = false;

    public ExpandableHeightListView(Context context)
    {
        super(context);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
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
            // The layout height becomes the full measured content height, with no scaling. The
            // parent applies it on its next measure pass, and a view without a parent has null
            // params here.
            params.height = getMeasuredHeight();
        }
        else
        {
            // Non-expanded.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
