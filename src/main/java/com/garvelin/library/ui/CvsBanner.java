/*
 * Banner inflated from its own layout. Its hide button removes the banner from the layout and
 * records in app preferences that it was closed.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelin.library.R;

import app.preferences.AppPreferences;

public class CvsBanner extends LinearLayout {
    public CvsBanner(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_cvs_banner, this, true);

        // The banner becomes GONE, so it gives up its layout space. Whether it appears again is
        // decided by whoever reads the stored flag.
        findViewById(R.id.hide_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CvsBanner.this.setVisibility(GONE);
                // Uses the context passed to the constructor, captured by the listener.
                AppPreferences.setCvsBannerClosed(context);
            }
        });
    }

    public CvsBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

}
