/*
 * Custom view that inflates the device-info layout and binds its text views once in the
 * constructor. It fills them from an AbstractBleDevice's cached info when setLillyBleDevice is
 * called. The remove button opens a confirmation dialog. Confirming disconnects the device, if one
 * is set, and hides the widget, while cancelling only dismisses the dialog.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DeviceInfoWidget extends FrameLayout  {

    private Context context;
    private TextView nameText;
    private TextView modelText;
    private TextView serialText;
    private TextView manufacturerText;
    private TextView firmwareText;
    private TextView hardwareText;
    private TextView addressText;
    private TextView systemIdText;
    private Button removeButton;


    /**
     * Stays null until setLillyBleDevice, and disconnectDevice checks for that, so confirming
     * removal earlier only hides the view.
     */
    AbstractBleDevice device;

    /**
     * The (Context, AttributeSet) form lets the view be created from XML. Every bound view must
     * exist in the inflated layout, or construction throws.
     */
    public DeviceInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void disconnectDevice() {
        if(device != null) {
            device.disconnect();
        }
    }

    private void initViews(Context c) {
        // Inflates into this FrameLayout, so the views found below are children of the widget.
        LayoutInflater.from(c).inflate(InsulinStatusConstants.lilly_device_info, this);
        nameText = (TextView) findRequiredView(InsulinConstants.lilly_name);
        modelText = (TextView) findRequiredView(InsulinConstants.lilly_model);
        serialText = (TextView) findRequiredView(InsulinConstants.lilly_serial);
        manufacturerText = (TextView) findRequiredView(InsulinConstants.lilly_manufacturer);
        firmwareText = (TextView) findRequiredView(InsulinConstants.lilly_firmware);
        hardwareText = (TextView) findRequiredView(InsulinConstants.lilly_hardware);
        addressText = (TextView) findRequiredView(InsulinConstants.lilly_address);
        systemIdText = (TextView) findRequiredView(InsulinConstants.lilly_system_id);

        removeButton = (Button) findRequiredView(InsulinConstants.lilly_remove_button);

        removeButton.setOnClickListener(this::onRemoveClicked);
    }




    private void onRemoveClicked(View v) {
        showRemoveDialog();
    }

    private void onConfirmRemove(DialogInterface dialog, int which) {
        disconnectDevice();
        setVisibility(GONE);
    }

    /**
     * Static since it needs no widget state.
     */
    private static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showDeviceInfo(DeviceInfo2 deviceInformation) {
        // With no cached info, the views keep their previous text and only a warning is logged.
        if (deviceInformation == null) {
            Log.w("DeviceInfoWidget", "deviceInformation not retrieved");
            return;
        }

        // The name view gets the model name and the model view gets the software version.
        nameText.setText(deviceInformation.getModelName());
        modelText.setText(deviceInformation.getSoftwareVersion());
        serialText.setText(deviceInformation.getSerialNumber());
        manufacturerText.setText(deviceInformation.getManufacturer());
        firmwareText.setText(deviceInformation.getFirmwareVersion());
        hardwareText.setText(deviceInformation.getHardwareVersion());

        // Address and system id must be set on the info because toString is called on them
        // directly. Their "unavailable" text is replaced with the localized string.
        String address = deviceInformation.getAddress().toString();
        addressText.setText("unavailable".equals(address) ? context.getString(InsulinErrorConstants.lilly_unavailable) : address);

        String systemId = deviceInformation.getSystemId().toString();
        systemIdText.setText("unavailable".equals(systemId) ? context.getString(InsulinErrorConstants.lilly_unavailable) : systemId);
    }

    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(InsulinErrorConstants.lilly_remove_message));
        builder.setPositiveButton(context.getString(InsulinErrorConstants.lilly_remove), this::onConfirmRemove);
        builder.setNegativeButton(context.getString(InsulinErrorConstants.lilly_cancel), DeviceInfoWidget::onCancelDialog);
        builder.show();
    }

    /**
     * Throws on a missing id, so a layout lacking any bound view fails at construction rather than
     * later on a null view.
     */
    View findRequiredView(int id) {
        View result = findViewById(id);
        if (result == null) {
            throw new RuntimeException("View must not be null");
        }
        return result;
    }

    /**
     * The device must be non-null because its cached info is read at once.
     */
    public void setLillyBleDevice(AbstractBleDevice lillyBleAbstractLillyDevice) {
        this.device = lillyBleAbstractLillyDevice;
        showDeviceInfo(device.getCachedDeviceInfo());
    }
}
