/*
 * Switches between two tabs. The active tab gets the pressed colour and underlined text, and only
 * the inactive tab has a click listener, so tapping it switches tabs. The internal
 * GarvelinTabClickListener switches first and then calls the caller's listener for the tab now
 * active. goToLeftTab() and goToRightTab() instead call the caller's listener first, with a null
 * view, and then switch. Both label texts must be set before initialize() or any switch, because
 * makeButtonActive() rebuilds both labels from them.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvelin.library.R;

public class GarvelinTabs extends LinearLayout {

	public interface TabProgressListener {

		void showIndeterminateProgress(boolean force, boolean hideElements);

	}

	private RelativeLayout leftTab;
	private RelativeLayout rightTab;

	private View leftBorder;
	private View rightBorder;

	private GarvelinTextView leftTextView;
	private GarvelinTextView rightTextView;

	private ProgressBar prbLeft;
	private ProgressBar prbRight;

	private int selectedBorderColor;
	private int unselectedBorderColor;

	private int unselectedTabColor;
	private int selectedTabColor;

	private String leftText;
	private String rightText;
	/**
	 * True until the right tab is activated; initialize() reapplies whichever state it records.
	 */
	private boolean leftTabActive;

	/**
	 * One shared listener, attached only to the inactive tab.
	 */
	private GarvelinTabClickListener listener;

	/**
	 * Caller callbacks for when a tab becomes active; either may be null.
	 */
	private OnClickListener leftClickListener;
	private OnClickListener rightClickListener;

	private Context context;

	public GarvelinTabs(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public GarvelinTabs(Context context) {
		super(context);

		initView(context);
	}

	private void initView(Context ctx) {

		LayoutInflater l = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(R.layout.garvelin_tabs, this, true);

		this.context = ctx;

		leftTabActive = true;

		leftTab = (RelativeLayout) findViewById(R.id.left_tab);
		rightTab = (RelativeLayout) findViewById(R.id.right_tab);

		leftTextView = (GarvelinTextView) findViewById(R.id.left_text);
		rightTextView = (GarvelinTextView) findViewById(R.id.right_text);

		prbLeft = (ProgressBar) findViewById(R.id.prbLeft);
		prbRight = (ProgressBar) findViewById(R.id.prbRight);

		leftBorder = findViewById(R.id.left_border);
		rightBorder = findViewById(R.id.right_border);

		selectedBorderColor = getResources().getColor(
				R.color.actionPrimaryPressed);
		unselectedBorderColor = getResources().getColor(
				R.color.actionPrimary);

		selectedTabColor = getResources().getColor(
				R.color.actionPrimaryPressed);
		unselectedTabColor = getResources().getColor(
				R.color.actionPrimary);

		listener = new GarvelinTabClickListener();

		leftTextView.setText(R.string.left);
		rightTextView.setText(R.string.right);
		
		// Both spinners are tinted with the same fixed colour, drawn over their own pixels with
		// SRC_ATOP.
		Drawable indeterminateDrawable = prbLeft.getIndeterminateDrawable();
		indeterminateDrawable.setColorFilter(0xdd000000, PorterDuff.Mode.SRC_ATOP);
		prbRight.getIndeterminateDrawable().setColorFilter(0xdd000000, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Any tab other than leftTab is treated as the right one. The active label is underlined over
	 * its full length, and the other label is reset to plain text, which clears an earlier
	 * underline.
	 */
	private void makeButtonActive(RelativeLayout tab) {

		if (tab.equals(leftTab)) {
			leftTextView.setBackgroundColor(selectedTabColor);
			leftBorder.setBackgroundColor(selectedBorderColor);

			SpannableString selected = new SpannableString(leftText);
			selected.setSpan(new UnderlineSpan(), 0, selected.length(), 0);
			leftTextView.setText(selected);

			rightTextView.setBackgroundColor(unselectedTabColor);
			rightBorder.setBackgroundColor(unselectedBorderColor);
			rightTextView.setText(rightText);

		} else {
			leftTextView.setBackgroundColor(unselectedTabColor);
			leftBorder.setBackgroundColor(unselectedBorderColor);
			leftTextView.setText(leftText);

			rightTextView.setBackgroundColor(selectedTabColor);
			rightBorder.setBackgroundColor(selectedBorderColor);

			SpannableString selected = new SpannableString(rightText);
			selected.setSpan(new UnderlineSpan(), 0, selected.length(), 0);

			rightTextView.setText(selected);
		}
	}

	public void goToLeftTab() {
		// The caller's listener runs before the switch and receives null as the view.
		if (leftClickListener != null)
			leftClickListener.onClick(null);

		setLeftTabActive();
	}

	public void goToRightTab() {
		if (rightClickListener != null)
			rightClickListener.onClick(null);

		setRightTabActive();
	}

	public void initialize() {
		if (isLeftTabActive()) {
			setLeftTabActive();
		} else {
			setRightTabActive();
		}
	}

	public void setLeftTabActive() {

		// Removing the active tab's listener makes a second tap on it do nothing, while the
		// inactive tab gets the switching listener.
		makeButtonActive(leftTab);

		// Set up listeners
		leftTab.setOnClickListener(null);
		rightTab.setOnClickListener(listener);

		leftTabActive = true;
	}

	/**
	 * Writes the label directly without changing leftText, so the next switch replaces it with the
	 * stored text.
	 */
	public void setLeftTabLabelText(String text) {
		leftTextView.setText(text);
	}

	public void setLeftTabText(String leftTabText) {
		this.leftText = leftTabText;
	}
	
	/**
	 * Takes a View visibility constant; showRightTabProgress() sets the same spinner from a
	 * boolean and hides it with GONE.
	 */
	public void setRightProgressBarVisibility(int visibility) {
		prbRight.setVisibility(visibility);
	}

	public void setRightTabActive() {
		makeButtonActive(rightTab);

		// Set up listeners
		leftTab.setOnClickListener(listener);
		rightTab.setOnClickListener(null);

		leftTabActive = false;
	}

	public void setRightTabLabelText(String text) {
		rightTextView.setText(text);
	}

	public void setRightTabText(String rightTabText) {
		this.rightText = rightTabText;
	}

	public void showLeftTabProgress(boolean visible) {

		if (visible)
			prbLeft.setVisibility(View.VISIBLE);
		else
			prbLeft.setVisibility(View.GONE);
	}

	public void showRightTabProgress(boolean visible) {

		if (visible)
			prbRight.setVisibility(View.VISIBLE);
		else
			prbRight.setVisibility(View.GONE);
	}

	public void setLeftTabText(int stringResourceId) {
		leftText = context.getString(stringResourceId);
	}

	public void setRightTabText(int stringResourceId) {
		rightText = context.getString(stringResourceId);
	}

	public String getLeftTabText() {
		return leftText;
	}

	public String getRightTabText() {
		return rightText;
	}

	public boolean isLeftTabActive() {
		return leftTabActive;
	}

	public void setOnLeftTabClickListener(OnClickListener listener) {
		leftClickListener = listener;
	}

	public void setOnRightTabClickListener(OnClickListener listener) {
		rightClickListener = listener;
	}

	private class GarvelinTabClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Reads the state before switching: from the left tab it activates the right tab and
			// passes the tapped view to the right listener, and the other way round.
			if (isLeftTabActive()) {
				setRightTabActive();

				if (rightClickListener != null) {
					rightClickListener.onClick(v);
				}

			} else {
				setLeftTabActive();

				if (leftClickListener != null) {
					leftClickListener.onClick(v);
				}
			}
		}

	}
}
