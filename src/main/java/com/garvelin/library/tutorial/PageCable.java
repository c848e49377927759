/*
 * Drives the cable page of the tutorial: it inflates its layout, wires the sync button and plays
 * enter and exit animations. While shown, it listens to TransportStatusReceiver and feeds the sync
 * button's image whether the chosen meter and the audio transport are both available. A sync
 * button tap opens the meter selection dialog, launches a device tutorial, broadcasts a sync start
 * or re-checks for a new USB meter, depending on the activity's selected device. animateIn
 * registers the listener and animateOut removes it through cleanUp, so the two calls must pair up.
 */
package com.garvelin.library.tutorial;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.activity.SyncTutorialActivity;
import com.garvelin.library.adapter.MeterListAdapter;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.SyncButton;
import com.garvelin.library.utilities.DialogUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import app.preferences.AppPreferences;

import com.annimon.stream.function.Predicate;

/**
 * Implements MeterSelectedListener so the selection dialog can report back, and
 * TransportStateChangeListener so transport changes reach onTransportStateChange.
 */
public class PageCable extends AnimatedLinearLayout implements MeterListAdapter.MeterSelectedListener, TransportStatusReceiver.TransportStateChangeListener
{
	private static final long serialVersionUID = -3728438840493129585L;

	/**
	 * View references are transient, keeping them out of Java serialization; initView fills them.
	 */
	private transient GarvelinTextView lblHeading;
	private transient GarvelinTextView lblSubheading;
	private transient ImageView imgPluginCable;
	private transient SyncButton syncButton;
	/**
	 * Filter for which meters are offered, handed both to the selection dialog and to the sync
	 * button.
	 */
	private transient Predicate<SyncDeviceType> mMeterListPredicate;
	/**
	 * Held so meterSelected can dismiss the dialog opened from the no-new-meter callback.
	 */
	private transient AlertDialog meterSelectionDialog;

	/**
	 * The hosting activity; initView casts getContext() to it, so this page only works inside an
	 * MsbTutorialActivity.
	 */
	private transient MsbTutorialActivity mActivity;
	
	public PageCable(Context context)
	{
		super(context);
	}

