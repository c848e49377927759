/*
 * Vertical layout with a title and a single text field, inflated from the input dialog layout. The
 * setters forward to those two views, and getInputValue() reads the field's current text back as a
 * string.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvelin.library.R;

public class InputDialogView extends LinearLayout {
    private EditText mInputValue;
    private GarvelinTextView mTitle;

    public InputDialogView(Context context) {
        super(context);
        initView(context);
    }

    public InputDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_input_layout, this, true);
        setOrientation(LinearLayout.VERTICAL);        
        mInputValue = (EditText) findViewById(R.id.edited_value);
        mTitle = (GarvelinTextView) findViewById(R.id.edit_dialog_title);
    }

    public String getInputValue() {
        return mInputValue.getText().toString();
    }

    public EditText getEditText() {
        return mInputValue;
    }

    /**
     * Putting the selection at the text length places the cursor after the preset value, ready for
     * editing.
     */
    public void setInput(CharSequence input) {
        mInputValue.setText(input);
        mInputValue.setSelection(mInputValue.getText().length());
    }

    /**
     * Same as the text overload, but the text comes from a string resource.
     */
    public void setInput(int inputId) {
        mInputValue.setText(inputId);
        mInputValue.setSelection(mInputValue.getText().length());
    }

    /**
     * setFilters replaces any filters already on the field rather than adding to them.
     */
    public void setInputFilters(InputFilter[] filters) {
        mInputValue.setFilters(filters);
    }

    public void setRawInputType(int type) {
        mInputValue.setRawInputType(type);
    }

	public void setTitle(int stringResId) {
		mTitle.setText(stringResId);
	}
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	public void setInputHint(CharSequence inputHint) {
        mInputValue.setHint(inputHint);
    }

	public void setInputHint(int inputHintId) {
        mInputValue.setHint(inputHintId);
    }
}
