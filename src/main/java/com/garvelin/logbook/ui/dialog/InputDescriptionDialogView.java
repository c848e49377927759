/*
 * Compound view for an input dialog: a title, a description, a label and a single edit field,
 * inflated from one layout. Callers fill it through the setters, most of which come in resource-id
 * and text forms, and read the typed text back with getInputValue.
 */
package com.garvelin.logbook.ui.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class InputDescriptionDialogView extends LinearLayout {
    private GarvelinTextView mTitle;
    private GarvelinTextView mDescription;
    private EditText mInputValue;
    private GarvelinTextView mInputTitle;

    public InputDescriptionDialogView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * The layout is merged into this view, which is made vertical and given equal padding on all
     * four sides from one dimension. The four child views are cached for the setters.
     */
    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.dialog_input_description_layout, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));

        mTitle = (GarvelinTextView) findViewById(R.id.text_title);
        mDescription = (GarvelinTextView) findViewById(R.id.text_description);
        mInputTitle = (GarvelinTextView) findViewById(R.id.text_edit_title);
        mInputValue = (EditText) findViewById(R.id.edit_input_value);
    }

    public InputDescriptionDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns the current text, or an empty string when nothing was typed.
     */
    public String getInputValue() {
        return mInputValue.getText().toString();
    }

    /**
     * Formats the string resource with the given arguments; for example, a resource "%1$d digits"
     * with 6 gives "6 digits".
     */
    public void setDescription(@StringRes int description, Object... formatArgs) {
        mDescription.setText(getContext().getString(description, formatArgs));
    }

    public void setEditTextTitle(@StringRes int id) {
        mInputTitle.setText(id);
    }

    /**
     * Moving the selection to the text's length puts the cursor after the last character, so
     * typing continues the preset value.
     */
    public void setInput(@StringRes int id) {
        mInputValue.setText(id);
        mInputValue.setSelection(mInputValue.getText().length());
    }

    public void setInput(CharSequence input) {
        mInputValue.setText(input);
        mInputValue.setSelection(mInputValue.getText().length());
    }

    /**
     * Replaces every filter on the field, including any length limit set in the layout.
     */
    public void setInputFilters(InputFilter[] filters){
        mInputValue.setFilters(filters);
    }

    public void setInputHint(@StringRes int id) {
        mInputValue.setHint(id);
    }

    /**
     * Takes android.text.InputType flags; for example, InputType.TYPE_CLASS_NUMBER gives a numeric
     * keyboard.
     */
    public void setInputType(int type) {
        mInputValue.setInputType(type);
    }

    public void setTitle(@StringRes int id) {
        mTitle.setText(id);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    public void setDescription(Spanned description) {
        mDescription.setText(description);
    }

    public void setEditTextTitle(String description) {
        mInputTitle.setText(description);
    }

    public void setInputHint(CharSequence input) {
        mInputValue.setHint(input);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
