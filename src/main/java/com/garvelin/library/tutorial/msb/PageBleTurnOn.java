/*
 * Asks the user to turn on their meter device and checks the phone's Bluetooth before moving on.
 * Next starts the system enable-Bluetooth request (request code 11) when the adapter exists but is
 * off; otherwise it moves the pager forward. The "no light" text opens the help activity with
 * request code 14. A skip button stays hidden until showSkipButton, and tapping it runs an
 * optional runnable.
 */
package com.garvelin.library.tutorial.msb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.activity.MsbTutorialHelpActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.GarvelinTextView;

/**
 * On this page, we tell the user to turn on their MeterSync Blue
 */
public class PageBleTurnOn extends AnimatedLinearLayout {
    private static final long serialVersionUID = -2630293113302939459L;
    private transient MsbTutorialActivity mActivity;
    private transient GarvelinTextView lblSubheading;
    private transient GarvelinTextView lblNoLight;
    private transient Button btnNext;
    private transient Button btnSkip;
    /**
     * Null when the device has no Bluetooth adapter; in that case Next skips the enable request
     * and goes forward.
     */
    private transient BluetoothAdapter mBluetoothAdapter;
    private static final String ENTER_FROM_RIGHT_DELAYED = "EnterFromRightDelayed";
    private transient ImageView imgMeterSyncBlue;
    private transient ImageView imgHand;
    private transient Runnable mSkipButtonRunnable;

    public PageBleTurnOn(Context context) {
        super(context);
    }

    public PageBleTurnOn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageBleTurnOn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        mActivity = (MsbTutorialActivity)getContext();
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_ble_turn_on, this);

        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, and the Next
        // handler allows for that.
        mBluetoothAdapter = ((BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        lblSubheading = findViewById(R.id.lblSubheading);
        // The string resources are passed through Html.fromHtml, so they can contain HTML markup.
        lblSubheading.setText(Html.fromHtml(getResources().getString(R.string.ble_subheading_1)));

        lblNoLight = findViewById(R.id.lblNoLight);
        lblNoLight.setText(Html.fromHtml(getResources().getString(R.string.ble_no_light)));
        lblNoLight.setOnClickListener((View v)->
                mActivity.startActivityForResult(new Intent(mActivity, MsbTutorialHelpActivity.class), 14));

        btnSkip = findViewById(R.id.btnSkip);
        // Hidden until a caller invokes showSkipButton.
        btnSkip.setVisibility(View.INVISIBLE);
        btnSkip.setOnClickListener(v -> {
            // Tapping skip does nothing until a runnable is set.
            if (mSkipButtonRunnable != null)
                mSkipButtonRunnable.run();
        });

        imgMeterSyncBlue = findViewById(R.id.imgMeterSyncBlue);
        imgHand = findViewById(R.id.imgHand);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener((View v) ->  {
            // Example: adapter present and off gives the enable request and the page stays;
            // adapter present and on, or absent, gives animateOut.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(enableBtIntent, 11);
            } else
                animateOut();
        });

        // The empty listener makes the image consume its own taps.
        imgMeterSyncBlue.setOnClickListener((View v) -> {});
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void recycle() {
        recycleImageView(imgHand);
        recycleImageView(imgMeterSyncBlue);
    }

    @Override
    public void animateOut() {
        // Posted so the pager changes page after the current click has been handled.
        post(() -> mViewPager.goForward());
    }

    public void showSkipButton() {
        // Needs initView to have run, since btnSkip is assigned there.
        btnSkip.setVisibility(View.VISIBLE);
    }

    public void setSkipButtonRunnable(Runnable skipButtonRunnable) {
        mSkipButtonRunnable = skipButtonRunnable;
    }

    @Override
    public void animateIn() {
    }
}
