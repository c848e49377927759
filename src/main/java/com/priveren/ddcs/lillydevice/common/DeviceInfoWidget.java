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

/**
 * Shows one device's details and offers removal. The inflated layout must contain every id looked
 * up in initViews, or construction throws.
 */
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


    AbstractBleDevice device;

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

    /**
     * Each lookup goes through findRequiredView, so a missing id fails here at inflation rather
     * than later at setText.
     */
    private void initViews(Context c) {
        LayoutInflater.from(c).inflate(InsulinStatusConstants.firstCode, this);
        nameText = (TextView) findRequiredView(InsulinConstants.sixthCode);
        modelText = (TextView) findRequiredView(InsulinConstants.eighthCode);
        serialText = (TextView) findRequiredView(InsulinConstants.twelfthCode);
        manufacturerText = (TextView) findRequiredView(InsulinConstants.fourthCode);
        firmwareText = (TextView) findRequiredView(InsulinConstants.secondCode);
        hardwareText = (TextView) findRequiredView(InsulinConstants.fourteenthCode);
        addressText = (TextView) findRequiredView(InsulinConstants.sixteenthCode);
        systemIdText = (TextView) findRequiredView(InsulinConstants.tenthCode);

        removeButton = (Button) findRequiredView(InsulinConstants.firstCode);

        removeButton.setOnClickListener(this::onRemoveClicked);
    }




    private void onRemoveClicked(View v) {
        showRemoveDialog();
    }

    /**
     * Disconnects first, then hides with GONE. The widget stays attached to its parent and only
     * stops being visible.
     */
    private void onConfirmRemove(DialogInterface dialog, int which) {
        disconnectDevice();
        setVisibility(GONE);
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A null argument is logged and the previous text is kept. getAddress() and getSystemId() must
     * be non-null, because toString() is called on them directly.
     */
    private void showDeviceInfo(DeviceInfo2 deviceInformation) {
        if (deviceInformation == null) {
            Log.w("DeviceInfoWidget", "deviceInformation not retrieved");
            return;
        }

        nameText.setText(deviceInformation.getModelName());
        modelText.setText(deviceInformation.getSoftwareVersion());
        serialText.setText(deviceInformation.getSerialNumber());
        manufacturerText.setText(deviceInformation.getManufacturer());
        firmwareText.setText(deviceInformation.getFirmwareVersion());
        hardwareText.setText(deviceInformation.getHardwareVersion());

        String address = deviceInformation.getAddress().toString();
        // "unavailable" is the exact sentinel that DeviceAddress.toString() returns, so that case
        // shows a localized string instead.
        addressText.setText("unavailable".equals(address) ? context.getString(InsulinErrorConstants.thirteenthCode) : address);

        String systemId = deviceInformation.getSystemId().toString();
        systemIdText.setText("unavailable".equals(systemId) ? context.getString(InsulinErrorConstants.thirteenthCode) : systemId);
    }

    /**
     * Wires onConfirmRemove and onCancelDialog into the dialog. Only confirming disconnects;
     * cancelling just dismisses.
     */
    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(InsulinErrorConstants.fourthCode));
        builder.setPositiveButton(context.getString(InsulinErrorConstants.thirdCode), this::onConfirmRemove);
        builder.setNegativeButton(context.getString(InsulinErrorConstants.secondCode), DeviceInfoWidget::onCancelDialog);
        builder.show();
    }

    View findRequiredView(int id) {
        View result = findViewById(id);
        if (result == null) {
            throw new RuntimeException("View must not be null");
        }
        return result;
    }

    /**
     * The argument must not be null, since getDeviceInformation() is called on it right away.
     */
    public void setLillyBleDevice(AbstractBleDevice lillyBleAbstractLillyDevice) {
        this.device = lillyBleAbstractLillyDevice;
        showDeviceInfo(device.getCachedDeviceInfo());
    }
}
