/*
 * Shows the USB cable page for one device: the subheading names the device's cable type and
 * display name, and the image shows that cable. Buy Now opens the buy screen, and Continue hides
 * the subheading and then runs a runnable supplied by the owner through setContinueButtonRunnable.
 * animateIn, animateOut and cleanUp do nothing visible.
 */
package com.garvelin.library.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.activity.AnimatedTutorialActivity;
import com.garvelin.library.activity.MsbTutorialActivity;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class PageUsbCable extends AnimatedLinearLayout
{
	private static final long serialVersionUID = 8884378877918365519L;

	private GarvelinTextView lblSubheading;
	private transient ImageView imgUsbCable;
	private MsbTutorialActivity mActivity;
	private transient Button btnBuyNow;
	private transient Button btnContinue;
	private transient Runnable mContinueButtonRunnable;
	private SyncDeviceType mDevice;

	/**
	 * Private, so every instance must be built through the public constructor that takes a device.
	 */
	private PageUsbCable(Context context) {
		super(context);
	}

	@Override
	public void cleanUp()
	{
	}

	@Override
	public void animateIn()
	{
	}

	@Override
	public void animateOut()
	{
		cleanUp();
	}

	@Override
	protected void initView()
	{
		mActivity = (MsbTutorialActivity)this.getContext();
		LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.page_usb_cable, this);

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
			}
		});

		lblSubheading = (GarvelinTextView)findViewById(R.id.lblSubheading);

		btnBuyNow = (Button)findViewById(R.id.btnBuyNow);
		btnBuyNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimatedTutorialActivity.launchBuyScreen(getContext());
			}
		});

		btnContinue = (Button)findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posted to the view's message queue so it runs after the click handling returns;
				// mContinueButtonRunnable must be set by then, or run() throws
				// NullPointerException.
				post(new Runnable() {
					@Override
					public void run() {
						lblSubheading.setVisibility(View.INVISIBLE);
						mContinueButtonRunnable.run();
					}
				});
			}
		});
		
		imgUsbCable = (ImageView)findViewById(R.id.imgUsbCable);
	}

	@Override
	public void recycle() {
		// nothing to recycle
	}

	public PageUsbCable(Context context, SyncDeviceType device) {
		// Relies on initView having set lblSubheading and imgUsbCable by the time this(context)
		// returns.
		this(context);
		mDevice = device;

		// The format string gets the cable type's text as its first argument and the device's
		// display name as its second.
		lblSubheading.setText(String.format(getContext().getString(R.string.usb_cable_subheader),
				getContext().getString(mDevice.getCableType().textResId), getContext().getString(mDevice.displayNameResourceId)));
		imgUsbCable.setImageResource(mDevice.getCableType().largeResId);
	}

	/**
	 * Must be called before the Continue button is tapped, since the posted task runs this
	 * runnable without a null check.
	 */
	public void setContinueButtonRunnable(Runnable continueButtonRunnable) {
		this.mContinueButtonRunnable = continueButtonRunnable;
	}
}
