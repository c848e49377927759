/*
 * A DialogFragment that confirms completion by showing an insulin dose and a medication name taken
 * from its arguments, and passes its two buttons to a listener. The caller must put both argument
 * strings before showing it and set a listener. Neither button dismisses the dialog itself, and it
 * can't be cancelled, so the listener has to close it.
 */
package com.garvelin.mids.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.util.StringUtility;

public class MidsCompletedDialog extends DialogFragment {
    private GarvelinTextView mViewHistoryBtn;
    private GarvelinTextView mCloseBtn;


    /**
     * Argument keys read in onCreateDialog; getArguments() must be non-null there, or the read
     * throws.
     */
    public static final String BUNDLE_MIDS_DOSE = "dose";
    public static final String BUNDLE_MIDS_INSULIN = "insulin";

    public static final String TAG = "midsCompleteDialogTag";

    private GarvelinTextView mMidsDoseText;

    private GarvelinTextView mMidsHistoryMenuText;

    /**
     * Optional; while it is null, button clicks do nothing.
     */
    private MidsCompletedDialogListener mMidsCompletedListener;

    public interface MidsCompletedDialogListener {
        void onViewHistoryClicked();

        void onCloseClicked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_mids_completed, null);
        mCloseBtn = dialogView.findViewById(R.id.close_btn);
        mViewHistoryBtn = dialogView.findViewById(R.id.view_history_btn);
        mMidsDoseText = dialogView.findViewById(R.id.dose_info);
        mMidsHistoryMenuText = dialogView.findViewById(R.id.mids_history_menu);

        // Inject data into the texts
        String dose = getArguments().getString(BUNDLE_MIDS_DOSE);
        String medicationName = getArguments().getString(BUNDLE_MIDS_INSULIN);
        // Passes the formatted sentence, then the dose, the units string and the medication name
        // as the pieces to be set in bold.
        mMidsDoseText.setText(StringUtility.makeSectionOfTextBold(getString(R.string.mids_insulin_dose_and_name,  dose, medicationName) , dose, getString(R.string.units), medicationName));
        // Same helper, with the history and menu strings as the pieces to be set in bold inside
        // the menu hint.
        mMidsHistoryMenuText.setText(StringUtility.makeSectionOfTextBold(getString(R.string.mids_view_mids_history_menu), getString(R.string.mids_history), getString(R.string.mids_menu)));

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        mCloseBtn.setOnClickListener(view -> {
            if (mMidsCompletedListener != null) {
                mMidsCompletedListener.onCloseClicked();
            }
        });
        mViewHistoryBtn.setOnClickListener(view -> {
            if (mMidsCompletedListener != null) {
                mMidsCompletedListener.onViewHistoryClicked();
            }
        });
        // Called on the fragment, so back presses and outside taps do not close the dialog.
        setCancelable(false);
        return builder.create();
    }

    public void setMidsCompletedListener(MidsCompletedDialogListener listener) {
        mMidsCompletedListener = listener;
    }
}
