/*
 * Shows the choice between a Bluetooth path and a cable path, plus a button that opens the buy
 * screen. Tapping the Bluetooth side first checks BLE availability, then plays the exit
 * animations; when the ALPHA exit animation ends, the page calls selectBlue or selectCable on the
 * activity according to mBleSelected. Tapping the cable side skips the animations, stores false as
 * the first-sync value for mType, broadcasts the start-sync action and finishes the activity. Each
 * side's image, heading, subheading and the heading's parent view share one click listener.
 */
package com.garvelin.library.tutorial;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.ble.BleScanner;
import com.garvelin.library.R;
import com.garvelin.library.activity.AnimatedTutorialActivity;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.BleUnavailableException;

public class PageSelectAdapter extends AnimatedLinearLayout {
	private static final long serialVersionUID = 3526194654429853671L;

	private transient GarvelinTextView lblHeading1;
	private transient GarvelinTextView lblHeading2;
	private transient GarvelinTextView lblSubheading1;
	private transient GarvelinTextView lblSubheading2;
	private transient ImageView imgMeterSyncBlue;
	private transient ImageView imgMeterSyncCable;
	private transient ImageView imgDivider;
	private transient Button btnDontHaveOneYet;
	private transient MsbTutorialActivity mActivity;
	/**
	 * Set only by the constructor taking a SyncDeviceType, the other constructors leave it null;
	 * it is read when the cable side is tapped.
	 */
	private SyncDeviceType mType;

	/**
	 * Set by a Bluetooth tap and read when the exit animation ends, choosing selectBlue over
	 * selectCable; it is never reset.
	 */
	private boolean mBleSelected;
	private boolean mBleMeterSelected;

	public PageSelectAdapter(Context context) {
		super(context);
	}

	public PageSelectAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSelectAdapter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageSelectAdapter(Context context, SyncDeviceType type) {
		super(context);
		mType = type;
	}

	@Override
	public void animateIn()
	{
		lblHeading1.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		lblHeading2.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		imgDivider.startAnimation(getInAnimation(AnimationFactory.Tag.SCALE_CENTER));
		imgMeterSyncBlue.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeterSyncCable.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		lblSubheading1.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA));
		lblSubheading2.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA));
		btnDontHaveOneYet.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_BOTTOM));
	}

	@Override
	public void animateOut()
	{
		lblHeading1.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		lblHeading2.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		imgDivider.startAnimation(getOutAnimation(AnimationFactory.Tag.SCALE_CENTER));
		imgMeterSyncBlue.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeterSyncCable.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		lblSubheading1.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA));
		lblSubheading2.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA));
		btnDontHaveOneYet.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_BOTTOM));
	}

	@Override
	public void cleanUp() {
		// nothing to do for this one
	}

	@Override
	protected void initView() {
		// Requires an MsbTutorialActivity context, both for this cast and for the selectBlue and
		// selectCable calls later.
		mActivity = (MsbTutorialActivity) getContext();
		LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.page_select_adapter, this);

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			}
		});

		lblHeading1 = (GarvelinTextView)findViewById(R.id.lblHeading1);
		lblHeading2 = (GarvelinTextView)findViewById(R.id.lblHeading2);
		lblSubheading1 = (GarvelinTextView)findViewById(R.id.lblSubheading1);
		lblSubheading2 = (GarvelinTextView)findViewById(R.id.lblSubheading2);
		imgMeterSyncBlue = (ImageView)findViewById(R.id.imgMeterSyncBlue);
		imgMeterSyncCable = (ImageView)findViewById(R.id.imgMeterSyncCable);
		imgDivider = (ImageView)findViewById(R.id.imgDivider);

		btnDontHaveOneYet = (Button)findViewById(R.id.btnDontHaveOneYet);
		btnDontHaveOneYet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatedTutorialActivity.launchBuyScreen(mActivity);
			}
		});

		OnClickListener bleClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If isBleAvailable returns false without throwing, the tap does nothing; only
				// BleUnavailableException leads to a dialog.
				try {
					if (BleScanner.isBleAvailable(mActivity)) {
						// Set before animateOut so the end listener below routes to selectBlue.
						mBleSelected = true;
						animateOut();
					}
				} catch (BleUnavailableException e) {
					// The dialog is built on the UI thread through runOnUiThread, with an OK
					// button that only closes it.
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							new AlertDialog.Builder(mActivity)
									.setMessage(R.string.ble_unavailable)
									.setPositiveButton(getResources().getString(R.string.ok), null).show();
						}
					});
				}
			}
		};
		// The heading's parent view gets the listener too, so any part of the Bluetooth row starts
		// that path.
		imgMeterSyncBlue.setOnClickListener(bleClickListener);
		lblHeading1.setOnClickListener(bleClickListener);
		lblSubheading1.setOnClickListener(bleClickListener);
		((View) lblHeading1.getParent()).setOnClickListener(bleClickListener);

		OnClickListener syncClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores false as the first-sync value for mType before broadcasting.
				SyncDeviceStorageManager.putFirstSync(mActivity, mType, false);

				Intent intent = new Intent();
				// Same start-sync broadcast as the cable page; the activity closes without playing
				// exit animations, so this tap never reaches selectCable.
				intent.setAction("garvelin_action_start_sync");
				mActivity.sendBroadcast(intent);
				mActivity.finish();
			}
		};
		imgMeterSyncCable.setOnClickListener(syncClickListener);
		lblHeading2.setOnClickListener(syncClickListener);
		lblSubheading2.setOnClickListener(syncClickListener);
		((View) lblHeading2.getParent()).setOnClickListener(syncClickListener);

		OnClickListener bleMeterClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (BleScanner.isBleAvailable(mActivity)) {
						mBleMeterSelected = true;
						animateOut();
					}
				} catch (BleUnavailableException e) {
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							new AlertDialog.Builder(mActivity)
									.setMessage(R.string.ble_unavailable)
									.setPositiveButton(getResources().getString(R.string.ok), null).show();
						}
					});
				}
			}
		};

		
		// initialize animations to use the page transition animations
		mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);
		mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);
		
		setAnimViews(AnimationFactory.Tag.ENTER_FROM_RIGHT, new View[]{lblHeading1, lblHeading2});
		setAnimViews(AnimationFactory.Tag.SCALE_CENTER, new View[]{imgDivider});
		setAnimViews(AnimationFactory.Tag.ALPHA_SCALE, new View[]{imgMeterSyncBlue, imgMeterSyncCable});
		setAnimViews(AnimationFactory.Tag.ALPHA, new View[]{lblSubheading1, lblSubheading2});
		setAnimViews(AnimationFactory.Tag.ENTER_FROM_BOTTOM, new View[]{btnDontHaveOneYet});

		// Only the ALPHA exit animation carries the listener, and it plays on both subheadings.
		// Example: a Bluetooth tap sets mBleSelected, animateOut runs, and on end selectBlue is
		// called; any other exit ends in selectCable.
		getOutAnimation(AnimationFactory.Tag.ALPHA).setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the subheadings keeps them from showing again once the animation stops.
				lblSubheading1.setVisibility(View.INVISIBLE);
				lblSubheading2.setVisibility(View.INVISIBLE);

				if (mBleSelected) {
					mActivity.selectBlue();
				} else {
					mActivity.selectCable();
				}
			}
		});
	}

	@Override
	public void recycle() {
		// Recycles the three image views.
		recycleImageView(imgDivider);
		recycleImageView(imgMeterSyncBlue);
		recycleImageView(imgMeterSyncCable);
	}
}
