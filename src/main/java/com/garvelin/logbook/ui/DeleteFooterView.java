/*
 * Footer row with a delete button that reports clicks to an OnDeleteListener, inflated from
 * view_delete_footer. Every constructor ends in init(), which inflates the layout at most once,
 * binds the click handler and applies the stored title and button visibility. Because of this,
 * calling the public init again reconfigures a footer that already exists.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class DeleteFooterView extends LinearLayout {

	private OnDeleteListener mListener = null;
	private String mTitle;
	private boolean mShowButton = true;

	public DeleteFooterView(Context context) {
		super(context);
		init();
	}

	public DeleteFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeleteFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public DeleteFooterView(Context context, String title, OnDeleteListener listener, boolean showButton) {
		super(context);
		this.init(title, listener, showButton);
	}

	/**
	 * Sets the fields, then lets init() apply them. The layout is inflated only once per
	 * instance.
	 */
	public void init(String title, OnDeleteListener listener, boolean showButton) {
		mTitle = title;
		mShowButton = showButton;
		mListener = listener;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The delete_footer lookup is what stops later init calls from inflating a second copy.
		if (findViewById(R.id.delete_footer) == null) {
			inflater.inflate(R.layout.view_delete_footer, this, true);
		}

		GarvelinTextView deleteButton = findViewById(R.id.delete_button);
		// The handler reads mListener at click time, so a null listener turns the click into a
		// no-op.
		deleteButton.setOnClickListener(v -> {
			if (mListener != null) {
				mListener.onDelete();
			}
		});
		View deleteFooter = findViewById(R.id.delete_footer);

		if (mShowButton) {
			deleteFooter.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the footer keeps its space while hidden.
			deleteFooter.setVisibility(View.INVISIBLE);
		}

		// A null title leaves whatever text the button already has.
		if (mTitle != null) {
			deleteButton.setText(mTitle);
		}
	}



	public interface OnDeleteListener {
		public void onDelete();
	}

}
