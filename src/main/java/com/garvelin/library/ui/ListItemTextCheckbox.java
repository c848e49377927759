/*
 * Builds a list row with a title and a checkbox from an inflated layout, taking the title from the
 * checkboxText attribute and hiding the subtitle. Clicks on the title or the row are forwarded to
 * the checkbox, so they toggle it and reach any listener set through setOnCheckedChangeListener.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.garvelin.library.R;

public class ListItemTextCheckbox extends RelativeLayout {
    private ViewGroup mContainer;
    private GarvelinTextView mTextView;
    private CheckBox mCheckbox;
    private View mDivider;

    public ListItemTextCheckbox(Context context) {
        super(context);
        init(context, null);
    }

    public ListItemTextCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.base_list_item_text_checkbox, this, true);

        // Stays empty when the view is built in code without attributes.
        String text = "";
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListItemTextCheckbox);
            text = a.getString(R.styleable.ListItemTextCheckbox_checkboxText);
            a.recycle();
        }

        // Before the view is attached it has no parent, so getRootView returns this view and the
        // lookups search the inflated layout.
        mContainer = (ViewGroup)getRootView();
        mTextView = (GarvelinTextView)mContainer.findViewById(R.id.lblTitle);
        View subtitleView = findViewById(R.id.lblSubtitle);
        subtitleView.setVisibility(GONE);
        mCheckbox = (CheckBox)mContainer.findViewById(R.id.chbCheck);
        mDivider = mContainer.findViewById(R.id.divider);

        mTextView.setText(text);

        // performClick toggles the checkbox and fires its change listener, just as a direct tap
        // does.
        OnClickListener mClickListener = v -> mCheckbox.performClick();

        // Clicking on the text does the same as clicking on the checkbox
        mTextView.setOnClickListener(mClickListener);
        // The whole row also acts as a tap target for the checkbox.
        mContainer.setOnClickListener(mClickListener);
    }

    public boolean isChecked()
    {
        return mCheckbox.isChecked();
    }

    public CheckBox getCheckbox()
    {
        return mCheckbox;
    }

    public void setDividerColor(int color)
    {
        mDivider.setBackgroundColor(color);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        mCheckbox.setOnCheckedChangeListener(listener);
    }

    public void toggle() {
        mCheckbox.toggle();
    }
}
