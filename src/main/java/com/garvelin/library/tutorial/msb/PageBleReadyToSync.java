/*
 * Shows a tutorial page for a Bluetooth meter that is ready to sync: the meter chosen in
 * ReadyToSyncActivity, a status picture and a sync button. Between animateIn and cleanUp it
 * listens to TransportStatusReceiver and sets the sync button's image from meter availability,
 * unless availability is set to be ignored. In kiosk mode the sync button posts a sync runnable
 * supplied by the host; outside kiosk mode it finishes the activity with RESULT_OK. The hidden
 * not-your-meter button opens a meter selection dialog, and a choice there re-reads the activity's
 * device type. setMeterListPredicate must be called only after initView, because it uses the sync
 * button.
 */
package com.garvelin.library.tutorial.msb;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.ble.BlePairingUtility;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.library.R;
import com.garvelin.library.activity.ReadyToSyncActivity;
import com.garvelin.library.adapter.MeterListAdapter;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.AnimationFactory.Tag;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.SyncButton;
import com.garvelin.library.utilities.DialogUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import app.preferences.AppPreferences;

import com.annimon.stream.function.Predicate;

public class PageBleReadyToSync extends AnimatedLinearLayout implements MeterListAdapter.MeterSelectedListener, TransportStatusReceiver.TransportStateChangeListener {

  private static final long serialVersionUID = 7985788137710327363L;
  private transient Button btnNotYourMeter;
  public ReadyToSyncActivity.Caller caller;
  private transient ImageView imgMeter;
  private transient ImageView imgSync;
  private transient GarvelinTextView lblHeading;
  private transient GarvelinTextView lblMeter;
  private transient ReadyToSyncActivity mActivity;
  /**
   * When true, transport changes no longer change the sync button's image; the image it already
   * shows is left as it is.
   */
  private boolean mIgnoreTransportAvailability;
  /**
   * Guards against adding the listener twice or removing it when it is absent; being transient, it
   * restarts as false.
   */
  private transient boolean mTransportListenerRegistered;

  private SyncDeviceType mMeter;

  /**
   * Filters which meters the selection dialog offers; null until setMeterListPredicate is called.
   */
  private transient Predicate<SyncDeviceType> mMeterListPredicate;
  /**
   * Null until setSyncRunnable is called, and startSync does nothing while it is null.
   */
  private transient Runnable mSyncRunnable;
  private transient AlertDialog meterSelectionDialog;
  private transient SyncButton syncButton;

  public PageBleReadyToSync(Context context) {
      super(context);
  }

  public PageBleReadyToSync(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public PageBleReadyToSync(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }

  private void startSync() {
    if (mSyncRunnable != null) {
      // Posting runs the sync after the click handler returns, on the view's UI queue, rather than
      // inside it.
      post(mSyncRunnable);
    }
  }

  private void updateMeter() {
    // Reads the type from the activity, not from any argument, so the page shows whatever the
    // activity currently holds.
    mMeter = mActivity.getSyncDeviceType();
    imgMeter.setImageResource(mMeter.iconResourceId);
    lblMeter.setText(mMeter.displayNameResourceId);
    // The first branch wins when the preference check passes with BlePairingUtility::isMscUser;
    // otherwise the picture depends on SyncDeviceType.isAccuChek.
    if (AppPreferences.shouldShowMsbVsMscDialog(getContext(), BlePairingUtility::isMscUser)) {
      imgSync.setImageResource(R.drawable.tutorial_page_ready_on);
    } else {
      if (SyncDeviceType.isAccuChek(mMeter)) {
        imgSync.setImageResource(R.drawable.tutorial_page_ready_msb_accu);
      } else {
        imgSync.setImageResource(R.drawable.readytosync);
      }
    }
    syncButton.setSyncDeviceType(mMeter);
    syncButton.updateMeterText();
  }

  @Override
  public void animateIn() {
    // Registers for transport changes unless already registered. This runs on every tap on the
    // sync image.
    if (!mTransportListenerRegistered) {
      TransportStatusReceiver.getInstance().addListener(this);
      mTransportListenerRegistered = true;
    }
    // Passes true outside kiosk mode and false in it.
    syncButton.update(!AppPreferences.KioskPreferences.isKioskMode(mActivity));
  }

  @Override
  public void animateOut() {
    // Only stops transport updates; going back happens in the ALPHA_SCALE out-animation listener
    // set in initView.
    cleanUp();
  }

  @Override
  public void cleanUp() {
    // stop receiving transport changes until the next animateIn
    if (mTransportListenerRegistered) {
      TransportStatusReceiver.getInstance().removeListener(this);
      mTransportListenerRegistered = false;
    }
  }

  @Override
  protected void initView() {
    mActivity = (ReadyToSyncActivity) getContext();
    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.page_ble_ready_to_sync, this);

    getViewTreeObserver().addOnGlobalLayoutListener(() -> {
    });

    imgMeter = (ImageView) findViewById(R.id.imgMeter);
    lblMeter = (GarvelinTextView) findViewById(R.id.lblMeter);
    lblHeading = (GarvelinTextView) findViewById(R.id.lblHeading);
    imgSync = (ImageView) findViewById(R.id.imgSync);

    mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);
    // The heading is the only view this page binds to the in and out animations.
    Tag view3Tag = Tag.ENTER_FROM_LEFT;
    AnimationFactory.setInViews(getInAnimation(view3Tag), new View[]{lblHeading});

    mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);
    AnimationFactory.setOutViews(getOutAnimation(view3Tag), new View[]{lblHeading});

    // When the meter-image out-animation ends, the pager goes back one page.
    Animation meterImgOutAnimation = getOutAnimation(Tag.ALPHA_SCALE);
    meterImgOutAnimation.setAnimationListener(new AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        mViewPager.goBack();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {

      }
    });

    syncButton = (SyncButton) findViewById(R.id.sync_button);
    // Must run after every view lookup above, because updateMeter writes to imgMeter, lblMeter,
    // imgSync and syncButton.
    updateMeter();

    syncButton.setOnClickListener((View v) -> {
            // In kiosk mode the sync runs in place; otherwise the result goes back to the caller
            // of the activity, which then closes.
            if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
                startSync();
            } else {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        }
    );
    // The button starts showing the meter as available until the first transport change reports
    // otherwise.
    syncButton.setSyncImage(true);
    imgSync.setOnClickListener(v -> {
        animateIn(); // replay the animations
      }
    );

    btnNotYourMeter = (Button) findViewById(R.id.btnNotYourMeter);
    btnNotYourMeter.setOnClickListener((View v) -> {
            // show a dialog with options to change the selected meter to something else
            meterSelectionDialog = DialogUtility.showMeterSelectionDialog(mActivity, PageBleReadyToSync.this, mMeterListPredicate, !AppPreferences.KioskPreferences.isKioskMode(mActivity));
        }
    );

    // Hidden from the start even though its click listener is wired above.
    btnNotYourMeter.setVisibility(INVISIBLE);
  }

  @Override
  public void meterSelected(SyncDeviceType newMeter) {
    // meterSelectionDialog is set by the not-your-meter click handler; the newMeter argument is
    // not read, because updateMeter takes the type from the activity.
    meterSelectionDialog.dismiss();
    updateMeter();
  }

  @Override
  public void onTransportStateChange() {
    SyncDeviceType meter = mActivity.getSyncDeviceType();
    // Outside kiosk mode the button first checks for a new USB meter before availability is
    // evaluated.
    if (!AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
        syncButton.checkForAndSetNewUsbMeter(meter);
    }
    // NO_METER skips the availability check, so the sync image keeps its previous state.
    if (meter != SyncDeviceType.NO_METER) {
      boolean meterAvailable = TransportStatusReceiver.getInstance().isMeterAvailable(meter, mActivity);
      if (syncButton != null && !mIgnoreTransportAvailability) {
          syncButton.setSyncImage(meterAvailable);
      }
    }
  }

  @Override
  public void recycle() {
    recycleImageView(imgSync);
  }

  private final boolean mBlePeripheralAvailable = true;

  public void setIgnoreTransportAvailability(boolean ignore) {
    // Affects only later transport changes; the image currently shown is not reset.
    mIgnoreTransportAvailability = ignore;

  }

  public void setMeterListPredicate(Predicate<SyncDeviceType> predicate) {
    mMeterListPredicate = predicate;
    // syncButton is assigned in initView, so calling this earlier throws NullPointerException; the
    // stored copy is what the selection dialog receives.
    syncButton.setMeterListPredicate(predicate);
  }

  public void setSyncRunnable(Runnable runnable) {
    // Replaces any earlier runnable; passing null makes the kiosk sync tap do nothing.
    mSyncRunnable = runnable;
  }
}
