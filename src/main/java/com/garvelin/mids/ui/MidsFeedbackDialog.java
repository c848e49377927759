/*
 * A DialogFragment that lists feedback options through FeedbackListAdapter and offers Cancel and
 * Share. The adapter reports whether Share should be enabled. That report only goes to the
 * listener, which is expected to call enableShareBtn back. Share passes the adapter's selected
 * options to the listener. The button starts disabled, and the dialog can't be cancelled, so
 * closing it is left to the listener.
 */
package com.garvelin.mids.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.adapter.FeedbackListAdapter;
import com.garvelin.mids.model.MidsFeedback;

import java.util.List;

public class MidsFeedbackDialog extends DialogFragment {
    private GarvelinTextView mCancelBtn;
    private GarvelinTextView mShareBtn;

    public static final String TAG = "MidsFeedbackDialog";

    private ListView mOptionsListView;
    private FeedbackListAdapter mFeedbackListAdapter;

    private MidsFeedbackDialogListener mMidsFeedbackListener;

    public interface MidsFeedbackDialogListener {
        void onCancelClicked();

        void onEnableShareBtn(boolean enabled);

        void onShareClicked(List<MidsFeedback.MidsFeedbackOptions> selectedSet);
    }

    /**
     * mShareBtn exists only after onCreateDialog; calling this earlier throws.
     */
    public void enableShareBtn(boolean enable) {
        mShareBtn.setEnabled(enable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_mids_feedback, null);
        mCancelBtn =  view.findViewById(R.id.cancel_btn);
        mShareBtn = view.findViewById(R.id.share_btn);
        mOptionsListView = view.findViewById(R.id.feedback_list_view);

        // The adapter's signal is only forwarded; with no listener set, the Share button stays
        // disabled.
        mFeedbackListAdapter = new FeedbackListAdapter(getContext(), shouldShowEnableShareBtn -> {
            if (mMidsFeedbackListener != null) {
                mMidsFeedbackListener.onEnableShareBtn(shouldShowEnableShareBtn);
            }
        });

        // A divider height of zero removes the lines between list rows.
        mOptionsListView.setDividerHeight(0);
        mOptionsListView.setAdapter(mFeedbackListAdapter);

        builder.setView(view);

        mCancelBtn.setOnClickListener(view1 -> {
            if (mMidsFeedbackListener != null) {
                mMidsFeedbackListener.onCancelClicked();
            }
        });
        mShareBtn.setOnClickListener(view1 -> {
            if (mMidsFeedbackListener != null) {
                // The selection is read from the adapter at click time, so it reflects the latest
                // checks.
                mMidsFeedbackListener.onShareClicked(mFeedbackListAdapter.getSelectedOptions());
            }
        });

        // Starts disabled until the listener turns it on in response to the adapter.
        enableShareBtn(false);

        setCancelable(false);
        return builder.create();
    }

    public void setMidsFeedbackListener(MidsFeedbackDialogListener listener) {
        mMidsFeedbackListener = listener;
    }
}
