/*
 * Shows one row per day key of the given map: the reading's glucose value in the user's preferred
 * units, a skip message, or a prompt when the day has no reading. Keys are copied into mKeys at
 * construction, so positions follow the map's insertion order. Tapping a row reports that row's
 * day key to the listener. setAlertMode changes only the prompt's colour and redraws.
 */
package com.garvelin.mids.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.ReadingDisplayUtil;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.fragment.ReviewFbgFragment;

import java.util.LinkedHashMap;

public class ReviewFbgListAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private LinkedHashMap<String, GKReading> mDayList;
    private String mUnitString;
    private String[] mKeys;
    private ReviewFbgFragment.FbgClickedListener mListener;
    private GKPreferences mPrefs;
    private boolean mAlertMode = false;

    private class FbgHolder {
        GarvelinTextView tvDate;
        GarvelinTextView tvValue;
    }

    public ReviewFbgListAdapter(
            Context context,
            LinkedHashMap<String, GKReading> list,
            ReviewFbgFragment.FbgClickedListener listener
    ) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDayList = list;
        mKeys = mDayList.keySet().toArray(new String[mDayList.size()]);
        mListener = listener;
        mPrefs = AppPreferences.getGKPreferences(context);
        // Resolved once here, so every row uses the unit preference as read at construction.
        mUnitString = context.getString((mPrefs.meterUnits == BloodGlucoseUnits.MMOL.getValue()) ? R.string.mmol : R.string.mg_dl);
    }

    /**
     * Chooses MMOL when meterUnits equals the MMOL value and MGDL for any other value, then
     * delegates the formatting to ReadingDisplayUtil.
     */
    public static String getBgValueText(Context context, GKReading reading, GKPreferences prefs) {
        return ReadingDisplayUtil.displayString(
                context,
                reading.getBgValue(),
                ((prefs.meterUnits == BloodGlucoseUnits.MMOL.getValue()) ? BloodGlucoseUnits.MMOL : BloodGlucoseUnits.MGDL),
                true
        );
    }

    @Override
    public int getCount() {
        return mDayList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDayList.get(mKeys[i]);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A LinkedHashMap may hold null values; a day mapped to null gets the prompt below.
        GKReading reading = mDayList.get(mKeys[i]);
        RelativeLayout rowView = (RelativeLayout) convertView;
        FbgHolder holder;

        if (convertView == null) {
            rowView = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_review_fbg_list_item, viewGroup, false);
            holder = new FbgHolder();
            holder.tvDate = (GarvelinTextView) rowView.findViewById(R.id.date);
            holder.tvValue = (GarvelinTextView) rowView.findViewById(R.id.value);
            holder.tvDate.setTag(i);
            rowView.setTag(holder);
        } else {
            holder = (FbgHolder) rowView.getTag();
            holder.tvDate.setTag(i);
        }
        holder.tvDate.setText(mKeys[i]);
        // Null is tested first so isSpecialSkipReading is only called with an actual reading.
        if (reading == null) {
            holder.tvValue.setText(R.string.mids_select_your_fbg);
            if (mAlertMode) {
                holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.mids_alert_red));
            } else {
                holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.onSurfaceTertiary));
            }
        } else if (MidsManager.isSpecialSkipReading(reading)) {
            holder.tvValue.setText(R.string.mids_no_fasting_reading_review);
            holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.onSurfaceSecondary));
        } else {
            // Joins the formatted value and the unit label with one space, e.g. value text "5.4"
            // and label "U" become "5.4 U".
            holder.tvValue.setText(String.format("%s %s", getBgValueText(mContext, reading, mPrefs), mUnitString));
            holder.tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.onSurfaceSecondary));
        }
        // Set on every bind because recycled rows change position; the click handler reads this id
        // to find the day key.
        rowView.setId(i);
        // The listener receives the day key string, not the reading.
        rowView.setOnClickListener(childView -> {
            int clickedId = childView.getId();
            mListener.onFbgClicked(mKeys[clickedId]);
        });
        return rowView;
    }

    /**
     * Sets the alert mode for the adapter
     *
     * @param alert if true shows the prompt of rows without a reading in the alert colour, false keeps the regular colour
     */
    public void setAlertMode(boolean alert) {
        // Only rows with no reading use this flag; notifyDataSetChanged re-binds the visible rows
        // so their prompt colour updates.
        mAlertMode = alert;
        notifyDataSetChanged();
    }
}
