/*
 * Shows the screen for a failed meter search: the cancel button returns the pager to the previous
 * page and the help button opens MsbTutorialHelpActivity on top. animateIn and cleanUp are empty,
 * so this page has no entry animation.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.activity.MsbTutorialHelpActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;

/**
 * On this page, we tell user that we could not find a meter
 */
public class PageBleScanFail extends AnimatedLinearLayout {
    private static final long serialVersionUID = -6225791513520972919L;

    private transient MsbTutorialActivity mActivity;
    private transient Button btnCancel;
    private transient Button btnNeedHelp;
    private transient ImageView imgBlue;

    public PageBleScanFail(Context context) {
        super(context);
    }

    public PageBleScanFail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageBleScanFail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        // Like the other tutorial pages, this requires an MsbTutorialActivity context or the cast
        // throws.
        mActivity = (MsbTutorialActivity) getContext();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_ble_scan_fail, this);
        imgBlue = findViewById(R.id.imgBlue);


        btnCancel = findViewById(R.id.btnCancel);
        // Cancel goes through animateOut, which here only steps the pager back one page.
        btnCancel.setOnClickListener(v -> animateOut());

        btnNeedHelp = findViewById(R.id.btnNeedHelp);
        // Help starts a separate activity and leaves this page where it is.
        btnNeedHelp.setOnClickListener(v -> mActivity.startActivity(new Intent(mActivity, MsbTutorialHelpActivity.class)));

        // This is a pass through view to the button, not to accidentally exit on touch
        imgBlue.setOnClickListener((View v) -> {});
    }

    @Override
    public void recycle() {
        recycleImageView(imgBlue);
    }

    @Override
    public void cleanUp(){
    }

    @Override
    public void animateIn(){
    }

    @Override
    public void animateOut() {
        // mViewPager is inherited from AnimatedLinearLayout.
        mViewPager.goBack();
    }
}
