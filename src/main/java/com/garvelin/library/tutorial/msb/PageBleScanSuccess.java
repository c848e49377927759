/*
 * Shows the screen for a successful meter search with a done button. If the activity has no meter
 * type yet and the app is not in kiosk mode, the button first has the user pick a meter, and the
 * dialog reports back through meterSelected. Either path then reaches btnDoneTap, which runs the
 * caller's runnable or starts the BLE tutorial activity. The setters are meant to be called before
 * the user taps, and setDoneButtonText needs initView to have run.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.adapter.MeterListAdapter;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.SyncButton;
import com.garvelin.library.utilities.DialogUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import com.annimon.stream.function.Predicate;

/**
 * On this page, we tell user that we found a meter and give them a "done" button
 */
public class PageBleScanSuccess extends AnimatedLinearLayout implements MeterListAdapter.MeterSelectedListener {
    private static final long serialVersionUID = 6177243443086594271L;

    /**
     * Optional action for the done button; when it is null, done falls through to goForward.
     */
    private transient Runnable mDoneButtonRunnable;

    private transient MsbTutorialActivity mActivity;
    private transient Button btnDone;
    private transient ImageView imgBlue;
    /**
     * Kept so meterSelected can dismiss it; it is assigned only when the selection dialog is
     * opened.
     */
    private transient AlertDialog meterSelectionDialog;
    /**
     * Passed to the meter selection dialog; the page itself never calls it.
     */
    private transient Predicate<SyncDeviceType> mMeterListPredicate;
    /**
     * When true, done always starts the BLE tutorial activity and ignores any runnable; every
     * constructor except this one's two-argument form leaves it false.
     */
    private boolean mAutoSetMeterTimePageNext;

    public PageBleScanSuccess(Context context) {
        super(context);
        mAutoSetMeterTimePageNext = false;
    }

    public PageBleScanSuccess(Context context, boolean autoSetMeterTimePageNext) {
        super(context);
        this.mAutoSetMeterTimePageNext = autoSetMeterTimePageNext;
    }

    public PageBleScanSuccess(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAutoSetMeterTimePageNext = false;
    }

    public PageBleScanSuccess(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAutoSetMeterTimePageNext = false;
    }

    @Override
    protected void initView() {
        mActivity = (MsbTutorialActivity) getContext();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_ble_scan_success, this);
        imgBlue = findViewById(R.id.imgBlue);

        btnDone = findViewById(R.id.btnSelectMeter);
        btnDone.setOnClickListener((View v) -> {
            SyncDeviceType sdt = mActivity.getSyncDeviceType();
            // The USB check runs first, and its completion callback opens the selection dialog
            // with this page as the listener.
            if (sdt == SyncDeviceType.NO_METER && !AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
                SyncButton.checkForNewUsbMeterAndMakeDialog(mActivity, null, sdt, () -> {
                    meterSelectionDialog = DialogUtility.showMeterSelectionDialog(mActivity, this, mMeterListPredicate);
                });
            } else {
                // A meter type is already known or kiosk mode is on, so the page proceeds without
                // a dialog.
                btnDoneTap();
            }
        });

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
    public void animateIn() {
    }


    @Override
    public void animateOut() {
        // This page has no exit animation; leaving it simply steps the pager back.
        mViewPager.goBack();
    }

    public void setDoneButtonRunnable(Runnable doneButtonRunnable) {
        mDoneButtonRunnable = doneButtonRunnable;
    }

    private void btnDoneTap() {
        // Example: with a runnable set and the flag false, the runnable runs; with the flag true,
        // or with no runnable, goForward runs instead.
        if (mDoneButtonRunnable != null && !mAutoSetMeterTimePageNext) {
            mDoneButtonRunnable.run();
        }
        else {
            goForward();
        }
    }

    /**
     * Called by the selection dialog, so meterSelectionDialog has already been assigned. The
     * chosen type is not read here, and the page proceeds as a direct tap would.
     */
    @Override
    public void meterSelected(SyncDeviceType type) {
        meterSelectionDialog.dismiss();
        btnDoneTap();
    }

    private void goForward() {
        //continue meter setup by chaining right into BLE item setup.
        mActivity.startBleTutorialActivity();
    }

    public void setMeterListPredicate(Predicate<SyncDeviceType> predicate) {
        mMeterListPredicate = predicate;
    }

    public void setDoneButtonText(String text) {
        // btnDone exists only after initView.
        btnDone.setText(text);
    }
}
