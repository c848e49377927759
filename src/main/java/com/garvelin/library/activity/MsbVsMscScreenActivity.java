/*
 * Offers a choice between a Bluetooth meter link and a cable adapter, and finishes with a result
 * code the launching screen can read: 201 for Bluetooth, 202 for cable, RESULT_CANCELED on back.
 * The Bluetooth choice finishes only when BleScanner reports BLE as available, and shows an alert
 * when the check throws BleUnavailableException. The cable choice first stores a false first-sync
 * flag for the device type read from the launch intent. A separate button opens a purchase link in
 * another app.
 */
package com.garvelin.library.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.devicesync.ble.BleScanner;
import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.BleUnavailableException;

public class MsbVsMscScreenActivity extends GarvelinBaseActivity
{
    /**
     * Self reference, used as the dialog context inside the click lambdas.
     */
    private MsbVsMscScreenActivity mActivity;

    /**
     * Device type from the "sync_device_type" extra; it is set in onCreate before initView wires
     * the cable listener that stores it.
     */
    private SyncDeviceType mType;

    private void initView()
    {
            GarvelinTextView lblHeading1 = (GarvelinTextView) findViewById(R.id.lblHeading1);
            GarvelinTextView lblHeading2 = (GarvelinTextView) findViewById(R.id.lblHeading2);
            GarvelinTextView lblSubheading1 = (GarvelinTextView) findViewById(R.id.lblSubheading1);
            GarvelinTextView lblSubheading2 = (GarvelinTextView) findViewById(R.id.lblSubheading2);

            ImageView imgMeterSyncBlue = (ImageView) findViewById(R.id.imgMeterSyncBlue);
            ImageView imgMeterSyncCable = (ImageView) findViewById(R.id.imgMeterSyncCable);

            Button btnDontHaveOneYet = (Button) findViewById(R.id.btnDontHaveOneYet);

            // Don't have one yet
            btnDontHaveOneYet.setOnClickListener((v) -> {
                // The link comes from a string resource and goes to whatever app handles
                // ACTION_VIEW.
                Uri uri = Uri.parse(getString(R.string.garvelin_buynow_uri));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            });

            // Meter Sync (Blue)
            View.OnClickListener meterClickListener = (v) -> {
                try
                {
                    // If the check returns false without throwing, the click does nothing and the
                    // screen stays open.
                    if(BleScanner.isBleAvailable(getApplicationContext()))
                    {
                        finishWithResult(201);
                    }
                }
                catch(BleUnavailableException e)
                {
                    // Clicks arrive on the UI thread, so runOnUiThread runs the dialog code at
                    // once.
                    runOnUiThread(() ->
                    {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.ble_unavailable)
                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                .show();
                    });
                }
            };

            // The same listener goes on the image, both labels and the labels' parent, so a tap
            // anywhere on the option's area selects it.
            imgMeterSyncBlue.setOnClickListener(meterClickListener);
            lblHeading1.setOnClickListener(meterClickListener);
            lblSubheading1.setOnClickListener(meterClickListener);

            ((View) lblHeading1.getParent()).setOnClickListener(meterClickListener);

            // Meter Sync Cable//Adapter
            View.OnClickListener meterSyncCableClickListener = (v) -> {
                // The flag is saved before finishing, so it is already stored when the caller
                // receives result 202.
                SyncDeviceStorageManager.putFirstSync(getApplicationContext(), mType, false);
                finishWithResult(202);
            };

            imgMeterSyncCable.setOnClickListener(meterSyncCableClickListener);
            lblHeading2.setOnClickListener(meterSyncCableClickListener);
            lblSubheading2.setOnClickListener(meterSyncCableClickListener);

            ((View) lblHeading2.getParent()).setOnClickListener(meterSyncCableClickListener);

    }

    /**
     * The result is set before finish so the launching activity receives this code.
     */
    public void finishWithResult(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back returns RESULT_CANCELED, so neither option is recorded.
        finishWithResult(RESULT_CANCELED);
    }

    // Android UI
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.page_select_adapter);
        // getExtras() must be non-null; launching without extras throws here.
        mType = (SyncDeviceType) getIntent().getExtras().get("sync_device_type");
        initView();
    }
}
