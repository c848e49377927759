/*
 * Runs the meter search page: it plays the entry animations, starts a BLE pairing search when the
 * meter image finishes scaling in, and leaves through its exit animations. When the bottom
 * button's exit animation ends, the page calls the activity's back, scan-success or scan-fail
 * handler. The cancel button and the pairing callback write mCanceled and mBleScanResult, and the
 * exit listener reads them to pick the route. animateIn must run before the image's ALPHA_SCALE
 * entry animation ends, because that end uses the BlePairingUtility that animateIn creates.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.ble.BlePairingUtility;
import com.garvelin.devicesync.ble.BleSyncService;
import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.AnimationFactory.Tag;
import com.garvelin.library.ui.GarvelinTextView;

import static com.garvelin.library.ui.AnimationFactory.createReversedStandardAnimationsMap;
import static com.garvelin.library.ui.AnimationFactory.createStandardAnimationsMap;

/**
 * On this page, we tell user that we are scanning for a meter
 */
public class PageBleScan extends AnimatedLinearLayout {
    private static final long serialVersionUID = 8037738436340587627L;

    /**
     * A new utility is created on every animateIn and is null before the first one, which is why
     * removePairingListener checks it.
     */
    private transient BlePairingUtility mBlePairingUtility;

    //Views
    private transient MsbTutorialActivity mActivity;
    private transient ImageView imgMeterSyncBlue;
    private transient GarvelinTextView lblHeading;
    private transient Button btnCancel;
    /**
     * The cancel button sets this to true and the pairing callback resets it to false; it is read
     * only after the exit animation, where it takes priority over the scan result.
     */
    private boolean mCanceled;
    /**
     * Holds the success flag from the last pairing callback and chooses between selectScanSuccess
     * and selectScanFail when the page is not canceled.
     */
    private boolean mBleScanResult;

    public PageBleScan(Context context) { super(context); }

    public PageBleScan(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageBleScan(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        // The page must be hosted by MsbTutorialActivity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (MsbTutorialActivity)getContext();
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_ble_scan, this);


        getViewTreeObserver().addOnGlobalLayoutListener(() -> {});

        lblHeading = findViewById(R.id.lblHeading);
        imgMeterSyncBlue = findViewById(R.id.imgMeterSyncBlue);
        // Hidden until its scale-in animation starts, so it does not sit fully drawn before
        // appearing.
        imgMeterSyncBlue.setVisibility(View.INVISIBLE);

        mInAnimations = createStandardAnimationsMap(mActivity);
        mOutAnimations = createReversedStandardAnimationsMap(mActivity);

        btnCancel = findViewById(R.id.btnCancel);

        // The flag is set before animateOut because the exit listener reads it when the bottom
        // button's out-animation ends; the pairing listener is detached first.
        btnCancel.setOnClickListener((View v) -> {
            mCanceled = true;
            removePairingListener();
            animateOut();
        });

        // The empty listener makes the image clickable, so it takes taps itself.
        imgMeterSyncBlue.setOnClickListener((View v) -> {});

        //set up animations
        setAnimViews(Tag.ENTER_FROM_LEFT, new View[]{lblHeading});
        // The image runs the ALPHA_SCALE animation, and the end of its in-animation is what starts
        // the search.
        setAnimViews(Tag.ALPHA_SCALE, new View[]{imgMeterSyncBlue});
        setAnimViews(Tag.ENTER_FROM_BOTTOM, new View[]{btnCancel});

        //wait for last animation to finish, then scan for a meter
        getInAnimation(Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Undoes the INVISIBLE set in initView at the moment the scale-in begins.
                imgMeterSyncBlue.setVisibility(View.VISIBLE);
            }

            // Starts the image's frame animation if its drawable is an AnimationDrawable, then
            // starts the search, which needs mBlePairingUtility to be non-null.
            @Override
            public void onAnimationEnd(Animation animation) {
                //animate the metersyncblue becoming active
                if (imgMeterSyncBlue.getDrawable() instanceof AnimationDrawable)
                   ((AnimationDrawable)imgMeterSyncBlue.getDrawable()).start();

                //do search for meter
                mBlePairingUtility.pairMeterSyncBlue();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        //after animation out, do what we were doing
        getOutAnimation(Tag.ENTER_FROM_BOTTOM).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            // Only the bottom button's out-animation drives navigation, so a new exit animation
            // must end here too. Example: a canceled page goes back; otherwise success true gives
            // selectScanSuccess and false gives selectScanFail.
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers the activity call until the animation callback has returned.
                post(() -> {
                    if(mCanceled) mActivity.onBackPressed();
                    else {
                        if(mBleScanResult) mActivity.selectScanSuccess();
                        else mActivity.selectScanFail();
                    }
                });
            }
        });
    }

    @Override
    public void cleanUp() {}

    @Override
    public void recycle() {
        recycleImageView(imgMeterSyncBlue);
    }

    @Override
    public void animateIn() {
        Log.d("fd", "BLEREFACTOR Creating BlePairingUtility from PageBleScan");
        // The callback clears the cancel flag, stores the result, warns when more than one device
        // answered, and then posts animateOut. The page leaves even while the warning dialog is
        // showing.
        mBlePairingUtility =new BlePairingUtility(mActivity, null, (success, result, testSerial) -> {
            mCanceled = false;
            PageBleScan.this.mBleScanResult = success;

            // The dialog's OK button only dismisses it; the route is still chosen from success
            // alone.
            if (result == BleSyncService.PairingResult.MORE_THAN_ONE_DEVICE_FOUND)
                new AlertDialog.Builder(PageBleScan.this.mActivity)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.found_more_blue)
                    .setPositiveButton(R.string.ok, (DialogInterface dialog, int id) -> {})
                    .show();

            //go to next page
            post(PageBleScan.this::animateOut);
        });

        // Stops any frame animation left from an earlier pass, so it restarts only when the
        // scale-in ends.
        if (imgMeterSyncBlue.getDrawable() instanceof AnimationDrawable)
            ((AnimationDrawable)imgMeterSyncBlue.getDrawable()).stop();

        // The three entry animations start together; only the image's animation has a listener
        // that starts the search.
        lblHeading.startAnimation(getInAnimation(Tag.ENTER_FROM_LEFT));
        imgMeterSyncBlue.startAnimation(getInAnimation(Tag.ALPHA_SCALE));
        btnCancel.startAnimation(getInAnimation(Tag.ENTER_FROM_BOTTOM));
    }

    @Override
    public void animateOut() {
        cleanUp();

        // The image is hidden at once rather than waiting for its reversed animation.
        imgMeterSyncBlue.setVisibility(View.INVISIBLE);

        lblHeading.startAnimation(getOutAnimation(Tag.ENTER_FROM_LEFT));
        imgMeterSyncBlue.startAnimation(getOutAnimation(Tag.ALPHA_SCALE));
        btnCancel.startAnimation(getOutAnimation(Tag.ENTER_FROM_BOTTOM));
    }

    /**
     * Can be called at any time, including before animateIn has created the utility.
     */
    public void removePairingListener() {
        if (mBlePairingUtility != null)
            mBlePairingUtility.removeListener();
    }
}
