/*
 * Compound input field that inflates a layout holding a TextInputLayout, its EditText and a clear
 * button, and forwards text, hint, filter and editor-action calls to the inner EditText. Init
 * reads the optional hintText and clearable attributes and wires a tap on the container to focus
 * the field and show the soft keyboard. It also installs one focus listener. That listener swaps
 * backgrounds by focus and content, shows the clear button only while focused and clearable, and
 * optionally hides the keyboard on blur. It then notifies the registered FocusChangeListener.
 */
package com.garvelin.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.garvelin.ui.R;
import com.google.android.material.textfield.TextInputLayout;

public class EditTextWithTitleArea extends RelativeLayout {
    private Context mContext;

    private ViewGroup mContainer;
    private TextInputLayout mTextInput;
    private EditText mEditText;
    private ImageView mClearButton;
    private Drawable mInputFieldBg;
    private FocusChangeListener mFocusChangeListener;
    /**
     * Set through hideKeyboardOnUnfocus and read only when focus is lost.
     */
    private boolean mHideKeyboard = false;
    /**
     * Comes only from the clearable attribute, so it stays false when the view is built without
     * attributes.
     */
    private boolean mClearable = false;

    public EditTextWithTitleArea(Context context) {
        super(context);
        mContext = context;

        init(null);
    }

    public EditTextWithTitleArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(attrs);
    }

    public EditTextWithTitleArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init(attrs);
    }

    public void addTextChangeListener(TextWatcher textWatcher) {
        mEditText.addTextChangedListener(textWatcher);
    }

    public CharSequence getText() {
        return mEditText.getText();
    }

    /**
     * Does nothing for a null view; flag 0 asks for a plain hide of the window's soft input.
     */
    private void hideKeyboard(View editTextView) {
        if (editTextView != null) {
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
        }
    }

    public void hideKeyboardOnUnfocus(boolean shouldHide) {
        mHideKeyboard = shouldHide;
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout.
        inflater.inflate(R.layout.edit_text_with_inner_title, this, true);

        String hintText = null;
        if (attrs != null) {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextWithTitleArea, 0, 0);

            try {
                hintText = typedArray.getString(R.styleable.EditTextWithTitleArea_hintText);
                mClearable = typedArray.getBoolean(R.styleable.EditTextWithTitleArea_clearable, false);
            } finally {
                typedArray.recycle();
            }
        }

        // Taken during construction, before this view has a parent, so the lookups below search
        // this view's own inflated children.
        mContainer = (ViewGroup) getRootView();
        mTextInput = mContainer.findViewById(R.id.input_layout);
        mEditText = mTextInput.getEditText();
        mClearButton = mContainer.findViewById(R.id.clear_button);

        // Shows a Done action on the keyboard; setMultiLine later replaces these options.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        if (hintText != null) {
            mTextInput.setHint(hintText);
        }

        mClearButton.setOnClickListener(v -> mEditText.setText(null));

        mContainer.setOnClickListener(view -> {
            mTextInput.requestFocus();
            showKeyboard(mEditText);
        });

        // Default focused background. The focus listener reads mInputFieldBg each time, so
        // setInputFieldBackground takes effect on the next focus gain.
        setInputFieldBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.edit_text_light_curved_border_padding_blue, null));

        // Backgrounds and the clear button are updated before the external listener is called, so
        // it sees the final visual state.
        mEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mTextInput.setBackground(mInputFieldBg);
                mEditText.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.edit_text_without_underline, null));
                if (mClearable) {
                    mClearButton.setVisibility(VISIBLE);
                }
            } else {
                // Unfocused with text uses the top-padded border and unfocused empty uses the
                // plain one; typing "a" then leaving the field selects padding_top.
                if (mEditText.getText().length() > 0) {
                    mTextInput.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.edit_text_light_curved_border_padding_top, null));
                } else {
                    mTextInput.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.edit_text_light_curved_border_padding, null));
                }
                mEditText.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                if (mHideKeyboard) {
                    hideKeyboard(mEditText);
                }
                // Hidden on every blur, whether or not the field is clearable.
                mClearButton.setVisibility(GONE);
            }

            if (mFocusChangeListener != null) {
                mFocusChangeListener.focusChanged(hasFocus);
            }
        });
    }

    /**
     * Matches the transparent background the blur handler sets; gaining focus replaces it with the
     * no-underline drawable.
     */
    public void removeUnderline() {
        mEditText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
    }

    public void setFilters(InputFilter[] filters) {
        mEditText.setFilters(filters);
    }

    public void setFocusChangeListener(FocusChangeListener focusChangeListener) {
        mFocusChangeListener = focusChangeListener;
    }

    public void setHint(CharSequence hint) {
        mTextInput.setHint(hint);
    }

    public void setInputFieldBackground(Drawable background) {
        mInputFieldBg = background;
    }

    /**
     * Replaces every filter set earlier, including those from setFilters, with this single one.
     */
    public void setLengthFilter(InputFilter filter) {
        mEditText.setFilters(new InputFilter[]{filter});
    }

    public void setMultiLine() {
        mEditText.setSingleLine(false);
        // IME_FLAG_NO_ENTER_ACTION replaces the Done action set in init.
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        mEditText.setOnEditorActionListener(onEditorActionListener);
    }

    public void setSelection(int index) {
        mEditText.setSelection(index);
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    private void showKeyboard(View editTextView) {
        if (editTextView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT requests the keyboard as a non-forced show.
            inputMethodManager.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Receives the focus state after this view has updated its own backgrounds and clear button.
     */
    public interface FocusChangeListener {
        void focusChanged(boolean hasFocus);
    }
}
