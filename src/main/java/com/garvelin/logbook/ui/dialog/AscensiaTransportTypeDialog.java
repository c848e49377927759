/*
 * Fragment dialog that asks whether a meter connects over USB or Bluetooth, with Bluetooth
 * preselected. On OK it stores the chosen connection type in preferences under the device guid,
 * tells the listener which device type to sync, and dismisses. A dialog recreated by the fragment
 * manager has no listener and closes itself in onCreate.
 */
package com.garvelin.logbook.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.fensalor.device.FensalorConnectionType;

import java.util.UUID;

import app.preferences.AppPreferences;

public class AscensiaTransportTypeDialog extends DialogFragment {

    public interface OnTransportTypeSelectedListener {
        void onTransportSelected(String ascensiaDeviceGuid, SyncDeviceType selectedType);
    }

    /**
     * This field is final and cannot be restored, which is why the no-argument constructor leaves
     * it null.
     */
    private final OnTransportTypeSelectedListener mListener;
    private final String deviceGuid;
    private RadioGroup mRadioGroup;

    /**
     * Used when the fragment manager recreates the dialog. A listener cannot be kept, so such a
     * dialog has none and dismisses itself in onCreate.
     */
    public AscensiaTransportTypeDialog() {
        this(null, null);
    }

    public AscensiaTransportTypeDialog(String deviceGuid, OnTransportTypeSelectedListener listener) {
        this.mListener = listener;
        // A null or empty guid is replaced by a random UUID string, so the field is always
        // non-empty and preferences are keyed by a real value.
        if(deviceGuid != null && !deviceGuid.isEmpty())
            this.deviceGuid = deviceGuid;
        else
            this.deviceGuid = UUID.randomUUID().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_ascensia_transport_type, container, false);
        GarvelinTextView btnOk = (GarvelinTextView) v.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(view -> {
            // Any checked id other than Bluetooth, including -1 for no selection, counts as USB.
            if(mRadioGroup.getCheckedRadioButtonId() != R.id.radioBluetooth) {
                if (this.deviceGuid != null && !this.deviceGuid.isEmpty())
                    AppPreferences.setMultiDeviceTransferType(requireContext(), FensalorConnectionType.USB, deviceGuid);
                mListener.onTransportSelected(deviceGuid, SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE);
            } else {
                final SyncDeviceType syncDeviceType = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT;
                // If the Bluetooth type has no fensalorDeviceType, the listener gets that type and
                // nothing is stored. Otherwise BLE is stored for the guid and the listener gets
                // the plain type.
                if (syncDeviceType.getFensalorDeviceType() == null) {
                    mListener.onTransportSelected(deviceGuid, syncDeviceType);
                } else {
                    if (this.deviceGuid != null && !this.deviceGuid.isEmpty())
                        AppPreferences.setMultiDeviceTransferType(requireContext(), FensalorConnectionType.BLE, deviceGuid);

                    mListener.onTransportSelected(deviceGuid, SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE);
                }
            }
            dismiss();
        });

        // Looked up after the click handler is set. The handler reads it only on a click, by which
        // time this assignment has run.
        mRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
        // Bluetooth is the default choice each time the view is created.
        mRadioGroup.check(R.id.radioBluetooth);

        return v;
    }
}
