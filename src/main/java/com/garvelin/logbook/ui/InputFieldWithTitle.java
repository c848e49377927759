/*
 * A base input field that forwards its methods to a TextInputLayout and its EditText and keeps the
 * entered text across instance-state restores. None of the constructors assign mTextInput,
 * mEditText, mContainer or mContext. A subclass must set them before any forwarding method,
 * setHint(int) or the keyboard helpers are used. State is saved for this view as a whole, as a
 * Bundle of the super state and the text, instead of by the child views.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public class InputFieldWithTitle extends RelativeLayout {
  public interface FocusChangeListener {
    void focusChanged(boolean hasFocus);
  }

  private static final String SUPER_STATE = "superState";
  private static final String STATE_TEXT = "stateText";

  protected TextInputLayout mTextInput;
  protected EditText mEditText;
  protected ViewGroup mContainer;
  protected Context mContext;
  /**
   * Only stored here; nothing in this class calls it.
   */
  protected FocusChangeListener mFocusChangeListener;

  public InputFieldWithTitle(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InputFieldWithTitle(Context context) {
    super(context);
  }

  public InputFieldWithTitle(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public InputFieldWithTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public void setEditTextFocusable(boolean focusable) {
    mEditText.setFocusable(focusable);
  }

  public void setHint(CharSequence hint) {
    mTextInput.setHint(hint);
  }

  public void setHint(int res) {
    mTextInput.setHint(mContext.getString(res));
  }

  public void setInputType(int inputType) {
    mEditText.setInputType(inputType);
  }

  /**
   * Setting text fires any TextWatcher added through addTextChangedListener, including during
   * state restore.
   */
  public void setText(CharSequence s) {
    mEditText.setText(s);
  }

  /**
   * Set text if not null or not empty.
   *
   * @param s string to set as text, if null or empty it will be omitted
   */
  public void setIfNotEmpty(String s) {
    // Null or empty input leaves the current text unchanged, so this cannot clear the field.
    if (s != null && !s.isEmpty()) {
      setText(s);
    }
  }

  /**
   * Applies the typeface to both the field and the hint layout.
   */
  public void setTypeface(Typeface typeface) {
    mEditText.setTypeface(typeface);
    mTextInput.setTypeface(typeface);
  }

  public int getInputType() {
    return mEditText.getInputType();
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    // Clicks are handled by the EditText, not by this container, so taps on the field reach the
    // listener.
    mEditText.setOnClickListener(listener);
  }

  public void addTextChangedListener(TextWatcher watcher) {
    mEditText.addTextChangedListener(watcher);
  }

  public void removeTextChangedListener(TextWatcher watcher) {
    mEditText.removeTextChangedListener(watcher);
  }

  public void setRawInputType(int type) {
    mEditText.setRawInputType(type);
  }

  public void setImeOptions(int imeOptions) {
    mEditText.setImeOptions(imeOptions);
  }

  public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
    mEditText.setOnEditorActionListener(listener);
  }

  public void setFilters(InputFilter... filters) {
    mEditText.setFilters(filters);
  }

  public CharSequence getText() {
    return mEditText.getText();
  }

  protected void showKeyboard(View editText) {
    if (editText != null) {
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      // SHOW_IMPLICIT marks the request as implicit, so the system may choose not to show the
      // keyboard; a null view is ignored.
      imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  protected void hideKeyboard(View editText) {
    if (editText != null) {
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Uses the given view's window token, so the view must be attached for the keyboard to hide.
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  public void setSelection(int length) {
    mEditText.setSelection(length);
  }

  public InputFilter[] getFilters() {
    return mEditText.getFilters();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the EditText is enabled or disabled; this container's own enabled flag stays as it was.
    mEditText.setEnabled(enabled);
  }

  public EditText getEditText() {
    return mEditText;
  }

  public void setError(String error) {
    mTextInput.setError(error);
  }

  public void setFocusChangeListener(FocusChangeListener listener) {
    mFocusChangeListener = listener;
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Children save no state of their own; the text is stored by onSaveInstanceState instead, so
    // several of these fields with the same child ids do not overwrite each other's saved state.
    dispatchFreezeSelfOnly(container);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    // Matches the save side: children are not restored from the container.
    dispatchThawSelfOnly(container);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState());
    // Only the plain string is kept; spans and the cursor position are not saved.
    bundle.putString(STATE_TEXT, getText().toString());

    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // A non-Bundle state goes straight to the superclass; for a Bundle the super state is
    // unwrapped first and the text is restored.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      state = bundle.getParcelable(SUPER_STATE);

      String stateText = bundle.getString(STATE_TEXT);
      setText(stateText);
    }
    super.onRestoreInstanceState(state);
  }
}
