/*
 * Shows a tutorial page that asks whether the meter's clock should be set automatically. initView
 * takes the device type from the hosting ReadyToSyncActivity, inflates the layout and puts the
 * device's display name into the HTML subtext. It then wires two controls: the link stores false
 * and the action button stores true through SyncDeviceStorageManager, and both then move the
 * activity to its next page. animateOut sends the pager back; animateIn, cleanUp and recycle do
 * nothing.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;

import com.garvelin.library.R;
import com.garvelin.library.activity.ReadyToSyncActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class PageAutoSetMeterTime extends AnimatedLinearLayout {
    private transient Button mActionButton;
    private transient ReadyToSyncActivity mActivity;
    private transient GarvelinTextView mNoAutoTimeLink;
    private transient GarvelinTextView mSubText;
    private SyncDeviceType mSyncDeviceType;

    public PageAutoSetMeterTime(Context context) {
        super(context);
    }

    @Override
    public void animateIn() {
    }

    @Override
    public void animateOut() {
        mViewPager.goBack();
    }

    @Override
    protected void initView() {
        // The cast throws ClassCastException if the page is inflated in any other activity type.
        mActivity = (ReadyToSyncActivity) getContext();
        mSyncDeviceType = mActivity.getSyncDeviceType();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_auto_set_meter_time, this);

        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        });

        mSubText = findViewById(R.id.sub_text);
        // The display name fills the format argument of the auto_meter_time resource; the result
        // is parsed as HTML below so markup in the string is rendered.
        String setTimeString = String.format(getResources().getString(R.string.auto_meter_time, getResources().getString(mSyncDeviceType.displayNameResourceId)));
        mSubText.setText(Html.fromHtml(setTimeString));

        mNoAutoTimeLink = findViewById(R.id.no_auto_time_link);
        mNoAutoTimeLink.setOnClickListener(view -> {
                    // The choice is stored before the page advances; this link records false, and
                    // the action button below records true for the same device.
                    SyncDeviceStorageManager.addToAutoMeterTimeDevices(mActivity, mSyncDeviceType, false);
                    mActivity.selectNextPage();
                }
        );
        mActionButton = findViewById(R.id.action_button);
        mActionButton.setOnClickListener(view -> {
                    SyncDeviceStorageManager.addToAutoMeterTimeDevices(mActivity, mSyncDeviceType, true);
                    mActivity.selectNextPage();
                }

        );


    }

        @Override
    public void cleanUp() {

    }

    @Override
    public void recycle() {

    }
}
