/*
 * Shows a list of doses in which rows outside the safe range use a separate layout and get no
 * click handler, while rows inside it can be tapped to pick one. The constructor preselects a dose
 * only when exactly one row is in range, then notifies the listener so it can read getSelectedDose
 * at once. Each tap on an enabled row stores the row index, taken from the view's id, redraws the
 * rows so only that row shows its check mark, and notifies the listener again.
 */
package com.garvelin.mids.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.model.DoseCheckupDoses;

import java.util.ArrayList;
import java.util.Date;

public class ChooseDoseListAdapter extends BaseAdapter {

    /**
     * Called after the selection may have changed: once at the end of the constructor and after
     * every tap on an enabled row; callers read the new choice through getSelectedDose.
     */
    public interface DoseUpdatedListener {
        void onDoseUpdated();
    }

    private static final int ITEM_VIEW_TYPE_ENABLED = 0;
    private static final int ITEM_VIEW_TYPE_DISABLED = 1;
    /**
     * Returned from getViewTypeCount so the list keeps a separate recycle pool per layout and
     * never hands an enabled row's view to a disabled row or the reverse.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Index into mDoses of the chosen dose, or -1 for none; it is set only from enabled rows.
     */
    private int mSelectedPosition = -1;
    private int mScenario;
    private DoseUpdatedListener mListener;

    private ArrayList<DoseCheckupDoses.Dose> mDoses;

    public ChooseDoseListAdapter(Context context, ArrayList<DoseCheckupDoses.Dose> doses, DoseUpdatedListener listener, int scenario) {
        mContext = context;
        mDoses = doses;
        mScenario = scenario;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs before the listener is stored and notified, so the first onDoseUpdated call already
        // sees this preselection.
        mSelectedPosition = setSelectedPositionIfOnlySafeDose();
        mListener = listener;
        if (mListener != null)
            mListener.onDoseUpdated();
    }

    /**
     * Returns the index of the single enabled dose, or -1 when there are none or more than one;
     * for example, an enabled row at [1] alone gives 1, while enabled rows at [0] and [2] return
     * -1 as soon as index 2 is reached.
     */
    private int setSelectedPositionIfOnlySafeDose() {
        int possiblePosition = -1;
        for (int i = 0; i < mDoses.size(); i++) {
            if (getItemViewType(i) == ITEM_VIEW_TYPE_ENABLED) {
                if (possiblePosition == -1) {
                    possiblePosition = i;
                } else {
                    return -1;
                }
            }
        }
        return possiblePosition;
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

    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    public int getItemViewType(int position) {
        DoseCheckupDoses.Dose item = mDoses.get(position);
        int viewType;
        if (item.isOutsideSafeRange()) {
            viewType = ITEM_VIEW_TYPE_DISABLED;
        } else {
            viewType = ITEM_VIEW_TYPE_ENABLED;
        }
        return viewType;
    }

    public DoseCheckupDoses.Dose getSelectedDose() {
        return mSelectedPosition == -1 ? null : mDoses.get(mSelectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoseCheckupDoses.Dose item = mDoses.get(position);
        int viewType = getItemViewType(position);
        DoseHolder dHolder = null;
        DoseHolderDisabled dHolderDisabled = null;
        RelativeLayout rL = null;

        //check if recycled view exists for use
        if (convertView == null) {
            if (viewType == ITEM_VIEW_TYPE_ENABLED) {
                rL = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_choose_dose_list_item, parent, false);

                dHolder = new DoseHolder();
                dHolder.imgCheck = (ImageView) rL.findViewById(R.id.check);
                dHolder.tvUnitsText = (GarvelinTextView) rL.findViewById(R.id.units_text);
                dHolder.tvDate = (GarvelinTextView) rL.findViewById(R.id.date);

                rL.setTag(dHolder);
                // The id carries the row index to the click listener below; it is set again on
                // recycled views because a reused view may have shown another row.
                rL.setId(position);
            } else {
                rL = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_choose_dose_list_item_disabled, parent, false);

                dHolderDisabled = new DoseHolderDisabled();
                dHolderDisabled.tvUnitsText = (GarvelinTextView) rL.findViewById(R.id.units_text);
                dHolderDisabled.tvDate = (GarvelinTextView) rL.findViewById(R.id.date);

                rL.setTag(dHolderDisabled);
            }

        } else {
            if (viewType == ITEM_VIEW_TYPE_ENABLED) {
                dHolder = (DoseHolder) convertView.getTag();
                convertView.setId(position);
            } else {
                dHolderDisabled = (DoseHolderDisabled) convertView.getTag();
            }
            rL = (RelativeLayout) convertView;
        }

        //populate data
        if (viewType == ITEM_VIEW_TYPE_ENABLED) {
            dHolder.tvDate.setText(LocalizedDateUtil.formatDateForMids(new Date(item.getTimestamp())));
            // Double.toString keeps the fraction, so a value of 4 shows as "4.0 units".
            dHolder.tvUnitsText.setText(Double.toString(item.getValue()) + " units");

            if (mSelectedPosition == position) {
                dHolder.checked(true);
            } else {
                dHolder.checked(false);
            }

            // Only enabled rows get this listener, so tapping a disabled row changes nothing.
            rL.setOnClickListener(v -> {
                //display highlight and image on selected item
                mSelectedPosition = v.getId();
                // Rebinds the visible rows so the old check mark is cleared and the new one shown
                // before the listener is told.
                notifyDataSetChanged();
                if (mListener != null)
                    mListener.onDoseUpdated();
            });

        } else {
            dHolderDisabled.tvDate.setText(LocalizedDateUtil.formatDateForMids(new Date(item.getTimestamp())));
            dHolderDisabled.tvUnitsText.setText(Double.toString(item.getValue()) + " units");
        }

        return rL;
    }


    private class DoseHolder {
        ImageView imgCheck;
        GarvelinTextView tvDate;
        GarvelinTextView tvUnitsText;

        /**
         * INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when the
         * check toggles.
         */
        public void checked(boolean isChecked) {
            imgCheck.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        }

    }

    private class DoseHolderDisabled {
        GarvelinTextView tvDate;
        GarvelinTextView tvUnitsText;
    }

}
