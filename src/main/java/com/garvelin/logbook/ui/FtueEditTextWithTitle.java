/*
 * A titled text field that inflates a TextInputLayout with an EditText, a clear button and a
 * password hint into this view, then sets it up from XML attributes as one of four input kinds.
 * init reads the attributes, finds the children and installs one focus listener chosen by kind:
 * plain and clearable fields toggle the keyboard and clear button, email fields validate on blur,
 * and password fields block the selection menu and turn the hint into an error on blur. Each
 * listener ends by forwarding the change to mFocusChangeListener.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.garvelin.library.font.NunitoSansFontFactory;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.utility.ValidationUtil;
import com.google.android.material.textfield.TextInputLayout;

public class FtueEditTextWithTitle extends InputFieldWithTitle {

    private static final int PADDING_OFFSET = -4;

    /**
     * The inputType attribute is used as an index into values(), so this declaration order must
     * match the attribute's numbering: 0 PLAIN, 1 PASSWORD, 2 EMAIL, 3 CLEARABLE.
     */
    private enum InputType {
        PLAIN,
        PASSWORD,
        EMAIL,
        CLEARABLE
    }

    private ImageView mClearButton;
    private GarvelinTextView mPasswordHint;
    private boolean mClearable;
    private InputType mInputType = InputType.PLAIN;
    private boolean mShowPassword;
    private boolean mShowPasswordHint;
    private TextInputLayout mTextInputLayout;

    public FtueEditTextWithTitle(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public FtueEditTextWithTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public FtueEditTextWithTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.ftue_titled_edit_text_layout, this, true);

        String hintText = null;
        String value = null;
        if (attrs != null) {
            TypedArray themedAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.FtueEditTextWithTitle, 0, 0);
            try {
                value = themedAttributes.getString(R.styleable.FtueEditTextWithTitle_text);
                hintText = themedAttributes.getString(R.styleable.FtueEditTextWithTitle_hintText);
                // Valid values are 0 to 3; with no attribute the default 0 selects PLAIN.
                int inputTypeValuePosition = themedAttributes.getInt(R.styleable.FtueEditTextWithTitle_inputType, 0);
                mInputType = InputType.values()[inputTypeValuePosition];
                // Password hints are on unless the attribute turns them off.
                mShowPasswordHint = themedAttributes.getBoolean(R.styleable.FtueEditTextWithTitle_showPasswordHint, true);
            } finally {
                themedAttributes.recycle();
            }
        }

        mContainer = (ViewGroup) getRootView();
        mTextInput = mContainer.findViewById(R.id.input_layout);
        mPasswordHint = mContainer.findViewById(R.id.password_hint);

        mEditText = mTextInput.getEditText();
        mClearButton = mContainer.findViewById(R.id.clear_button);
        // Same view as mTextInput, since both use the input_layout id; held here typed as
        // TextInputLayout for the end icon and padding calls.
        mTextInputLayout = mContainer.findViewById(R.id.input_layout);
        // With saving off for both, the framework neither saves nor restores their state, so after
        // recreation the text comes only from the text attribute or from callers.
        mTextInput.setSaveEnabled(false);
        mEditText.setSaveEnabled(false);
        mTextInput.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        mEditText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        Typeface typeface = NunitoSansFontFactory.INSTANCE.getRegular();
        mEditText.setTypeface(typeface);
        mTextInput.setTypeface(typeface);

        // Null text empties the field; the button itself is made visible only for CLEARABLE
        // fields, by the plain-field focus listener.
        mClearButton.setOnClickListener(v -> mEditText.setText(null));

        mClearable = mInputType.equals(InputType.CLEARABLE);
        if (mInputType.equals(InputType.PASSWORD)) {
            // Suppress the copy/paste action menu for password fields
            mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Returning false stops the action mode from being created, so cut, copy and
                    // paste never appear for this field.
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });
            mEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The password toggle end icon lets the user reveal the masked text, and the
            // keyboard's action key shows Done.
            mTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            setUpPasswordListeners();
        } else if (mInputType.equals(InputType.EMAIL)) {
            mEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            setUpEmailListeners();
        } else {
            // Plain and clearable fields share this listener; the clear button appears only while
            // a clearable field has focus and is hidden on every blur.
            mEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    hideKeyboard(mEditText);
                    mClearButton.setVisibility(GONE);
                } else {
                    if (mClearable) {
                        mClearButton.setVisibility(VISIBLE);
                    }
                    showKeyboard(mEditText);
                }

                if (mFocusChangeListener != null) {
                    mFocusChangeListener.focusChanged(hasFocus);
                }
            });
        }
        // Hint and text are applied after the kind is set up, so attribute text lands in a field
        // that already has its password or email input type.
        if (hintText != null) {
            mTextInput.setHint(hintText);
        }
        if (value != null) {
            mEditText.setText(value);
        }

        // Covers a view already disabled when init runs, using the same secondary color that
        // setEnabled(false) applies.
        if (!isEnabled()) {
            setBackgroundColor(ContextCompat.getColor(mContext, R.color.surfaceBackgroundSecondary));
        }
    }

    public void resetTextInputLayout() {
        // Converts dp to px with rounding. At density 2.0: -4 * 2 = -8, rounded to -8
        // px.
        int px = Math.round(PADDING_OFFSET * getResources().getDisplayMetrics().density);
        // Negative start and end padding pulls the layout's content outward by that many pixels on
        // each side.
        mTextInputLayout.setPaddingRelative(px, 0, px, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner EditText changes its enabled state; this view just swaps its background
        // between the primary and secondary surface colors.
        mEditText.setEnabled(enabled);
        setBackgroundColor(ContextCompat.getColor(mContext, enabled ? R.color.surfaceBackgroundPrimary : R.color.surfaceBackgroundSecondary));
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Focusability is pushed to both children so that, when false, none of the three views can
        // take focus.
        mEditText.setFocusable(focusable);
        mTextInput.setFocusable(focusable);
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    /**
     * Reads the current text and either sets the invalid-email message as the layout's error or
     * clears it; email fields run this on every blur, and it is public so callers can run it too.
     */
    public void validateEmail() {
        String text = mEditText.getText().toString();
        boolean validEmail = ValidationUtil.isEmailValid(text);
        if (!validEmail) {
            mTextInput.setError(mContext.getString(R.string.enter_a_valid_email_address));
        } else {
            mTextInput.setError(null);
            // Disabling error as well as clearing it lets the layout drop its error area instead
            // of showing it empty.
            mTextInput.setErrorEnabled(false);
        }
    }

    private void setUpEmailListeners() {
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                validateEmail();
                hideKeyboard(mEditText);
            } else {
                showKeyboard(mEditText);
            }

            if (mFocusChangeListener != null) {
                mFocusChangeListener.focusChanged(hasFocus);
            }
        });
    }

    private void setUpPasswordListeners() {
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // While focused with hints on, the hint shows unless mTextInput.isErrorEnabled() is true. On losing
            // focus, an invalid password moves the hint text into the layout's error.
            if (hasFocus && mShowPasswordHint) {
                // Example: the user leaves the field with a password isPasswordValid rejects, so
                // the error takes the hint text; on refocus isErrorEnabled() is true, the hint
                // view stays hidden and the error stands until a valid password clears it on a
                // later blur.
                mPasswordHint.setVisibility(mTextInput.isErrorEnabled() ? GONE : VISIBLE);
                mPasswordHint.setTextColor(ContextCompat.getColor(getContext(), R.color.onSurfacePrimary));
                showKeyboard(mEditText);
            } else if (hasFocus) {
                showKeyboard(mEditText);
            } else {
                if (mShowPasswordHint) {
                    boolean validPassword = ValidationUtil.isPasswordValid(mEditText.getText().toString());
                    if (validPassword) {
                        mPasswordHint.setVisibility(GONE);
                        // Clearing and disabling the error here is what lets the hint view show
                        // again on the next focus.
                        mTextInput.setError(null);
                        mTextInput.setErrorEnabled(false);
                    } else {
                        // The hint view is hidden while its text sits in the error, so the message
                        // is not shown twice.
                        mTextInput.setError(mPasswordHint.getText());
                        mPasswordHint.setVisibility(GONE);
                    }
                } else {
                    // With hints off no validation runs, and any earlier error is cleared on blur.
                    mPasswordHint.setVisibility(GONE);
                    mTextInput.setError(null);
                    mTextInput.setErrorEnabled(false);
                }
                hideKeyboard(mEditText);
            }

            // The outside listener is told only after the field has updated its own hint, error
            // and keyboard.
            if (mFocusChangeListener != null) {
                mFocusChangeListener.focusChanged(hasFocus);
            }
        });
    }
}
