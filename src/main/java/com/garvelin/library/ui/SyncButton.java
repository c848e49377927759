/*
 * Wraps an inner button that shows sync readiness for the stored device type. It has a bold top
 * line (ready or not ready), a smaller bottom line (the device name or a prompt to select one) and
 * an on/off icon on the right. update refreshes the text and then the enabled state, which comes
 * from TransportStatusReceiver, and can also probe USB. A newly detected meter goes either to a
 * predicate through the instance method or to a yes/no dialog through the static method. Click
 * listeners set on this view are forwarded to the inner button.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.library.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import com.annimon.stream.function.Predicate;

public class SyncButton extends LinearLayout {

    private Button mButton;
    private SyncDeviceType mType;
    private String mTopText;
    private String mBottomText;
    private Context mContext;
    /**
     * Receives a newly detected USB meter from checkForAndSetNewUsbMeter; its boolean result is
     * ignored.
     */
    private Predicate<SyncDeviceType> mMeterListPredicate;
    
    public SyncButton(Context context)
    {
        super(context);
        initView();
    }

    public SyncButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SyncButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    public interface NoNewMeterListener {
    	// called if another usb meter is not detected
    	void onNoNewMeter();
    }

    private void checkForAndSetNewUsbMeter() {
    	checkForAndSetNewUsbMeter(mType);
    }

    /**
     * Acts only when detection finds a meter that is neither NO_METER nor oldMeter; with a null
     * predicate nothing happens, and no dialog is shown either way.
     */
    public void checkForAndSetNewUsbMeter(SyncDeviceType oldMeter) {
    	SyncDeviceType newMeter = UsbHelper.getInstance().detectAndSetSupportedDevice();
    	if ((newMeter != SyncDeviceType.NO_METER) && (newMeter != oldMeter)) {
    		if (mMeterListPredicate != null) {
				mMeterListPredicate.test(newMeter);
    		}
    	}
    }

    /**
     * Synchronized on the class, so concurrent calls run detection one at a time; show returns
     * without waiting for the user. With no new meter, the listener is called at once.
     */
    public static synchronized void checkForNewUsbMeterAndMakeDialog(Context ctx, final SyncButton button, SyncDeviceType oldMeter, final NoNewMeterListener listener) {
    	SyncDeviceType newMeter = UsbHelper.getInstance().detectAndSetSupportedDevice();
        if((newMeter != oldMeter) && (newMeter != SyncDeviceType.NO_METER)){
            String meterString = ctx.getResources().getString(newMeter.displayNameResourceId);
            // build message with device name
            String message = String.format(ctx.getResources().getString(R.string.usb_meter_detected),meterString);

            AlertDialog newMeterDetectedAlert = new AlertDialog.Builder(ctx)
                    .setMessage(message)
                    .setNegativeButton(R.string.no, listener == null ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	listener.onNoNewMeter();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Re-reads the stored type's availability and redraws the button.
                        	if (button != null) button.setSyncImage();
                        }
                    })
                    .create();

            newMeterDetectedAlert.show();
        } else {
        	if (listener != null) listener.onNoNewMeter();
        }
    }

    private void initView() {
        mContext = this.getContext();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sync_button, this);
        mButton = (Button) findViewById(R.id.btnSync);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        // Clicks land on the inner button, so the listener goes there and the outer layout gets
        // none.
        mButton.setOnClickListener(listener);
    }

    public void setSyncDeviceType(SyncDeviceType syncDeviceType)
    {
        mType = syncDeviceType;
    }

    private void setSyncImage()
    {
        // With NO_METER, the enabled state and icon are left as they were.
        if(mType != SyncDeviceType.NO_METER){
            setSyncImage(TransportStatusReceiver.getInstance().isMeterAvailable(mType, mContext));
        }
    }

    public void setSyncImage(boolean status)
    {
        // The button is disabled while the meter is unavailable.
        this.mButton.setEnabled(status);
        if(status)
        {
            mTopText = mContext.getResources().getString(R.string.ready_to_sync_button);
            mButton.setCompoundDrawablesWithIntrinsicBounds(null,null,this.getResources().getDrawable(R.drawable.icon_sync_on),null);
        }
        else
        {
            mTopText = mContext.getResources().getString(R.string.not_ready_to_sync_button);
            mButton.setCompoundDrawablesWithIntrinsicBounds(null,null,this.getResources().getDrawable(R.drawable.icon_sync_off),null);
        }
        updateMeterText();

    }

    public void updateMeterText()
    {
        // NO_METER forces the not-ready top text even after setSyncImage(true), and the bottom
        // line asks for a device.
        if(mType != SyncDeviceType.NO_METER)
            mBottomText = mContext.getResources().getString(mType.displayNameResourceId);
        else{
            mTopText = mContext.getResources().getString(R.string.not_ready_to_sync_button);
            mBottomText = mContext.getResources().getString(R.string.select_a_device);
        }
        updateLabel();
    }

    /**
     * Text is set first so that NO_METER still shows its prompt, since setSyncImage then skips;
     * for other types setSyncImage redraws both lines. With checkMeter, the stored type is the
     * baseline that detection compares against.
     */
    public void update(boolean checkMeter) {
        updateMeterText();
        setSyncImage();
        if (checkMeter) {
            checkForAndSetNewUsbMeter();
        }
    }
    
    private void updateLabel()
    {
        // The top line is bold and the bottom line plain, separated by a line break.
        mButton.setText(Html.fromHtml("<font size=\"20\"><b>" + mTopText +  "</b></font><br />"
                +"<font size=\"18\">"+ mBottomText +"</font>"));
    }
    
    public void setMeterListPredicate(Predicate<SyncDeviceType> meterListPredicate) {
    	mMeterListPredicate = meterListPredicate;
    }
}
