/*
 * A RelativeLayout that inflates an empty-state layout into itself and lets the caller fill in the
 * title and body. Every constructor goes through initView, so the two text fields are set however
 * the view is created.
 */
package com.garvelin.mids.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;

public class MidsEmptyView extends RelativeLayout {

    private GarvelinTextView mTitle;
    private GarvelinTextView mText;
    private Context mContext;

    public MidsEmptyView(Context context) {
        super(context);
        initView(context);
    }

    public MidsEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MidsEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.mids_empty_view, this, true);

        mTitle = findViewById(R.id.empty_state_title);
        mText = findViewById(R.id.empty_state_text);
    }

    /**
     * Both arguments are string resource ids, not text; setText(int) looks them up, and an unknown
     * id throws Resources.NotFoundException.
     */
    public void setTitleAndText(int titleString, int textString) {
        mTitle.setText(titleString);
        mText.setText(textString);
    }
}
