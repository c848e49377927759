/*
 * A vertical, horizontally centred LinearLayout header with a title and an icon, given a fixed
 * background and equal padding on all sides. Initial values come from the headerTitle and
 * headerIcon XML attributes, and the setters can replace them later. The only constructor takes an
 * AttributeSet, and a null set is allowed, leaving the layout's defaults.
 */
package com.garvelin.mids.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;

public class MidsHeaderView extends LinearLayout {

    private GarvelinTextView mTextViewTitle;
    private ImageView mImageViewIcon;

    public MidsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    // reads the custom attributes through getTheme()
    private void initView(Context context, AttributeSet attrs) {
        String headerTitle = null;
        Drawable headerIcon = null;

        // The layout is attached to this view first, so the findViewById calls below can find the
        // title and icon.
        LayoutInflater.from(context).inflate(R.layout.mids_header, this, true);
        setBackgroundResource(R.drawable.background_grey80_bottom_border_greyf9);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.mids_header_padding);
        setPadding(padding, padding, padding, padding);

        if (attrs != null) {
            // Passing 0 for the default style attribute and resource means only the given
            // attributes and the theme supply values.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MidsHeaderView, 0, 0);
            try {
                headerTitle = typedArray.getString(R.styleable.MidsHeaderView_headerTitle);
                headerIcon = typedArray.getDrawable(R.styleable.MidsHeaderView_headerIcon);
            } finally {
                // Recycled in finally, so the TypedArray is released even if reading an attribute
                // throws.
                typedArray.recycle();
            }
        }
        mTextViewTitle = findViewById(R.id.mids_header_text);
        mTextViewTitle.setGravity(Gravity.CENTER);
        mImageViewIcon = findViewById(R.id.mids_header_icon);
        // A missing attribute leaves whatever the inflated layout already shows.
        if (headerTitle != null) {
            mTextViewTitle.setText(headerTitle);
        }
        if (headerIcon != null) {
            mImageViewIcon.setImageDrawable(headerIcon);
        }
    }

    public void setHeaderTitle(String title){
        mTextViewTitle.setText(title);
    }

    /**
     * Takes a drawable resource id, not a drawable.
     */
    public void setHeaderIcon(int resourceId){
        mImageViewIcon.setImageResource(resourceId);
    }
}
