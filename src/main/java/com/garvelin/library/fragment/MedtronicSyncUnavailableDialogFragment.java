/*
 * Shows a dialog inflated from a layout whose close text dismisses it, with the title bar removed
 * and outside taps ignored. newInstance only calls the constructor and sets no arguments.
 */
package com.garvelin.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;

public class MedtronicSyncUnavailableDialogFragment extends DialogFragment {
    private GarvelinTextView mCloseTextView;

    public static MedtronicSyncUnavailableDialogFragment newInstance() {
        return new MedtronicSyncUnavailableDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which is why this
        // runs at the start of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only outside taps are ignored; the dialog stays cancelable by other means such as the
        // back button.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.sync_unavailable_dialog_fragment, container, false);
        mCloseTextView = (GarvelinTextView) view.findViewById(R.id.close);
        mCloseTextView.setOnClickListener(view1 -> dismiss());
        return view;
    }
}
