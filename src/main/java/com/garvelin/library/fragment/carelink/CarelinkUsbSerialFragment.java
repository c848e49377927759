/*
 * Screen in the CareLink flow where the user enters a six-character device serial number. On
 * creation it registers itself with the host activity as the SERIAL tab. It then prefills the
 * field from stored preferences and checks the input when Next is pressed. On success it clears
 * the test flag, asks the activity to advance and saves the entered serial.
 */
package com.garvelin.library.fragment.carelink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;

import app.preferences.AppPreferences;

public class CarelinkUsbSerialFragment extends Fragment {

  private Button mNextButton;
  private EditText serialNumberEditText;
  private static final int CARELINK_SERIAL_LENGTH = 6;

  private CareLinkActivity mActivity;

  public static CarelinkUsbSerialFragment newInstance() {
    return new CarelinkUsbSerialFragment();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host must be a CareLinkActivity; any other activity makes this cast throw.
    mActivity = (CareLinkActivity) getActivity();
    mActivity.setCurrentFragment(CareLinkActivity.Tab.SERIAL);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_carelink_usb_serial, container, false);

    mNextButton = v.findViewById(R.id.nextButton);
    serialNumberEditText = v.findViewById(R.id.serial_field);

    String savedSerialNumber = AppPreferences.CarelinkPreferences.getCarelinkSerialNumber(mActivity);

    // Kiosk mode leaves the field blank even when a serial is stored.
    if (savedSerialNumber != null && !AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
      serialNumberEditText.setText(savedSerialNumber);
    }

    mNextButton.setOnClickListener(v1 -> {
      // Checks run in order: empty text shows one message and any length other than six shows
      // another. For example "12345" is rejected and "123456" passes; only the length is checked,
      // not which characters were typed.
      if (serialNumberEditText.getText().toString().isEmpty()) {
        new AlertDialog.Builder(mActivity)
            .setMessage(mActivity.getResources().getString(R.string.carelink_serial_empty))
            .setPositiveButton(mActivity.getResources().getString(R.string.ok), null)
            .show();
      } else if (serialNumberEditText.getText().toString().length() != CARELINK_SERIAL_LENGTH) {
        new AlertDialog.Builder(mActivity)
            .setMessage(mActivity.getResources().getString(R.string.carelink_serial_not_six))
            .setPositiveButton(mActivity.getResources().getString(R.string.ok), null)
            .show();
      } else {
        AppPreferences.setCareLinkTest(mActivity, false);
        goToNextFragment();
      }
    });

    return v;
  }

  private void onConnectionYes(DialogInterface dialog, int which) {
    AppPreferences.setCareLinkTest(mActivity, true);
    goToNextFragment();
  }

  private void onConnectionNo(DialogInterface dialog, int which) {
    AppPreferences.setCareLinkTest(mActivity, false);
    goToNextFragment();
  }

  private void goToNextFragment() {
    // The field text is read after the activity is told to move on, and is stored exactly as
    // typed.
    mActivity.nextFragment(CareLinkActivity.Tab.SERIAL);

    String serialNumber = serialNumberEditText.getText().toString();
    AppPreferences.CarelinkPreferences.setCarelinkSerialNumber(mActivity, serialNumber);
  }

}
