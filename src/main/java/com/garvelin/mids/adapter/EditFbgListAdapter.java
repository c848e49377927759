/*
 * Shows the readings for one map entry as a single-choice list and reports the chosen reading,
 * with the entry's key, to the listener. Readings flagged as special skip entries use a separate
 * layout with a fixed message instead of a date and value. The selection starts at the previously
 * selected reading; a tap moves it and redraws the rows, then reports it at once if it matches the
 * preferred reading computed at construction or is the list's only entry and a skip entry, and
 * otherwise asks for confirmation, where declining restores the earlier selection.
 */
package com.garvelin.mids.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.fragment.EditFbgFragment;
import com.garvelin.util.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.preferences.AppPreferences;

public class EditFbgListAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The highlighted reading, compared with equals when radio buttons are drawn.
     */
    private GKReading mSelectedReading;
    /**
     * Kept to restore the selection when the user declines the confirmation dialog.
     */
    private GKReading mPreviouslySelectedReading;
    /**
     * Null unless there are at least two readings and one falls inside the computed time window;
     * when null, every tap except on a lone skip entry goes through the dialog.
     */
    private GKReading mPreferredReading;
    private Map.Entry<String, List<GKReading>> mFbgsEntry;
    private EditFbgFragment.FbgSelectedListener mListener;
    private GKPreferences mPrefs;
    private String mUnitString;

    private static final int NO_READINGS_VIEW_TYPE = 1;
    private static final int NORMAL_VIEW_TYPE = 0;
    private static final int VIEW_TYPE_COUNT = 2;


    public EditFbgListAdapter(Context context, Map.Entry<String, List<GKReading>> fbgsEntry, GKReading previouslySelectedReading, EditFbgFragment.FbgSelectedListener listener) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFbgsEntry = fbgsEntry;
        mPreviouslySelectedReading = previouslySelectedReading;
        mSelectedReading = previouslySelectedReading;

        mListener = listener;
        mPrefs = AppPreferences.getGKPreferences(mContext);
        // The unit label follows the stored meter units: mmol when they equal the MMOL value,
        // mg/dL for any other value.
        mUnitString = mContext.getString((mPrefs.meterUnits == BloodGlucoseUnits.MMOL.getValue()) ? R.string.mmol : R.string.mg_dl);
        mPreferredReading = getPreferredReading();
    }

    /**
     * Builds a window from the check-FBG reminder's trigger times on the first reading's date: the
     * upper bound is the time for argument 0 plus 4 hours and 1 minute, the lower bound the time
     * for argument 59 minus 4 hours and 1 minute. Among readings strictly inside it, the one whose
     * distance from the upper bound is largest is kept.
     */
    private GKReading getPreferredReading() {
        if (mFbgsEntry.getValue().size() > 1) {
            GKReminder reminder = MidsManager.sharedInstance().getAdherenceCards().getReminders().getCheckFbgCReminder();
            Date startDate = mFbgsEntry.getValue().get(0).getTimestamp();
            Date fbgTimeGC = reminder.getTriggerTimeOnDate(startDate, 0);
            Date fbgTimeBegin = DateUtil.addMinutes(DateUtil.addHours(fbgTimeGC, 4), 1);
            Date fbgTimeEnd = DateUtil.addMinutes(DateUtil.addHours(reminder.getTriggerTimeOnDate(startDate, 59), -4), -1);
            // Starting at Long.MIN_VALUE makes the first reading found in the window always taken;
            // a later one replaces it only if strictly farther from the upper bound, so ties keep
            // the earlier reading.
            long timeDiff = Long.MIN_VALUE;

            GKReading newReading = null;
            for (GKReading reading : mFbgsEntry.getValue()) {
                if (reading.timestampGMT.before(fbgTimeBegin) && reading.timestampGMT.after(fbgTimeEnd)) {
                    long readingTimeDiff = Math.abs(reading.timestampGMT.getTime() - fbgTimeBegin.getTime());
                    if (readingTimeDiff > timeDiff) {
                        newReading = reading;
                        timeDiff = readingTimeDiff;
                    }
                }
            }
            return newReading;
        }

        return null;
    }


    public int getCount() {
        return mFbgsEntry.getValue().size();
    }

    public Object getItem(int position) {
        return mFbgsEntry.getValue().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    public int getItemViewType(int position) {
        if (MidsManager.isSpecialSkipReading(mFbgsEntry.getValue().get(position)))
            return NO_READINGS_VIEW_TYPE;
        else
            return NORMAL_VIEW_TYPE;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GKReading item = mFbgsEntry.getValue().get(position);

        final FbgHolder holder;
        RelativeLayout viewObj = (RelativeLayout) convertView;
        int viewType = getItemViewType(position);

        //check if recycled view exists for use
        if (convertView == null) {
            //set proper item view based on view type
            if (viewType == NORMAL_VIEW_TYPE) {
                viewObj = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_edit_fbg_list_item, parent, false);
                holder = new FbgHolder();
                holder.tvDate = (GarvelinTextView) viewObj.findViewById(R.id.date);
                holder.tvValue = (GarvelinTextView) viewObj.findViewById(R.id.value);
                holder.radioBtn = (ImageView) viewObj.findViewById(R.id.radio_button);
                holder.tvDate.setTag(Integer.valueOf(position));
                viewObj.setTag(holder);
            } else {   //NO_READINGS_VIEW_TYPE
                viewObj = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_edit_fbg_list_item_no_readings, parent, false);
                holder = new FbgHolder();
                // In the no-readings layout the message goes into the view with id value, and
                // tvValue stays null; the binding below touches tvValue only for normal rows.
                holder.tvDate = (GarvelinTextView) viewObj.findViewById(R.id.value);
                holder.radioBtn = (ImageView) viewObj.findViewById(R.id.radio_button);
                holder.tvDate.setTag(Integer.valueOf(position));
                viewObj.setTag(holder);
            }

        } else {
            holder = (FbgHolder) viewObj.getTag();
            holder.tvDate.setTag(Integer.valueOf(position));
        }

        //populate data for views
        if (viewType == NO_READINGS_VIEW_TYPE) {
            SpannableStringBuilder builder = new SpannableStringBuilder(mContext.getString(R.string.mids_dont_have_fasting_reading));
            // Bolds characters 15 to 21 of the message; setSpan throws if the message is shorter
            // than 22 characters, so the string resource must be at least that long.
            builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 15, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvDate.setText(builder);
        } else {
            holder.tvDate.setText(LocalizedDateUtil.formatDateTime(mContext, item.timestampGMT));
            holder.tvValue.setText(String.format("%s %s", ReviewFbgListAdapter.getBgValueText(mContext, item, mPrefs), mUnitString));
        }

        // The radio state is recomputed from mSelectedReading on every bind, which is why a tap
        // only needs notifyDataSetChanged to move it.
        holder.radioBtn.setImageResource(item.equals(mSelectedReading) ? R.drawable.radio_button_on : R.drawable.radio_button_off);
        // Set on every bind, new or recycled, because the click handler reads the row index back
        // from the view id.
        viewObj.setId(position);

        //handle radio input selection
        viewObj.setOnClickListener(v -> {
            int positionIn = v.getId();
            mSelectedReading = mFbgsEntry.getValue().get(positionIn);
            // The rows are redrawn before the decision, so the new radio state shows behind any
            // dialog.
            notifyDataSetChanged();
            // The pick is reported directly when it equals the preferred reading, or when the list
            // holds a single skip entry; every other pick needs confirmation.
            if ((mPreferredReading != null && mSelectedReading.equals(mPreferredReading)) || (MidsManager.isSpecialSkipReading(mSelectedReading) && mFbgsEntry.getValue().size() == 1)) {
                mListener.onFbgSelected(mFbgsEntry.getKey(), mSelectedReading);

            } else {
                int titleRes;
                String message;
                int positiveRes;
                int negativeRes;

                // A skip entry among several rows gets a yes/no prompt with an empty title that
                // names the row's day.
                if (MidsManager.isSpecialSkipReading(mSelectedReading)) {
                    titleRes = R.string.empty;
                    message = String.format(mContext.getString(R.string.mids_fbg_dialog_no_readings), LocalizedDateUtil.formatDayOfWeekWithYear(item.timestampGMT));
                    positiveRes = R.string.yes;
                    negativeRes = R.string.no;

                } else {
                    titleRes = R.string.mids_fbg_dialog_confirm_your_fasting_reading;
                    // The message is filled with the row's value, the unit label and the row's day
                    // of week, then the selected reading's date and time.
                    message = String.format(mContext.getString(R.string.mids_fbg_dialog_different_reading),
                            ReviewFbgListAdapter.getBgValueText(mContext, item, mPrefs), mUnitString,
                            LocalizedDateUtil.formatDayOfWeek(item.timestampGMT), LocalizedDateUtil.formatDateTime(mContext, mSelectedReading.timestampGMT));
                    positiveRes = R.string.confirm;
                    negativeRes = R.string.cancel;
                }
                AlertDialog dialogMessage = new AlertDialog.Builder(mContext)
                        .setTitle(titleRes)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveRes, (dialogIn, which) -> mListener.onFbgSelected(mFbgsEntry.getKey(), mSelectedReading))
                        .setNegativeButton(negativeRes, (dialog, which) -> {
                            mSelectedReading = mPreviouslySelectedReading;
                            notifyDataSetChanged();
                        }).create();

                // Together with setCancelable(false), this leaves the two buttons as the only way
                // out, so the selection is either reported or rolled back.
                dialogMessage.setCanceledOnTouchOutside(false);
                dialogMessage.show();
            }
        });

        return viewObj;
    }

    private class FbgHolder {
        GarvelinTextView tvDate;
        GarvelinTextView tvValue;
        ImageView radioBtn;
    }
}
