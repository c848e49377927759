/*
 * Lists days with their readings for review and lets the user open a definition dialog or
 * continue. The host passes a day-to-reading map and a listener, and the list adapter gets both.
 * Continue reaches the listener only when every day has a reading; otherwise the list switches to
 * alert mode. The map survives recreation through the arguments and is rebuilt in onCreate.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.adapter.ReviewFbgListAdapter;
import com.garvelin.mids.ui.FbgDefinitionDialog;
import com.garvelin.mids.util.MidsPrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ReviewFbgFragment extends GarvelinBaseFragment {
  public final static String TAG = "reviewFbgFragment";
  private GarvelinTextView mReviewFbgDescription;
  private ImageView mInfoButton;
  private GarvelinButton mContinueButton;
  private ListView mFbgList;
  private LinkedHashMap<String, GKReading> mDaysMap;
  private ReviewFbgListAdapter mAdapter;
  private FbgClickedListener mListener;
  /**
   * Turns true the first time continue finds a day without a reading, and is never set back to
   * false in this class.
   */
  private boolean mAlertMode = false;
  /**
   * Read from MidsPrefs in onCreate and cleared once the first view is built, so the dialog opens
   * by itself at most once per fragment instance.
   */
  private boolean mShowFbgDialog;

  public interface FbgClickedListener {
    void onFbgClicked(String day);
    void onContinueClicked();
  }

  public ReviewFbgFragment() {
  }

  /**
   * The map is the host's own, which it fills in as days are picked, so it is kept in a field. The
   * arguments keep its days and readings as given, for a fragment the fragment manager recreates
   * (which the host then replaces with its first page); the listener is kept in a field only.
   */
  public ReviewFbgFragment(LinkedHashMap<String, GKReading> daysMap, FbgClickedListener listener) {
    mDaysMap = daysMap;
    mListener = listener;
    Bundle arguments = new Bundle();
    // The keySet and values of a LinkedHashMap iterate in the same insertion order, so index i of
    // the two lists names the same entry. onCreate relies on this pairing.
    arguments.putStringArrayList("days", new ArrayList<>(daysMap.keySet()));
    arguments.putParcelableArrayList("readings", new ArrayList<>(daysMap.values()));
    setArguments(arguments);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mShowFbgDialog = MidsPrefs.getShouldShowFbgDefinition(getContext());
    // A fragment the fragment manager recreates has only its arguments.
    if (mDaysMap == null) {
      mDaysMap = new LinkedHashMap<>();
      ArrayList<String> days = getArguments().getStringArrayList("days");
      ArrayList<GKReading> readings = getArguments().getParcelableArrayList("readings");
      // Rebuilds the entries in the saved order, pairing each day with the reading at the same
      // index.
      for (int i = 0; i < days.size(); i++) {
        mDaysMap.put(days.get(i), readings.get(i));
      }
    }
  }

  public static ReviewFbgFragment create(LinkedHashMap<String, GKReading> daysMap,
                                         FbgClickedListener listener) {
    return new ReviewFbgFragment(daysMap, listener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mids_review_fbg, container, false);
    mReviewFbgDescription = view.findViewById(R.id.review_fbg_description);
    mReviewFbgDescription.setText(Html.fromHtml(getContext().getString(R.string.mids_review_fbg_header_text)));
    mInfoButton = view.findViewById(R.id.info_image);
    mContinueButton = view.findViewById(R.id.continue_button);
    mFbgList = view.findViewById(R.id.fbg_list);
    mFbgList.setDividerHeight(0);
    mAdapter = new ReviewFbgListAdapter(getContext(), mDaysMap, mListener);
    mFbgList.setAdapter(mAdapter);

    mInfoButton.setOnClickListener(v -> showFbgDialog());

    mContinueButton.setOnClickListener(v -> {
      // A null value marks a day without a reading, so any such day blocks continuing.
      if (mDaysMap.containsValue(null)) {
        mAlertMode = true;
        mAdapter.setAlertMode(true);
      } else {
        mListener.onContinueClicked();
      }
    });

    if (mShowFbgDialog) {
      showFbgDialog();
      mShowFbgDialog = false;
    }

    // Applied on every view creation, so a list built again for this instance keeps the alert
    // state it had already reached.
    mAdapter.setAlertMode(mAlertMode);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called by the info button and for the automatic first showing; each call builds a new dialog.
   */
  public void showFbgDialog() {
    new FbgDefinitionDialog(getContext()).show();
  }
}
