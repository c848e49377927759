/*
 * Shows the screen for the device type picked earlier, reading that choice from the host
 * CareLinkActivity and setting the title, subtitle, image, link text and button to match. The host
 * must be a CareLinkActivity, because onCreate casts to it and registers this screen as the
 * DEVICE_CHOSEN tab. Text and image also depend on kiosk mode, which is read from AppPreferences.
 * Every forward path calls nextFragment with DEVICE_CHOSEN, so the host decides which screen comes
 * next.
 */
package com.garvelin.library.fragment.carelink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.library.ui.GarvelinTextView;

public class CarelinkDeviceChosenFragment extends Fragment {

    private CareLinkActivity mActivity;
    private DeviceType mDeviceType;

    private ImageView mImageView;
    private Button mActionButton;
    private GarvelinTextView mClickableText;
    private GarvelinTextView mTitleText;
    private GarvelinTextView mSubTitleText;

    /**
     * The three values match the three choices on the device list screen; NONE is set when the
     * user taps the don't-download option there.
     */
    public enum DeviceType {
        USB,
        MINIMED,
        NONE
    }

    public static CarelinkDeviceChosenFragment newInstance() {
        return new CarelinkDeviceChosenFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if any other activity hosts this fragment; the
        // reference is kept for the click listeners set up later.
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
        // Default of mDeviceType
        mDeviceType = DeviceType.USB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_device_chosen,
                container,
                false);

        mTitleText = view.findViewById(R.id.title_text);
        mSubTitleText = view.findViewById(R.id.connect_text);
        mImageView = view.findViewById(R.id.image_view);
        mClickableText = view.findViewById(R.id.clickable_text);
        mActionButton = view.findViewById(R.id.action_button);

        // The choice stored on the activity replaces the USB default set in onCreate, so that
        // default only holds until the view is built.
        mDeviceType = mActivity.getDeviceType();

        // Default listener outside kiosk mode; the USB, MINIMED and NONE cases below set their
        // own listeners on the same button.
        if (!AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
            mActionButton.setOnClickListener(v -> {
                mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
            });
        }

        switch (mDeviceType) {
            case USB:
                mTitleText.setText(R.string.connect_carelink_usb_title);
                // In kiosk mode the USB screen shows the plug image and the "don't have cable"
                // text. Outside kiosk mode the link text is hidden and the large USB image is used
                // instead.
                if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
                    mSubTitleText.setText(R.string.connect_carelink_usb_subtitle_kiosk);
                    mImageView.setImageResource(R.drawable.plug_carelink);
                    mClickableText.setText(R.string.dont_have_cable);
                } else {
                    mSubTitleText.setText(R.string.connect_carelink_usb_subtitle_logbook);
                    mImageView.setImageResource(R.drawable.carelink_usb_large);
                    mClickableText.setVisibility(View.GONE);
                }
                mActionButton.setText(R.string.ok);
                mActionButton.setOnClickListener(v -> {
                    mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
                });
                break;
            case MINIMED:
                mTitleText.setText(R.string.automatic_updates);
                mSubTitleText.setText(R.string.automatic_updates_subtitle);
                mImageView.setImageResource(R.drawable.mini_med_connect_large);
                mClickableText.setVisibility(View.GONE);
                mActionButton.setText(R.string.ok);
                mActionButton.setOnClickListener(v -> {
                    mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
                });
                break;
            // NONE swaps the roles of the two controls: the link text becomes the way to move on,
            // and the main button offers a purchase.
            case NONE:
                mTitleText.setText(R.string.purchase_minimed);
                mSubTitleText.setText(R.string.purchase_minimed_subtitle);
                mImageView.setImageResource(R.drawable.mini_med_connect_large);
                mClickableText.setText(R.string.dont_want_to_sync);
                mClickableText.setVisibility(View.VISIBLE);
                mClickableText.setOnClickListener(v -> {
                    mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
                });
                mActionButton.setText(R.string.purchase);
                mActionButton.setOnClickListener(v -> {
                    // The store address comes from a string resource. The flow advances right
                    // after the view intent is started, so this screen is left behind either way.
                    Uri uri = Uri.parse(getActivity().getString(R.string.purchase_minimed_connect_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    mActivity.nextFragment(CareLinkActivity.Tab.DEVICE_CHOSEN);
                });
                break;
        }

        return view;
    }
}
