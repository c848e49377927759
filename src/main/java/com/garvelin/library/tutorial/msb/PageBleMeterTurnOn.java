/*
 * Shows a tutorial page that asks the user to turn on a Bluetooth meter. initView inflates the
 * layout, gets the Bluetooth adapter, builds standard and reversed animation maps and binds views
 * to animation tags. The Next button leaves the page only when there is no adapter or Bluetooth is
 * already on; otherwise it asks for Bluetooth to be enabled and stays. Leaving runs the
 * out-animations, and the end of the subheading's fade-out hides the subheading and image and
 * moves the pager forward, so forward navigation depends on that animation completing.
 */
package com.garvelin.library.tutorial.msb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.AnimationFactory.Tag;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.PermissionsUtil;

public class PageBleMeterTurnOn extends AnimatedLinearLayout {

  private static final String ENTER_FROM_RIGHT_DELAYED = "EnterFromRightDelayed";
  private static final long serialVersionUID = -2630293113302939459L;
  
  private transient Button btnNext;
  private transient ImageView imgBleMeter;
  private transient GarvelinTextView lblHeading;
  private transient GarvelinTextView lblSubheading;

  private transient MsbTutorialActivity mActivity;
  /**
   * Null when the device has no Bluetooth hardware, since BluetoothManager.getAdapter returns null
   * then; the Next handler treats that like Bluetooth being on.
   */
  private transient BluetoothAdapter mBluetoothAdapter;

  public PageBleMeterTurnOn(Context context) {
      super(context);
  }

  public PageBleMeterTurnOn(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public PageBleMeterTurnOn(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }

  @Override
  public void animateIn() {
    lblHeading.startAnimation(getInAnimation(Tag.ENTER_FROM_LEFT));
    lblSubheading.startAnimation(getInAnimation(Tag.ALPHA));
    imgBleMeter.startAnimation(getInAnimation(Tag.ALPHA_SCALE));
  }

  @Override
  public void animateOut() {
    cleanUp();
    
    lblHeading.startAnimation(getOutAnimation(Tag.ENTER_FROM_LEFT));
    // This ALPHA out-animation is the one given a listener in initView, so its end is what
    // advances the pager.
    lblSubheading.startAnimation(getOutAnimation(Tag.ALPHA));
    imgBleMeter.startAnimation(getOutAnimation(Tag.ALPHA_SCALE));
    btnNext.startAnimation(getOutAnimation(Tag.ENTER_FROM_BOTTOM));
  }

  @Override
  public void cleanUp() {
    // nothing to clean up
  }

  @Override
  protected void initView() {
    mActivity = (MsbTutorialActivity) getContext();
    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.page_ble_meter_turn_on, this);

    BluetoothManager btManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = btManager.getAdapter();

    lblHeading = (GarvelinTextView) findViewById(R.id.lblHeading);
    lblSubheading = (GarvelinTextView) findViewById(R.id.lblSubheading);
    imgBleMeter = (ImageView) findViewById(R.id.imgBleMeter);

    // The image starts hidden, and it is hidden again after leaving so that it does not show
    // before the next in-animation.
    imgBleMeter.setVisibility(INVISIBLE);

    // Both maps must exist before getOutAnimation is called below to attach the listener.
    mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);
    mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);

    setAnimViews(Tag.ENTER_FROM_RIGHT, new View[]{lblHeading});
    setAnimViews(Tag.ALPHA, new View[]{lblSubheading});
    setAnimViews(Tag.ALPHA_SCALE, new View[]{imgBleMeter});
    setAnimViews(Tag.ENTER_FROM_BOTTOM, new View[]{btnNext});
    
    // Only the subheading's fade-out drives navigation; no other out-animation gets a listener
    // here.
    Animation subheadingOutAnimation = getOutAnimation(Tag.ALPHA);
    subheadingOutAnimation.setAnimationListener(new AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        // The post defers hiding the views and goForward to a later pass of the view's UI message
        // queue, after this animation callback returns.
        post(() -> {
            lblSubheading.setVisibility(INVISIBLE);
            imgBleMeter.setVisibility(INVISIBLE);
            mViewPager.goForward();
        });
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });

    btnNext = (Button) findViewById(R.id.btnNext);
    btnNext.setOnClickListener((View v) -> {
            // A null adapter means there is no Bluetooth hardware to enable, so the page advances
            // anyway.
            if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
                animateOut();
            } else {
                // The handler does not advance here; the user must tap Next again once Bluetooth
                // is on.
                PermissionsUtil.INSTANCE.requestEnableBluetooth(mActivity);
            }
        }
    );    
  }

  @Override
  public void recycle() {
    // Only the meter image is passed to recycleImageView.
    recycleImageView(imgBleMeter);
  }
}
