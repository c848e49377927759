/*
 * Builds AlertDialog builders for three situations: confirming an additional insulin dose, a
 * generic error, and a prompt about an even-numbered dose. Each method returns a non-cancelable
 * builder that has not been shown, so the caller must call show(), and only the dialog's buttons
 * close it.
 */
package com.garvelin.mids.core;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.mids.R;
import com.garvelin.util.DateUtil;

public class MidsDialogManager {

    public interface  SecondDoseDialogListener {
        void userClickedYes();
    }

    /**
     * The message resource is formatted with two arguments in this order: the dose truncated to an
     * integer by intValue, and the insulin timestamp converted through DateUtil and rendered as
     * 12-hour time with minutes. Only Yes reaches the listener; No has a null handler and just
     * dismisses.
     */
    public static AlertDialog.Builder getAlertDialogForSecondDose(Context context, final GKInsulin insulin, final SecondDoseDialogListener secondDoseDialogListener) {
        return new AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(R.string.mids_reminder_additional_dose_title)
            .setMessage(String.format(
                context.getString(R.string.mids_reminder_additional_dose_text),
                insulin.value.intValue(),
                LocalizedDateUtil.format12HourWithMinutes(DateUtil.fromGarvelinDate(insulin.getTimestamp()))))
            .setPositiveButton(R.string.yes, (dialog, which) -> secondDoseDialogListener.userClickedYes())
            .setNegativeButton(R.string.no, null);
    }

    public static AlertDialog.Builder getGenericErrorMessageDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.mids)
            .setMessage(R.string.mids_error_message)
            .setPositiveButton(R.string.ok, null);
    }

    public static AlertDialog.Builder getAlertDialogForOnlyEvenDosedInsulin(Context context) {
        // Both the title and the message switch on this flag from the shared MidsManager's
        // treatment plan, so the plan must be available when this is called.
        boolean isTresibaU200 = MidsManager.sharedInstance().getTreatmentPlan().isTresibaU200();

        return new AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(isTresibaU200 ? R.string.are_your_sure_correct_dose : R.string.please_enter_an_even_dose)
            .setMessage(isTresibaU200 ? R.string.mids_tresiba_u200_dialog_message : R.string.mids_toujeo_max_solostart_dialog_message)
            .setPositiveButton(R.string.ok, null);
    }
}
