/*
 * Lists the fasting glucose readings of one day and lets the user pick one as that day's FBG. The
 * readings map is keyed by day, and the selected key chooses which list the page shows. The first
 * reading of that day supplies the date used in the description and the activity title.
 * EditFbgListAdapter shows the list and receives the listener that reports the chosen key and
 * reading. The info icon opens the FBG definition dialog.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.adapter.EditFbgListAdapter;
import com.garvelin.mids.ui.FbgDefinitionDialog;
import com.garvelin.util.StringUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays all the FBG values taken during that day. Also selects one of them as the FBG for the day.
 */

public class EditFbgFragment extends GarvelinBaseFragment {

    /**
     * Called with the day key and the chosen reading; the listener is handed to the adapter, which
     * makes the call.
     */
    public interface FbgSelectedListener {
        void onFbgSelected(String key, GKReading readings);
    }

    public static final String TAG = "editFbgFragment";

    private FbgSelectedListener mListener;
    /**
     * After recreation this holds only the selected day, rebuilt from the arguments.
     */
    private Map<String, List<GKReading>> mAllReadings;
    private String mSelectedKey;
    private GKReading mSelectedReading;
    private ListView mFbgList;
    private GarvelinTextView mReviewFbgDescription;
    private ImageView mInfoImage;
    private EditFbgListAdapter mAdapter;

    public EditFbgFragment() {
    }

    /**
     * The LinkedHashMap keeps days in insertion order for any iteration over the readings. The
     * arguments keep the selected day, its readings and the reading picked, all the page draws,
     * for a fragment the fragment manager recreates (which the host then replaces with its first
     * page); the listener is kept in a field only.
     */
    public EditFbgFragment(LinkedHashMap<String, List<GKReading>> allReadings, String selectedKey,
                           GKReading selectedReading, FbgSelectedListener listener) {
        mAllReadings = allReadings;
        mListener = listener;
        mSelectedKey = selectedKey;
        mSelectedReading = selectedReading;
        Bundle arguments = new Bundle();
        arguments.putString("selectedKey", selectedKey);
        // The selected key must be present in the map: copying a null list into the ArrayList that
        // putParcelableArrayList needs throws NullPointerException.
        arguments.putParcelableArrayList("readings", new ArrayList<>(allReadings.get(selectedKey)));
        arguments.putParcelable("selectedReading", selectedReading);
        setArguments(arguments);
    }

    public static EditFbgFragment create(LinkedHashMap<String, List<GKReading>> allReadings,
                                         String selectedKey,
                                         GKReading selectedReading,
                                         FbgSelectedListener listener) {
        return new EditFbgFragment(allReadings, selectedKey, selectedReading, listener);
    }

    /**
     * Scans the entries in order and compares keys with equals; it returns null when no key
     * matches.
     */
    private Map.Entry<String, List<GKReading>> getEntryByKey(String key) {
        for(Map.Entry<String, List<GKReading>> entry : mAllReadings.entrySet()) {
            if(entry.getKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    private String getFormattedDateForTitle() {
        Map.Entry<String, List<GKReading>> selectedEntry = getEntryByKey(mSelectedKey);
        // The day's list must be non-empty, because its first reading supplies the timestamp for
        // the date.
        GKReading firstReadingForSelectedEntry = selectedEntry.getValue().get(0);

        return LocalizedDateUtil.formatDayMonthNumberOfDayInMonth(firstReadingForSelectedEntry.timestampGMT);
    }

    /**
     * Sets the host activity's title to the selected day's date; the cast requires
     * DoseCheckupFlowActivity as host.
     */
    private void updateHeaderTextAndTitle() {
        ((DoseCheckupFlowActivity)getActivity()).setTitle(getFormattedDateForTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the fragment manager recreates has only its arguments.
        if (mAllReadings == null) {
            mSelectedKey = getArguments().getString("selectedKey");
            mSelectedReading = getArguments().getParcelable("selectedReading");
            mAllReadings = new LinkedHashMap<>();
            mAllReadings.put(mSelectedKey, getArguments().<GKReading>getParcelableArrayList("readings"));
        }

        View view = inflater.inflate(R.layout.fragment_mids_edit_fbg, container, false);

        mReviewFbgDescription = view.findViewById(R.id.review_fbg_description);
        mInfoImage = view.findViewById(R.id.info_image);

        // The date is inserted into the header sentence, and the same date string is then matched
        // again for bolding.
        String description = String.format(getString(R.string.mids_edit_fbg_header_text), getFormattedDateForTitle());
        mReviewFbgDescription.setText(StringUtility.makeSectionOfTextBold(description,
                getString(R.string.fasting), getFormattedDateForTitle()));

        mFbgList = view.findViewById(R.id.fbg_list);
        mFbgList.setDividerHeight(0);
        // Builds an adapter here so the list has rows as soon as the view exists; onResume
        // replaces it.
        mAdapter = new EditFbgListAdapter(getContext(), getEntryByKey(mSelectedKey), mSelectedReading, mListener);
        mFbgList.setAdapter(mAdapter);
        mInfoImage.setOnClickListener(v -> showFbgDialog());
        return view;
    }

    /**
     * Refreshes the title and rebuilds the adapter each time the page returns to the front, so the
     * list is redrawn from mSelectedKey and mSelectedReading.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateHeaderTextAndTitle();
        mAdapter = new EditFbgListAdapter(getContext(), getEntryByKey(mSelectedKey), mSelectedReading, mListener);
        mFbgList.setAdapter(mAdapter);
    }

    /**
     * Each tap creates and shows a new definition dialog.
     */
    public void showFbgDialog() {
        FbgDefinitionDialog dialog = new FbgDefinitionDialog(getContext());
        dialog.show();
    }
}
