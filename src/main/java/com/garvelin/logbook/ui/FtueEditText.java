/*
 * An EditText whose underline color follows three states: unselected, selected while focused, and
 * error. Focus changes drive setState, which lets a stored error flag override any state but
 * SELECTED, then recolors the background from that state's color resource; one optional
 * FocusChangeListener hears each focus change after the recolor.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.garvelin.logbook.R;

public class FtueEditText extends AppCompatEditText {


    enum EditTextState {
        UNSELECTED(R.color.onSurfaceTertiary),
        SELECTED(R.color.actionPrimary),
        ERROR(R.color.negativeOnSurface);

        private int mColorId;

        EditTextState(int colorId) {
            mColorId = colorId;
        }

        public int getColorId() {
            return mColorId;
        }
    }

    private EditTextState mState;
    private Context mContext;
    private boolean mError;
    private FocusChangeListener mListener;

    public FtueEditText(Context context) {
        super(context);
        init(context);
    }

    public FtueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FtueEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // mContext must be set before setState, because changeUnderlineColor resolves the color
        // through it.
        mContext = context;
        setState(EditTextState.UNSELECTED);
        // Outside code calling setOnFocusChangeListener would replace this listener and stop the
        // color tracking; addOnFocusChangeListener is the hook, and it holds just one listener.
        setOnFocusChangeListener((v, hasFocus) -> {
            setState(hasFocus ? EditTextState.SELECTED : EditTextState.UNSELECTED);
            if (mListener != null) {
                mListener.onFocusChange(hasFocus);
            }
        });
    }

    private void changeUnderlineColor() {
        int underlineColor = ContextCompat.getColor(mContext, mState.getColorId());
        Drawable background = getBackground();
        if (background != null) {
            // SRC_IN keeps the drawable's shape and alpha but paints it in the given color; the
            // AppCompat background tint is set to the same color too.
            background.setColorFilter(underlineColor, PorterDuff.Mode.SRC_IN);
        }
        setSupportBackgroundTintList(ColorStateList.valueOf(underlineColor));
    }


    public void setError(boolean error) {
        mError = error;
        // Recomputing from UNSELECTED means setError(true) shows the error color at once even
        // while focused, and setError(false) returns to the unselected color until focus changes
        // again.
        setState(EditTextState.UNSELECTED);
    }

    public void setState(EditTextState state) {
        mState = state;
        if (mState == EditTextState.SELECTED) {
            mState = state;
        } else if (mError) {
            mState = EditTextState.ERROR;
        } else {
            mState = state;
        }
        changeUnderlineColor();
    }

    public interface FocusChangeListener {
        void onFocusChange(boolean hasFocus);
    }

    public void addOnFocusChangeListener(FocusChangeListener listener) {
        mListener = listener;
    }
}
