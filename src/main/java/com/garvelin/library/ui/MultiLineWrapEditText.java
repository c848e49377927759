package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text variant that does not allow newlines in its content. This might seem a bit counter-intuitive because it is a multiline edit text,
 * but this edit text allows newline characters, it's just that it won't display them in its content. When the user presses the 'Return' key on the
 * keyboard the keyboard will hide but the newline will not appear in the edit text like it would using a regular AppCompatEditText.
 *
 */
public class MultiLineWrapEditText extends AppCompatEditText
{
    public MultiLineWrapEditText(Context context)
    {
        super(context);
    }

    public MultiLineWrapEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiLineWrapEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        // super fills editorInfo first; the flag must be cleared afterwards or it would be
        // overwritten.
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Multiline editors set this flag. Clearing it lets the keyboard show its action key
        // instead of a newline key.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Enter is consumed: the keyboard hides and returning true keeps the key from inserting a
        // newline.
        if(keyCode == KeyEvent.KEYCODE_ENTER)
        {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
