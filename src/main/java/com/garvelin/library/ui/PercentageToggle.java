/*
 * Shows one number that can be flipped between a percentage of a total and the raw count. A second
 * text view is visible only in percentage mode. initialize must run first: it sets sizes and
 * colors and starts in percentage mode with the empty flag set. setValue stores the value and
 * rounded percentage and clears the empty flag only for a positive total. toggle flips the mode
 * and redraws from the stored fields.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garvelin.library.R;

public class PercentageToggle extends RelativeLayout {
	
	/**
	 * True when there is no usable total; both display helpers then return without changing the
	 * views.
	 */
	private boolean isEmpty;
	private boolean isPercentage;
	private boolean alignWithNumber;
	private int value;
	private int percentage;
	
	private GarvelinTextView numberTextView;
	private GarvelinTextView percentageTextView;
	
	public PercentageToggle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PercentageToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PercentageToggle(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.percentage_toggle, this, true);
		
		numberTextView = (GarvelinTextView)findViewById(R.id.number);
		percentageTextView = (GarvelinTextView)findViewById(R.id.percentage);
	}
	
	private void setPercentage() {
		setPercentage(this.percentage);
	}
	
	private void setPercentage(int percentage) {
		if (isEmpty) return;
		
		numberTextView.setText(Integer.toString(percentage));
		numberTextView.setVisibility(View.VISIBLE);
		percentageTextView.setVisibility(View.VISIBLE);
	}
	
	private void setRawValue() {
		if (isEmpty) return;
		
		numberTextView.setText(Integer.toString(value));
		numberTextView.setVisibility(View.VISIBLE);
		percentageTextView.setVisibility(View.GONE);
	}
	
	public void initialize(int textSize, int textColor, boolean alignWithNumber) {
		float pxNumberTextSize = getContext().getResources().getDimension(textSize);
		// The second view is 60% of the number size: a 20px number gives 12px.
		float pxPercentageTextSize = pxNumberTextSize * 0.6f;
    	numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxNumberTextSize);
    	percentageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxPercentageTextSize);
    	
    	int textColorColor = getResources().getColor(textColor);
    	numberTextView.setTextColor(textColorColor);
    	percentageTextView.setTextColor(textColorColor);
		
		// The view stays in percentage mode and empty until setValue receives a positive total.
		this.alignWithNumber = alignWithNumber;
		
		isPercentage = true;
		isEmpty = true;
	}	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Shifts the whole layout right by the percentage view's width, using a zero-length
		// animation held by fillAfter; raw mode clears the shift. The offset is set only here,
		// when the size changes.
		if (alignWithNumber) {
			Animation translation;
			if (isPercentage()) {
				int percentageTextWidth = percentageTextView.getWidth();
				translation = new TranslateAnimation(percentageTextWidth, percentageTextWidth, 0, 0);
			} else {
				translation = new TranslateAnimation(0, 0, 0, 0);
			}
			translation.setFillAfter(true);
			translation.setDuration(0);
			this.startAnimation(translation);	
		}        
	}	
	
	/**
	 * Shows the no-value string without touching the mode or the empty flag.
	 */
	public void setNoValue() {
		value = 0;
		percentage = 0;
		
		numberTextView.setText(R.string.no_value);
		numberTextView.setVisibility(View.VISIBLE);
		percentageTextView.setVisibility(View.GONE);
	}
	
	public void setValue(int value, int total) {
		this.value = value;
		
		percentage = 0;
		if (total > 0) {
			// Rounds to the nearest whole percent: 1 of 3 gives 33, and 2 of 3 gives 67.
			percentage = (int)Math.round(value * 100.0 / total);
			isEmpty = false;
		} else {
			percentageTextView.setVisibility(View.INVISIBLE); // Keeps the header numbers from jumping around
			numberTextView.setVisibility(View.INVISIBLE);
			
			isEmpty = true;
		}
		
		if (isPercentage()) {
			setPercentage();
		} else {
			setRawValue();
		}
	}
	
	/**
	 * Replaces the computed percentage with the given one; when total is zero or less, the empty
	 * flag keeps it hidden.
	 */
	public void setValue(int value, int total, int percentage) {
		setValue(value, total);
		
		this.percentage = percentage;
		
		if (isPercentage()) {
			setPercentage(percentage);
		}
	}	
	
	public void toggle() {
		isPercentage = !isPercentage;
		
		// The mode flips even when empty, so the next setValue draws in the new mode.
		if (isEmpty) {
			numberTextView.setVisibility(View.INVISIBLE);
			percentageTextView.setVisibility(View.INVISIBLE);
			return;
		}
		
		if (isPercentage()) {
			setPercentage();
		} else {
			setRawValue();
		}
	}
	
	/**
	 * The passed percentage is shown but not stored, so a later toggle back to percentage redraws
	 * the stored value.
	 */
	public void toggle(int percentage) {
		toggle();
		
		if (isPercentage()) {
			setPercentage(percentage);
		}
	}
	
	private boolean isPercentage() {
		return isPercentage;
	}
}
