/*
 * Shows a title, an edit button and a row of HypoSurveyCellItemView children, and reports edit
 * taps to a listener along with an object kept on the button. setTag stores that object on the
 * edit button, and the click handler reads it back from there at tap time.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

import java.util.ArrayList;

public class HypoSummarySegmentView extends RelativeLayout {

	public interface SummarySegmentViewListener {
		void editButtonClicked(Object tag);
	}


	private GarvelinTextView lblTitle;
	private Button btnEdit;
	private LinearLayout linImages;

	private SummarySegmentViewListener mListener;

	public HypoSummarySegmentView(Context context) {
		super(context);
		initView();
	}

	public HypoSummarySegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * The tag goes to the edit button only; this view's own tag is not set.
	 */
	@Override
	public void setTag(Object tag) {
		btnEdit.setTag(tag);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hypo_summary_segment_view, this, true);

		lblTitle = (GarvelinTextView) findViewById(R.id.lblTitle);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		linImages = (LinearLayout) findViewById(R.id.linImages);
	}

	public void setText(String text) {
		lblTitle.setText(text);
	}

	/**
	 * Replaces all current children with the given views in list order; a view that already has a
	 * parent makes addView throw.
	 */
	public void fillViews(ArrayList<HypoSurveyCellItemView> views) {
		// remove all present views
		linImages.removeAllViews();
		// add new ones
		for (HypoSurveyCellItemView aView : views) {
			linImages.addView(aView);
		}
	}

	public void setEditButtonVisibility(int visibility) {
		btnEdit.setVisibility(visibility);
	}

	/**
	 * The handler is installed only for a non-null listener; a later null clears mListener and
	 * taps then do nothing.
	 */
	public void setListener(SummarySegmentViewListener listener) {
		mListener = listener;
		if (listener != null) {
			btnEdit.setOnClickListener(v -> {
				if (mListener != null) mListener.editButtonClicked(btnEdit.getTag());
			});
		}
	}
}
