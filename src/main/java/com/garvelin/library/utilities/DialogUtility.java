/*
 * Static helpers that build and immediately show the app's dialogs: an error notice, meter
 * selection, device tutorials, a date picker and a medication picker. Most return the shown
 * AlertDialog so the caller can dismiss it later, and the list dialogs take their rows from the
 * given adapters.
 */
package com.garvelin.library.utilities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.garvelin.library.R;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.adapter.MedicationListAdapter;
import com.garvelin.library.adapter.MeterListAdapter;
import com.garvelin.library.adapter.MeterTutorialListAdapter;
import com.garvelin.library.dialogs.FixedHoloDatePickerDialog;
import com.garvelin.util.DateUtil;

import java.util.Date;

import app.preferences.AppPreferences;

import com.annimon.stream.function.Predicate;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class DialogUtility {



    /**
     * The single neutral Close button runs listener, which may be null to simply close the dialog.
     */
    public static void showErrorDialog(Context context, int titleStringId, int messageStringId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setNeutralButton(R.string.alert_dialog_close, listener);
        builder.show();
    }

    public static AlertDialog showMeterSelectionDialog(Context context, MeterListAdapter.MeterSelectedListener meterSelectedListener, Predicate<SyncDeviceType> tutorialsRequest) {
        // Virtual meters are offered everywhere except in kiosk mode.
        return showMeterSelectionDialog(context, meterSelectedListener, tutorialsRequest, !AppPreferences.KioskPreferences.isKioskMode(context));
    }
    public static AlertDialog showMeterSelectionDialog(Context context, MeterListAdapter.MeterSelectedListener meterSelectedListener, Predicate<SyncDeviceType> tutorialsRequest, boolean addVirtualMeters) {
        // Both meter variants wrap the context in AlertDialogTheme so the dialog takes that style.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(R.string.devices);
        // Without a listener, the adapter gets neither listener nor tutorial predicate, and an OK
        // button is added to close the dialog; otherwise both go to the adapter and no button is
        // added.
        if (meterSelectedListener == null) {
            builder.setAdapter(new MeterListAdapter(context, null, addVirtualMeters), null);
            builder.setNeutralButton(R.string.ok, null);
        } else {
            builder.setAdapter(new MeterListAdapter(context, meterSelectedListener, tutorialsRequest, addVirtualMeters), null);
        }

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    public static AlertDialog showDeviceTutorialListDialog(Context context, Predicate<SyncDeviceType> tutorialsRequest) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(R.string.devices);


        builder.setAdapter(new MeterTutorialListAdapter(context, tutorialsRequest), null);


        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    public static void showDatePicker(GarvelinBaseActivity activity, Date currentDate, boolean mincludeFuture, DatePickerDialog.OnDateSetListener dateSetListener) {
        // A null date opens the picker on 1 January 1970; the month argument is zero-based and all
        // fields are read in GMT.
        if(currentDate == null)
            currentDate = DateUtil.makeDateGMT(1970, 0, 1, 0, 0);//1970-- 0 based month

        int year = DateUtil.getYearGMT(currentDate);
        int month = DateUtil.getMonthGMT(currentDate);
        int dayOfMonth = DateUtil.getDayOfMonthGMT(currentDate);

        ContextThemeWrapper cw = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);

        FixedHoloDatePickerDialog d = new FixedHoloDatePickerDialog(cw, dateSetListener, year, month, dayOfMonth);
        // The cap is the moment the dialog is built, so later days cannot be picked.
        if (!mincludeFuture) {
            d.getDatePicker().setMaxDate(new Date().getTime());
        }
        d.getDatePicker().setLayoutMode(1);
        d.show();
    }

    public static AlertDialog showMedicationSelectionDialog(Context context, MedicationListAdapter adapter, String search) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The search text becomes the title; the divider is styled on the created list before
        // show().
        builder.setTitle(search);
        builder.setAdapter(adapter, null);
        AlertDialog selectionAlert = builder.create();
        ListView listView = selectionAlert.getListView();
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.onSurfaceTertiary)));
        listView.setDividerHeight( 1);
        selectionAlert.show();
        // Clear the flags and set the input mode
        selectionAlert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        selectionAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return selectionAlert;
    }
}
