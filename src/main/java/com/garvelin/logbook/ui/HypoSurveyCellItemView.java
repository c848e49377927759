/*
 * A single survey cell holding an image and a text label, inflated into itself with wrap-content
 * size in both directions, with getters and setters for the image, the text and the text color.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class HypoSurveyCellItemView extends LinearLayout {
	private ImageView imgImage;
	private GarvelinTextView lblText;

	public HypoSurveyCellItemView(Context context) {
		super(context);
		initView();
	}

	public HypoSurveyCellItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hypo_survey_cell_item_view, this, true);
		setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		imgImage = (ImageView) findViewById(R.id.imgImage);
		lblText = (GarvelinTextView) findViewById(R.id.lblText);
	}

	/**
	 * Casts the current drawable to BitmapDrawable, which holds after setImage; with no drawable
	 * or another drawable type this throws.
	 */
	public Bitmap getImage() {
		return ((BitmapDrawable) imgImage.getDrawable()).getBitmap();
	}

	public String getText() {
		return lblText.getText().toString();
	}

	public void setImage(Bitmap image) {
		imgImage.setImageBitmap(image);
	}

	public void setText(String text) {
		lblText.setText(text);
	}

	public void setTextColor(int color) {
		lblText.setTextColor(color);
	}
}
