/*
 * Lets the user review a list of doses and correct each value through an input dialog, editing the
 * dose objects in the list it was given. Each row shows the dose date and its whole-number value;
 * tapping the value opens the dialog for that row, and an accepted in-range entry is written into
 * the dose and the list is redrawn. Callers read the edited list back with getEnteredDoses and can
 * test it with areAllDosesEven.
 */
package com.garvelin.mids.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.i18n.InputUtility;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.InputDialogView;
import com.garvelin.mids.R;
import com.garvelin.mids.model.DoseCheckupDoses;

import java.util.ArrayList;
import java.util.Date;

public class ConfirmDoseListAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    private ArrayList<DoseCheckupDoses.Dose> mDoses;

    public ConfirmDoseListAdapter(Context context, ArrayList<DoseCheckupDoses.Dose> doses, int scenario) {
        mContext = context;
        mDoses = doses;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mDoses.size();
    }

    public Object getItem(int position) {
        return mDoses.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DoseCheckupDoses.Dose item = mDoses.get(position);

        final DoseHolder holder;
        View view = null;

        //check if recycled view exists for use
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.mids_confirm_dose_list_item, parent, false);
            holder = new DoseHolder();
            holder.tvDate = (GarvelinTextView) view.findViewById(R.id.date);
            holder.etDoseValue = (EditText) view.findViewById(R.id.units);
            holder.etDoseValue.setTag(Integer.valueOf(position));
            view.setTag(holder);

        } else {
            holder = (DoseHolder) convertView.getTag();
            view = convertView;
            holder.etDoseValue.setTag(Integer.valueOf(position));
        }

        //populate data
        holder.tvDate.setText(LocalizedDateUtil.formatDateForMids(new Date(item.getTimestamp())));

        // The listener is replaced on every bind, so a recycled view opens the dialog for the row
        // it currently shows.
        holder.etDoseValue.setOnClickListener(v -> displayEditUnitDialog(position));

        // The int from getValueInt both picks the plural form and fills in the number, so the
        // field shows a whole number even when a fractional value was stored.
        holder.etDoseValue.setText(String.format(mContext.getResources().getQuantityString(R.plurals.space_number_of_units, item.getValueInt()), item.getValueInt()));

        return view;
    }

    private void displayEditUnitDialog(final int position) {
        final InputDialogView idv = new InputDialogView(mContext);
        idv.setTitle(R.string.mids_insulin_dose);
        idv.setInputHint(R.string.units);
        idv.setInputFilters(new InputFilter[]{new InputUtility.NumberInputFilter(3, 2)});

        // After show(), the dialog's window is set to keep the soft keyboard visible so the user
        // can type straight away.
        new AlertDialog.Builder(mContext)
                .setView(idv)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String valueString = idv.getInputValue();
                    // -1 stands for no usable input: it stays when the field is empty and goes
                    // through the same range check as any other value.
                    double value = -1;
                    if (!valueString.isEmpty()) {
                        String periodValue = InputUtility.replaceDecimalSeparatorWithPeriod(valueString);
                        try {
                            value = Double.parseDouble(periodValue);
                        } catch (NumberFormatException e) {
                            // Unparsable input also keeps -1 and is passed on to the range check.
                            value = -1;
                        }
                    }

                    // The range check sees the value truncated toward zero, so 12.7 is checked as
                    // 12, while setValue below stores the full 12.7.
                    if (DoseCheckupDoses.isDoseInRange((int) value)) {
                        mDoses.get(position).setValue(value);
                        notifyDataSetChanged();
                    } else {
                        //error to show that the entered value is out of range
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.dose_not_in_range);
                        builder.setPositiveButton(R.string.ok_got_it, null);
                        builder.show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
                .getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    private class DoseHolder {
        GarvelinTextView tvDate;
        EditText etDoseValue;
    }

    /**
     * Returns the same list object that was passed to the constructor and edited in place by the
     * dialog.
     */
    public ArrayList<DoseCheckupDoses.Dose> getEnteredDoses() {
        return mDoses;
    }

    /**
     * True for an empty list; a negative odd value such as -3 gives -1 from %, which also counts
     * as odd.
     */
    public boolean areAllDosesEven() {
        for (DoseCheckupDoses.Dose dose : mDoses) {
            if (dose.getValueInt() % 2 != 0) return false;
        }
        return true;
    }

}
