/*
 * Picks its font from a styleable weight attribute and restyles any registered sign in its text.
 * initView() reads the weight and kind attributes after the superclass constructor and applies the
 * matching NunitoSans typeface, except in the layout editor. setText() routes each text change
 * through the sign check.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvelin.library.R;
import com.garvelin.library.font.NunitoSansTypeface;
import com.garvelin.util.StringUtility;

public class GarvelinTextView extends AppCompatTextView {

	/**
	 * Read from the textViewKind attribute and returned by getKind(); this class does not act on
	 * it otherwise.
	 */
	public enum Kind {
		BODY,
		TITLE,
		SUBTITLE,
		TOOLBAR_TITLE,
		LINK
	}

    protected FontWeight fontWeight = FontWeight.REGULAR;
    protected GarvelinTextView.Kind kind;

    public GarvelinTextView(Context context) {
        super(context);
        initView(context, null);
    }

    public GarvelinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public GarvelinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Looks for U+00AE, the registered sign; null text counts as not present.
     */
    private boolean isRightsReservedPresent(CharSequence text) {
        if(text != null) {
            return text.toString().contains("\u00AE");
        }
        return false;
    }

    protected Typeface getCustomTypeface(Context ctx) {
        // Starts with the NunitoSans constant at the same position as the weight. The switch then
        // picks the named face for the listed weights, and other weights keep that positional
        // choice.
        NunitoSansTypeface nunitoSansTypeface = NunitoSansTypeface.values()[fontWeight.ordinal()];

        if (fontWeight != null)
            switch (fontWeight) {
                case MEDIUM:
                    nunitoSansTypeface = NunitoSansTypeface.MEDIUM;
                    break;
                case SEMIBOLD:
                    nunitoSansTypeface = NunitoSansTypeface.SEMIBOLD;
                    break;
                case BOLD:
                    nunitoSansTypeface = NunitoSansTypeface.BOLD;
                    break;
                case EXTRABOLD:
                    nunitoSansTypeface = NunitoSansTypeface.EXTRABOLD;
                    break;
                case ITALIC:
                    nunitoSansTypeface = NunitoSansTypeface.ITALIC;
                    break;
                default:
                    break;
            }

        return nunitoSansTypeface.getTypeface();
    }

    protected void initView(Context context, AttributeSet attrs) {
        // Both attributes are enum positions that default to 0 when unset. recycle() sits in
        // finally so the array is released even if a lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GarvelinTextView, 0, 0);
        try {
            fontWeight = FontWeight.values()[a.getInteger(R.styleable.GarvelinTextView_typeface, 0)];
            kind = GarvelinTextView.Kind.values()[a.getInteger(R.styleable.GarvelinTextView_textViewKind, 0)];
        } finally {
            a.recycle();
		}

        if (!isInEditMode()) {
            setTypeface(getCustomTypeface(context));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text with the sign is replaced by a formatted spannable, and the buffer type is forced
        // to SPANNABLE so its spans are kept.
        if (isRightsReservedPresent(text)) {
            text = StringUtility.getSpannableWithFormattedRightsReserved(text);
            type = BufferType.SPANNABLE;
        }
        super.setText(text, type);
    }
    
    public FontWeight getFontWeight() {
		return fontWeight;
    }

	public Kind getKind() {
		return kind;
	}
}
