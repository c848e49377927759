/*
 * A dialog that only inflates a fixed finished layout and has no logic or listeners of its own; it
 * extends the platform android.app.DialogFragment rather than the androidx class the other screens
 * use.
 */
package com.garvelin.library.fragment.carelink;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.R;

public class CarelinkFinishedDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carelink_finished_dialog, container, false);
    }
}
