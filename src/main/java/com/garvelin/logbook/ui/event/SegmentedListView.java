/*
 * A compound view with a segmented control stacked over a ListView. init sets up the segment
 * labels, the first selected segment and the segment listener. setAdapter fills the list. Footers
 * added through addFooterView are also recorded in a list so removeFooters can take them all out
 * again. hideSegments, showSegments and exitFromSearchMode switch the control between visible and
 * gone.
 */
package com.garvelin.logbook.ui.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinSegmentedControl;
import com.garvelin.logbook.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedListView extends RelativeLayout {

    public interface OnSegmentChangedListener{
        void onSegmentChanged(int position);
    }

    public SegmentedListView(Context context) {
        super(context);
        initView();
    }

    public SegmentedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SegmentedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SegmentedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Called from every constructor. Inflating with attach set to true makes the control and list
     * children of this layout, and the footer list is created here so it is never null.
     */
    private void initView() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.segmented_list_view, this, true);

        mGarvelinSegmentedControl = (GarvelinSegmentedControl) findViewById(R.id.segmented_control);
        mListView = (ListView) findViewById(R.id.listView);

        // A divider height of zero removes the visible lines between rows.
        mListView.setDividerHeight(0);
        mFooters = new ArrayList<>();
    }

    public void init(int[] stringIds, int firstSelectedIndex, BaseAdapter adapter, GarvelinSegmentedControl.OnSegmentChangedListener listener) {
        // An empty id array throws UnsupportedOperationException before the control is changed;
        // the index and listener are passed on unchanged.
        if (stringIds.length >= 1) {
            mGarvelinSegmentedControl.init(stringIds, firstSelectedIndex, listener);
        } else {
            throw new UnsupportedOperationException("Length of id's has to be at least 1");
        }
    }

    public void hideSegments() {
        mGarvelinSegmentedControl.setVisibility(GONE);
    }

    public void showSegments() {
        mGarvelinSegmentedControl.setVisibility(VISIBLE);
    }

    public void setSelectedSegment(int number){
        mGarvelinSegmentedControl.setSelectedSegment(number);
    }

    public void setAdapter(BaseAdapter adapter){
        mListView.setAdapter(adapter);
    }

    public void addFooterView(View view, boolean isEnabled){
        // The enabled state is set before the view is added. The view is recorded so removeFooters
        // can remove it later.
        view.setEnabled(isEnabled);
        mListView.addFooterView(view);
        mFooters.add(view);
    }

    public void exitFromSearchMode(){
        // Shows the segments again; clearFocus removes focus from whichever child of this layout
        // holds it.
        showSegments();
        clearFocus();
    }

    public void removeFooters(){
        // Removes only the footers added through addFooterView. The list is cleared afterwards, so
        // a second call removes nothing.
        for(View view : mFooters){
            mListView.removeFooterView(view);
        }
        mFooters.clear();
    }

    private GarvelinSegmentedControl mGarvelinSegmentedControl;
    private LayoutInflater mInflater;
    private ListView mListView;
    private List<View> mFooters;

}
