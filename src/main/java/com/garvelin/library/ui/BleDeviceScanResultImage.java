/*
 * Compound view for one BLE scan result. It inflates a template holding a device image, a status
 * icon and a weighted spacer view. initialize must run first: it picks the icon for the scan
 * state, sets the device image from the device type, and applies the weight. startAnimation only
 * acts when the last state was SCANNING.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.library.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class BleDeviceScanResultImage extends RelativeLayout {

    private LayoutInflater inflater;

    private ImageView device;

    private ImageView icon;

    private LinearLayout weightView;

    private LinearLayout.LayoutParams weightViewParams;

    private ScanState scanState;

    public enum ScanState {SCANNING, SUCCESS, FAILURE}

    public BleDeviceScanResultImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflating with attachToRoot true makes the template's children direct children of this
        // RelativeLayout, so the findViewById calls below find them.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ble_device_result_template, this, true);
        device = findViewById(R.id.device);
        weightView = findViewById(R.id.weight_view);
        // The cast assumes the weight view sits inside a LinearLayout in the template; otherwise
        // the cast throws during construction.
        weightViewParams = (LinearLayout.LayoutParams) weightView.getLayoutParams();
        icon = findViewById(R.id.ble_icon);
    }

    public void initialize(ScanState scanState, SyncDeviceType deviceType, float weight) {
        this.scanState = scanState;
        switch (scanState) {
            case SCANNING:
                icon.setImageResource(R.drawable.anim_ble_scanning);
                break;
            case SUCCESS:
                icon.setImageResource(R.drawable.green_checkmark);
                break;
            case FAILURE:
                icon.setImageResource(R.drawable.red_questionmark);
                break;
        }
        device.setImageResource(deviceType.largeAssetResourceId);
        // Changes the cached params object and then sets it again so the parent lays out the new
        // weight. The weight is only meaningful relative to sibling weights in that LinearLayout.
        weightViewParams.weight = weight;
        weightView.setLayoutParams(weightViewParams);

    }

    public void startAnimation() {
        // scanState is null before initialize, so the check fails and nothing starts. The cast
        // below relies on the SCANNING drawable set in initialize being an AnimationDrawable.
        if (scanState == ScanState.SCANNING) {
            ImageView iconView = findViewById(R.id.ble_icon);
            ((AnimationDrawable) iconView.getDrawable()).start();
        }
    }

    public BleDeviceScanResultImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BleDeviceScanResultImage(Context context) {
        super(context);
        initView();
    }
}
