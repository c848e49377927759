/*
 * Backs a list of checkable feedback rows. The constructor pairs the first six strings of a
 * resource array with fixed option values in insertion order, and mKeys snapshots that order so
 * each position maps to a label and an option. getView binds each row's label and checked state
 * from the shared selection list. Taps on a row or its checkbox both end in handleCheckboxClick,
 * which updates the selection, tells the listener whether anything is selected, and redraws.
 * getSelectedOptions hands out that same selection list object.
 */
package com.garvelin.mids.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.model.MidsFeedback.MidsFeedbackOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedbackListAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    /**
     * Options in the order they were picked; no duplicates, because an option is added only when
     * it is not already present.
     */
    private List<MidsFeedbackOptions> mSelectedFeedbackOptions;
    private Map<String, MidsFeedbackOptions> mOptionsMap;
    private String[] mKeys;
    private ShareButtonListener mShareButtonListener;

    public interface ShareButtonListener {
        void onEnableShareBtn(boolean status);
    }

    private class FeedbackHolder {
        private GarvelinTextView feedbackText;
        private CheckBox checkBox;
    }

    public FeedbackListAdapter(Context context, ShareButtonListener shareButtonListener) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The array needs at least six entries or the puts below throw. Two equal strings would
        // share one map key, so the later option would replace the earlier one and getCount would
        // drop to five.
        String[] options = context.getResources().getStringArray(R.array.mids_feedback_options);
        mShareButtonListener = shareButtonListener;
        mSelectedFeedbackOptions = new ArrayList<>();
        mOptionsMap = new LinkedHashMap<>();
        mOptionsMap.put(options[0], MidsFeedbackOptions.BENEFITS_OF_MIDS);
        mOptionsMap.put(options[1], MidsFeedbackOptions.HOW_MIDS_WORKS);
        mOptionsMap.put(options[2], MidsFeedbackOptions.TREATMENT_PLAN_CHANGES);
        mOptionsMap.put(options[3], MidsFeedbackOptions.PROGRAM_SUSPENSION);
        mOptionsMap.put(options[4], MidsFeedbackOptions.MIDS_SUMMARY);
        mOptionsMap.put(options[5], MidsFeedbackOptions.NONE);
        // Fixed here: position i always means the i-th inserted label.
        mKeys = mOptionsMap.keySet().toArray(new String[mOptionsMap.size()]);
    }

    @Override
    public int getCount() {
        return mOptionsMap.size();
    }

    @Override
    public Object getItem(int i) {
        return mOptionsMap.get(mKeys[i]);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        RelativeLayout rowView = (RelativeLayout) convertView;
        FeedbackHolder holder;
        MidsFeedbackOptions feedbackOption = (MidsFeedbackOptions) getItem(i);

        if (convertView == null) {
            rowView = (RelativeLayout) mLayoutInflater.inflate(R.layout.mids_feedback_list_item, viewGroup, false);
            holder = new FeedbackHolder();
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            holder.feedbackText = (GarvelinTextView) rowView.findViewById(R.id.feedback_text);
            // The tag carries the row's current position so the click handler looks up the right
            // option even after the view is recycled for another row.
            holder.checkBox.setTag(i);
            rowView.setTag(holder);
            rowView.setId(i);
        } else {
            holder = (FeedbackHolder) rowView.getTag();
            holder.checkBox.setTag(i);
            rowView.setId(i);
        }
        holder.feedbackText.setText(mKeys[i]);
        holder.checkBox.setChecked(mSelectedFeedbackOptions.contains(feedbackOption));
        // Reattached on every bind so the handler reads the tag set for this binding.
        holder.checkBox.setOnClickListener(checkBoxClickView -> handleCheckboxClick((Integer) checkBoxClickView.getTag()));
        rowView.setOnClickListener(rowClickView -> {
            CheckBox checkbox = (CheckBox) rowClickView.findViewById(R.id.checkbox);
            if (checkbox != null) {
                // Routes row taps through the checkbox's own listener, so a row tap and a checkbox
                // tap toggle the box and update the selection the same way.
                checkbox.performClick();
            }
        });
        return rowView;
    }

    private void handleCheckboxClick(int position) {
        MidsFeedbackOptions clickedItem = (MidsFeedbackOptions) getItem(position);
        if (mSelectedFeedbackOptions.contains(clickedItem)) {
            mSelectedFeedbackOptions.remove(clickedItem);
        } else {
            // NONE cannot be selected together with any other option
            if (clickedItem == MidsFeedbackOptions.NONE || mSelectedFeedbackOptions.contains(MidsFeedbackOptions.NONE)) {
                mSelectedFeedbackOptions.clear();
            }
            mSelectedFeedbackOptions.add(clickedItem);
        }
        // Sharing is enabled only while at least one option is selected, so unticking the last one
        // sends false.
        mShareButtonListener.onEnableShareBtn(mSelectedFeedbackOptions.size() != 0);
        // Re-binds the rows so boxes cleared by the NONE rule show as unchecked.
        notifyDataSetChanged();
    }

    public List<MidsFeedbackOptions> getSelectedOptions() {
        return mSelectedFeedbackOptions;
    }
}
