/*
 * A ListView that measures itself tall enough for all of its rows, so it can sit inside another
 * scrolling container.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Listview that does not scroll and will expand to fit all of its contents.
 */
public class NonScrollListView extends ListView {
  public NonScrollListView(Context context) {
    super(context);
  }

  public NonScrollListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // MeasureSpec keeps its mode in the top two bits, so the size is capped at MAX_VALUE shifted
    // right by 2. AT_MOST with that size lets every row be measured.
    int expandedHeightSpec =
        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandedHeightSpec);

    ViewGroup.LayoutParams params = getLayoutParams();
    // Writing the measured height into the layout params makes the height fixed for later layout
    // passes.
    params.height = getMeasuredHeight();
  }
}
