/*
 * Lets the user pick how to connect: CareLink USB, MiniMed Connect, or no download. Each tap
 * stores the matching DeviceType on the host CareLinkActivity and then calls nextFragment with
 * DEVICE_LIST, so the next screen can read the choice through getDeviceType. Kiosk mode, read from
 * AppPreferences, decides which of the extra views are shown.
 */
package com.garvelin.library.fragment.carelink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.library.ui.GarvelinTextView;

public class CarelinkDeviceListFragment extends Fragment {

    /**
     * Package-private, unlike the other fields; it is set in onCreate by casting the host
     * activity.
     */
    CareLinkActivity mActivity;

    private LinearLayout mCarelinkUsbLayout;
    private LinearLayout mMinimedConnectLayout;
    private GarvelinTextView mDontDownloadDataButton;
    private GarvelinTextView mUsbSubtext;
    private GarvelinTextView mMinimedSubtext;

    public static CarelinkDeviceListFragment newInstance() {
        return new CarelinkDeviceListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.DEVICE_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_device_list,
                container,
                false);

        mCarelinkUsbLayout = view.findViewById(R.id.carelink_usb_layout);
        mMinimedConnectLayout = view.findViewById(R.id.minimed_connect_layout);
        mDontDownloadDataButton = view.findViewById(R.id.dont_download_data);
        mUsbSubtext = view.findViewById(R.id.carelink_usb_subtext);
        mMinimedSubtext = view.findViewById(R.id.minimed_subtext);

        // Outside kiosk mode both explanatory subtexts are hidden; in kiosk mode they stay as laid
        // out.
        if (!AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
            mUsbSubtext.setVisibility(View.GONE);
            mMinimedSubtext.setVisibility(View.GONE);
        }

        // setDeviceType must run before nextFragment so that the following screen sees the new
        // choice.
        mCarelinkUsbLayout.setOnClickListener(v -> {
            mActivity.setDeviceType(CarelinkDeviceChosenFragment.DeviceType.USB);
            mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_LIST);
        });

        mMinimedConnectLayout.setOnClickListener(v -> {
            mActivity.setDeviceType(CarelinkDeviceChosenFragment.DeviceType.MINIMED);
            mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_LIST);
        });

        mDontDownloadDataButton.setOnClickListener(v -> {
            mActivity.setDeviceType(CarelinkDeviceChosenFragment.DeviceType.NONE);
            mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_LIST);
        });

        // Kiosk mode removes the opt-out choice and leaves only the two device options. Its
        // listener stays attached, but a view that is gone cannot be tapped.
        if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
            mDontDownloadDataButton.setVisibility(View.GONE);
        }

        return view;
    }
}
