/*
 * A dialog fragment that inflates the sync error layout and wires its try-again button to a click
 * listener given at construction.
 */
package com.garvelin.library.fragment.carelink;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvelin.library.R;

public class CarelinkSyncErrorDialogFragment extends DialogFragment {

  View.OnClickListener mTryAgainClickListener;

  public CarelinkSyncErrorDialogFragment() {
  }

  public CarelinkSyncErrorDialogFragment(View.OnClickListener tryAgainClickListener) {
    mTryAgainClickListener = tryAgainClickListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_carelink_sync_error_dialog, container, false);

    Button try_again = v.findViewById(R.id.try_again);
    // The listener is whatever the second constructor received; after the no-argument constructor
    // it is null, so the button gets no click handler.
    try_again.setOnClickListener(mTryAgainClickListener);

    return v;
  }
}
