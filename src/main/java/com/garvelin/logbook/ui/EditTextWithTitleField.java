/*
 * Text input with an inner floating hint, inflated from edit_text_with_inner_title_field into
 * fields inherited from InputFieldWithTitle. init reads the optional text and hintText attributes,
 * wires mTextInput and mEditText, and shows or hides the keyboard as focus changes. The public
 * methods narrow numeric input by attaching TextWatchers that cut the text back whenever it gains
 * a character that is not allowed. They rewrite mEditText from inside onTextChanged and move the
 * cursor to the end.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garvelin.logbook.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class EditTextWithTitleField extends InputFieldWithTitle {

	public EditTextWithTitleField(Context context) {
		super(context);
		mContext = context;
		init(null);
	}

	public EditTextWithTitleField(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	public EditTextWithTitleField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.edit_text_with_inner_title_field, this, true);

		String text = null;
		String hintText = null;

		if (attrs != null) {
			TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextWithTitleField, 0, 0);

			try {
				text = array.getString(R.styleable.EditTextWithTitleField_text);
				hintText = array.getString(R.styleable.EditTextWithTitleField_hintText);
			} finally {
				array.recycle();
			}

		}

		// At construction the view has no parent yet, so getRootView() returns this view and the
		// lookup searches the layout just inflated.
		mContainer = (ViewGroup)getRootView();
		mTextInput = mContainer.findViewById(R.id.input_layout);
		mEditText = mTextInput.getEditText();
		mTextInput.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
		mEditText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);

		if (hintText != null) {
			mTextInput.setHint(hintText);
		}
		if (text != null) {
			mEditText.setText(text);
		}

		// The keyboard is shown on gaining focus and hidden on losing it, before the optional
		// focus listener is told.
		mEditText.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				hideKeyboard(mEditText);
			} else {
				showKeyboard(mEditText);
			}
			if (mFocusChangeListener != null) {
				mFocusChangeListener.focusChanged(hasFocus);
			}
		});

	}

	public void disableDecimalAndMinusSigns() {
		disableDecimalSign();
		disableMinusSign();
	}

	/**
	 * Each call attaches another watcher, and nothing here removes it.
	 */
	public void disableDecimalSign() {
		DecimalFormat format = (DecimalFormat)NumberFormat.getInstance();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		final char decimalSeparator = symbols.getDecimalSeparator();
		final String localeSeparatorString = String.format("%c", decimalSeparator);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks for the locale separator first, then '.', then ','. The text is cut at
				// the first one found and everything after it is dropped, so "12.5" becomes "12".
				// The setText call re-enters this watcher, which then finds no separator and
				// stops.
				String fullText = s.toString();
				String separator = null;
				if (fullText.contains(localeSeparatorString)) {
					separator = localeSeparatorString;
				} else if (fullText.contains(".")) {
					separator = ".";
				} else if (fullText.contains(",")) {
					separator = ",";
				}

				if (separator != null) {
					String newText = fullText.substring(0, fullText.indexOf(separator));

					mEditText.setText(newText);
					mEditText.setSelection(newText.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void disableMinusSign() {
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String fullText = s.toString();

				// Cuts the text at the first minus sign, so "12-" becomes "12" and "-12" becomes
				// empty, since everything after the sign goes too.
				if (fullText.contains("-")) {
					String newText = fullText.substring(0, fullText.indexOf("-"));

					mEditText.setText(newText);
					mEditText.setSelection(newText.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Kept so that setOnlyOneDecimalPlace(false) can remove the watcher added on enable.
	 */
	private TextWatcher mOneDecimalPlaceWatcher;

	/**
	 * Enabling attaches a watcher that checks only the locale separator; disabling detaches the
	 * watcher stored in mOneDecimalPlaceWatcher and clears the field.
	 */
	public void setOnlyOneDecimalPlace(boolean shouldEnable) {
		if (shouldEnable) {
			DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance();
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			final char decimalSeparator = symbols.getDecimalSeparator();
			final String separatorString = String.format("%c", decimalSeparator);
			mOneDecimalPlaceWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String fullText = s.toString();
					// There is nothing to trim while no separator is present, or while the
					// separator was just typed as the last character, so "3." stays as typed.
					if (!fullText.contains(separatorString) || s.charAt(s.length() - 1) == decimalSeparator) {
						return;
					}

					// Two or more digits after the separator put index + 2 inside the text. For
					// "3.45" the separator is at 1 and the length is 4, so 3 <= 3 holds and the
					// text is cut to "3.4". For "3.4", 3 <= 2 fails and the text is kept.
					if (fullText.indexOf(separatorString) + 2 <= fullText.length() - 1) {
						String newText = fullText.substring(0, fullText.indexOf(separatorString) + 2);
						mEditText.setText(newText);
						mEditText.setSelection(newText.length());
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			};
			mEditText.addTextChangedListener(mOneDecimalPlaceWatcher);
		} else {
			mEditText.removeTextChangedListener(mOneDecimalPlaceWatcher);
			mOneDecimalPlaceWatcher = null;
		}
	}

}
