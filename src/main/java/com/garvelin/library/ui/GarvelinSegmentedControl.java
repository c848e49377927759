/*
 * Turns a list of string resource ids into two or three tappable segments, each keyed and tagged
 * by its id, and tracks the selected segment by that id. The constructors only build an empty
 * layout, so init() must run first: it inflates the segment views, fills the map and stores the
 * listener that each later selection change calls. Clicks and setSelectedSegment() update the
 * selection, notify the listener and redraw every segment's background and text style from the
 * map.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.widget.TextViewCompat;

import com.garvelin.i18n.LocaleUtility;
import com.garvelin.library.R;

import java.util.HashMap;
import java.util.Map;

public class GarvelinSegmentedControl extends RelativeLayout implements View.OnClickListener {
	/**
	 * Holds a title resource id from init(), not an index.
	 */
	private int 				mSelectedSegment;
	private OnSegmentChangedListener mListener;
	
	private LayoutInflater		mInflater;
	/**
	 * Maps each title resource id to the text view that shows it; redraw() walks this map.
	 */
	private Map<Integer, GarvelinTextView>	mTextViews;
	
	public static interface OnSegmentChangedListener {
		void onSegmentChanged(int segment);
	}
	
	public GarvelinSegmentedControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public GarvelinSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GarvelinSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GarvelinSegmentedControl(Context context) {
		super(context);
	}
	
	public void init(int[] segmentTitleResIds, int defaultSelectedSegment, OnSegmentChangedListener listener) {
		mSelectedSegment = defaultSelectedSegment;
		mListener = listener;

		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.garvelin_segmented_control, this, true);
        
        mTextViews = new HashMap<Integer, GarvelinTextView>(segmentTitleResIds.length);
        // Two ids use the outer buttons and hide the middle one. Three ids, or any other count,
        // take the three-button path and read the first three ids.
        switch(segmentTitleResIds.length) {
        case 2:
        	mTextViews.put(segmentTitleResIds[0], (GarvelinTextView) findViewById(R.id.button_left));
        	mTextViews.put(segmentTitleResIds[1], (GarvelinTextView) findViewById(R.id.button_right));
        	findViewById(R.id.button_middle).setVisibility(View.GONE);
        	break;
        case 3:
        default:
        	mTextViews.put(segmentTitleResIds[0], (GarvelinTextView) findViewById(R.id.button_left));
        	mTextViews.put(segmentTitleResIds[1], (GarvelinTextView) findViewById(R.id.button_middle));
        	mTextViews.put(segmentTitleResIds[2], (GarvelinTextView) findViewById(R.id.button_right));
        }
        // The tag carries the title id, so onClick() can tell which segment was tapped.
        for (int titleId: segmentTitleResIds) {
        	String title = getContext().getString(titleId);
        	mTextViews.get(titleId).setText(title);
        	mTextViews.get(titleId).setTag(titleId);
        	mTextViews.get(titleId).setOnClickListener(this);
        }
        
        redraw();
        // The listener hears the default selection at once, so it must be set when init() is
        // called.
        mListener.onSegmentChanged(mSelectedSegment);
	}
	
	/**
	 * The left and right buttons get rounded end shapes and any other button the middle shape,
	 * each selected or unselected by comparing the map key with mSelectedSegment.
	 */
	private int getDrawableResourceForMapEntry(Map.Entry<Integer, GarvelinTextView> entry) {
		int segmentId = entry.getKey();
		int buttonId = entry.getValue().getId();
		if (buttonId == R.id.button_left) {
			return getStartDrawable(mSelectedSegment == segmentId);
		} else if (buttonId == R.id.button_right) {
			return getEndDrawable(mSelectedSegment == segmentId);
		}
		return mSelectedSegment == segmentId ? R.drawable.segmented_control_btn_selected_middle : R.drawable.segmented_control_btn_unselected_middle;
	}
	
	private int getStartDrawable(boolean isSelected) {
		// In right-to-left layouts the start button sits on the right, so it takes the
		// right-rounded shape; getEndDrawable() mirrors this.
		if(LocaleUtility.isRtl()) {
			return isSelected ? R.drawable.segmented_control_btn_selected_right : R.drawable.segmented_control_btn_unselected_right;
		} else {
			return isSelected ? R.drawable.segmented_control_btn_selected_left : R.drawable.segmented_control_btn_unselected_left;
		}
	}
	private int getEndDrawable(boolean isSelected) {
		if(LocaleUtility.isRtl()) {
			return isSelected ? R.drawable.segmented_control_btn_selected_left : R.drawable.segmented_control_btn_unselected_left;
		} else {
			return isSelected ? R.drawable.segmented_control_btn_selected_right : R.drawable.segmented_control_btn_unselected_right;
		}
	}
	
	private void redraw() {
		for (Map.Entry<Integer, GarvelinTextView> entry: mTextViews.entrySet()) {
			entry.getValue().setBackgroundResource(getDrawableResourceForMapEntry(entry));
			TextViewCompat.setTextAppearance(entry.getValue(), getStyleBySegmentId(entry.getKey()));
		}
	}
	
	private int getStyleBySegmentId(int segmentId) {
		return segmentId == mSelectedSegment ? R.style.SegmentedControlSelectedText : R.style.SegmentedControlUnselectedText;
	}

	@Override
	public void onClick(View v) {
		int clickedSegment = (Integer)v.getTag();
		// Tapping the segment already selected does nothing; otherwise the listener runs before
		// the redraw.
		if (clickedSegment != mSelectedSegment) {
			mSelectedSegment = clickedSegment;
			mListener.onSegmentChanged(clickedSegment);
			redraw();
		}
	}

	/**
	 * Unlike onClick(), this notifies the listener even when the segment is unchanged.
	 */
	public void setSelectedSegment(int selectedSegment) {
		mSelectedSegment = selectedSegment;
		mListener.onSegmentChanged(selectedSegment);
		redraw();
	}
}