	public PageCable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PageCable(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Builds the meter's tutorial through SyncTutorialFactory and starts SyncTutorialActivity with
	 * it as the "tutorial" extra; the result comes back to the activity under request code 9. The
	 * sync button path passes false for entireTutorial.
	 */
	private void launchTutorialIntent(SyncDeviceType meter, boolean entireTutorial) 
	{
		Intent intent = new Intent(mActivity, SyncTutorialActivity.class);
		SyncTutorial tutorial = null;
		
		// Unsupported-meter and unsupported-transport failures are both printed and logged to
		// Crashlytics the same way.
		try {
			tutorial = SyncTutorialFactory.buildTutorial(meter, entireTutorial, mActivity);
		}
		catch (MeterNotSupportedException e) {
			e.printStackTrace();
			EventLogging.logCrashlyticsException(e);
		}
		catch (TransportNotSupportedException e) {
			e.printStackTrace();
			EventLogging.logCrashlyticsException(e);
		}
		
		intent.putExtra("tutorial", tutorial);
		mActivity.startActivityForResult(intent, 9);		
	}

	@Override
	public void animateIn()
	{
		// Registering here and removing in cleanUp limits onTransportStateChange calls to the time
		// the page is shown.
		TransportStatusReceiver.getInstance().addListener(this);
		syncButton.update(true);

		lblHeading.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		lblSubheading.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_RIGHT));
		imgPluginCable.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		syncButton.startAnimation(getInAnimation(AnimationFactory.Tag.ENTER_FROM_BOTTOM));
	}

	@Override
	public void animateOut()
	{
		// Unregisters before the exit animation starts, so transport changes during the animation
		// are ignored.
		cleanUp();

		lblHeading.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT));
		lblSubheading.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_RIGHT));
		imgPluginCable.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		syncButton.startAnimation(getOutAnimation(AnimationFactory.Tag.ENTER_FROM_BOTTOM));
	}

	@Override
	public void cleanUp()
	{
		TransportStatusReceiver.getInstance().removeListener(this);
	}

	@Override
	protected void initView()
	{
		// Throws ClassCastException if the context is not an MsbTutorialActivity.
		mActivity = (MsbTutorialActivity)this.getContext();
		LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.page_cable, this);

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
			}
		});


		lblHeading = (GarvelinTextView)findViewById(R.id.lblHeading);
		lblSubheading = (GarvelinTextView)findViewById(R.id.lblSubheading);
		imgPluginCable = (ImageView)findViewById(R.id.imgPluginCable);

		syncButton = (SyncButton) findViewById(R.id.sync_button);
		syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action depends on the activity's current device: NO_METER checks for a new
				// USB meter and falls back to the selection dialog, while a set device is synced
				// or shown its tutorial only when available.
				SyncDeviceType meterToSync = mActivity.getSyncDeviceType();
				if (meterToSync == SyncDeviceType.NO_METER) {
					SyncButton.checkForNewUsbMeterAndMakeDialog(mActivity, syncButton, meterToSync, new SyncButton.NoNewMeterListener() {
						@Override
						public void onNoNewMeter() {
							// Stored so meterSelected can dismiss it later.
							meterSelectionDialog = DialogUtility.showMeterSelectionDialog(mActivity, PageCable.this, mMeterListPredicate);
						}
					});
				} else {
					boolean isMeterAvailable = false;
					// check if the desired meter is available
					isMeterAvailable = TransportStatusReceiver.getInstance().isMeterAvailable(meterToSync, mActivity);

					// Example: an available meter whose tutorial preference is on launches the
					// tutorial without syncing; with the preference off, startSync broadcasts and
					// closes the activity.
					if (isMeterAvailable) {
						// show the tutorial first if this meter has one, otherwise sync right away
						if (AppPreferences.doShowTutorialForDevice(mActivity, meterToSync)) {
							launchTutorialIntent(meterToSync, false);
						} else {
							startSync();
						}
					} else {
						// An unavailable meter gets the USB check with no fallback listener, so no
						// selection dialog follows.
						SyncButton.checkForNewUsbMeterAndMakeDialog(mActivity, syncButton, meterToSync, null);
					}
				}
			}
		});

		imgPluginCable.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// Set before the exit listener below is attached, since that step looks up an out
		// animation by tag.
		mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);
		mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);

		setAnimViews(AnimationFactory.Tag.ENTER_FROM_LEFT, new View[]{lblHeading, lblSubheading});
		setAnimViews(AnimationFactory.Tag.ALPHA_SCALE, new View[]{imgPluginCable});
		setAnimViews(AnimationFactory.Tag.ENTER_FROM_BOTTOM, new View[]{syncButton});

		// Navigation back is tied to the end of the image's exit animation, so animateOut both
		// hides the page and, once that animation finishes, moves the pager back.
		getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgPluginCable.setVisibility(View.INVISIBLE);
				mViewPager.goBack();
			}
		});


	}
	

	
	/**
	 * Only dismisses the dialog and refreshes the button; choosing a meter does not start a sync
	 * here.
	 */
	@Override
	public void meterSelected(SyncDeviceType type) {
		// a meter was chosen, dismiss the meter selection dialog
		meterSelectionDialog.dismiss();
		syncButton.update(false);
	}	
	
	@Override
	public void onTransportStateChange()
	{
		// The USB check runs before the NO_METER return, so it happens even when no meter is
		// selected.
		SyncDeviceType meterToSync = mActivity.getSyncDeviceType();

		// check for usb
		syncButton.checkForAndSetNewUsbMeter(meterToSync);

		if (meterToSync == SyncDeviceType.NO_METER) {
			// no meter is currently selected
			return;
		}

		// check for whether a meter and transport are connected and update the sync button
		boolean isMeterAvailable = TransportStatusReceiver.getInstance().isMeterAvailable(meterToSync, mActivity)
				&& TransportStatusReceiver.getInstance().isTransportAvailable(TransportType.AUDIO, mActivity);

		if (syncButton != null) {
			syncButton.setSyncImage(isMeterAvailable);
		}
	}

	@Override
	public void recycle() {
		recycleImageView(imgPluginCable);
	}
	/**
	 * Call only after initView has set syncButton, since the predicate is passed straight on to
	 * it.
	 */
	public void setMeterListPredicate(Predicate<SyncDeviceType> mMeterListPredicate) {
		this.mMeterListPredicate = mMeterListPredicate;
		syncButton.setMeterListPredicate(mMeterListPredicate);
	}
	
	/**
	 * Sync itself is left to whatever receives this broadcast; the activity finishes right after
	 * sending it.
	 */
	public void startSync() 
	{
		// broadcast the sync action and close the screen
		Intent intent = new Intent();
		intent.setAction("garvelin_action_start_sync");
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}

}
