/*
 * Shows a recommended dose next to the current one and reports which one the user accepts.
 * onCreateView reads the argument bundle and loads the treatment plan from MidsManager. setData
 * then takes both doses and wires the confirm button, and initListeners hands the doses to the
 * selection view. The view's callbacks swap the title and body text and set mDoseConfirmed. The
 * confirm button reads that flag to call either onDoseConfirmed or onDoseRejected, with both
 * doses.
 */
package com.garvelin.mids.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.ui.MidsDoseSelectionView;

public class NewDoseFragment extends GarvelinBaseFragment {
  public static final String TAG = "newDoseFragment";

  private Bundle mDataBundle;
  private GKTreatmentPlan mPlan;
  private NewDoseListener mListener;
  private MidsDoseSelectionView mMidsDoseSelectionView;
  private GarvelinButton mConfirmButton;
  private GarvelinTextView mSelectedDoseTitle;
  private GarvelinTextView mRecommendedDoseDrText;
  private GarvelinTextView mContactProvider;

  /**
   * Both doses come from the argument bundle in setData. They are given to the selection view and
   * passed back to the listener unchanged, whichever choice is made.
   */
  private int mRecommendedDose;
  private int mCurrentDose;
  /**
   * True only after the recommended dose is picked. It starts false, so pressing confirm before
   * any selection callback has run reports a rejection.
   */
  private boolean mDoseConfirmed;

  public NewDoseFragment() {
  }

  /**
   * The bundle is kept as the arguments, so a fragment the fragment manager recreates still has
   * it, and the listener in a field only; setData reads the bundle, and the confirm button calls
   * the listener.
   */
  public NewDoseFragment(Bundle dataBundle, NewDoseListener listener) {
    setArguments(dataBundle);
    mListener = listener;
  }

  public static NewDoseFragment create(Bundle dataBundle, NewDoseListener listener) {
    return new NewDoseFragment(dataBundle, listener);
  }

  /**
   * Picks the increase word only when the recommended dose is strictly above the current one.
   * Recommended 30 over current 25 gives increase, while 25 over 30, or equal doses, give
   * decrease.
   */
  private String getProviderNameAndText() {
    String end = getString(R.string.decrease);
    if (mRecommendedDose > mCurrentDose) {
      end = getString(R.string.increase);
    }
    return getString(R.string.mids_recommended_dose_body, mPlan.clinicianName, end);
  }

  /**
   * Returns an empty string when no plan is loaded. Otherwise the titration period both chooses
   * the plural form and fills in the count, so 1 and 7 can take different wording.
   */
  private String getTitrationPeriod() {
    String titrationPeriodString = "";
    if (mPlan != null) {
      int titrationPeriod = mPlan.titrationPeriod;
      titrationPeriodString = getResources().getQuantityString(R.plurals.number_of_days, titrationPeriod, titrationPeriod);
    }
    return titrationPeriodString;
  }

  private void initListeners() {
    mMidsDoseSelectionView.initDoses(mRecommendedDose, mCurrentDose, new DoseSelectionListener() {
      @Override
      public void onCurrentSelected() {
        mSelectedDoseTitle.setText(R.string.mids_current_dose_title);
        mRecommendedDoseDrText.setText(getString(R.string.mids_current_dose_body, getTitrationPeriod()));
        mDoseConfirmed = false;
      }

      @Override
      public void onRecommendedSelected() {
        mSelectedDoseTitle.setText(R.string.mids_recommended_dose_title);
        mRecommendedDoseDrText.setText(getProviderNameAndText());
        mDoseConfirmed = true;
      }
    });

    // ACTION_DIAL opens the dialer with the clinician's number filled in and leaves placing the
    // call to the user.
    mContactProvider.setOnClickListener(v -> {
      Intent dial = new Intent(Intent.ACTION_DIAL);
      dial.setData(Uri.parse("tel:" + mPlan.clinicianPhone));
      startActivity(dial);
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    mDataBundle = getArguments();
    View view = inflater.inflate(R.layout.fragment_mids_new_dose, container, false);
    mMidsDoseSelectionView = view.findViewById(R.id.mids_dose_selection_view);
    mSelectedDoseTitle = view.findViewById(R.id.new_dose_title);
    mConfirmButton = view.findViewById(R.id.button_confirm);
    mRecommendedDoseDrText = view.findViewById(R.id.recommended_dose_dr_text);
    mContactProvider = view.findViewById(R.id.contact_your_provider_text);

    mPlan = MidsManager.sharedInstance().getTreatmentPlan();
    // setData has to run before initListeners, because the selection view is given the doses that
    // setData reads from the bundle.
    setData();
    initListeners();

    return view;
  }

  public void setData() {
    // Bundle.getInt yields 0 for an absent key, so a bundle without these entries gives zero for
    // both doses.
    mCurrentDose = mDataBundle.getInt("currentDose");
    mRecommendedDose = mDataBundle.getInt("newDose");

    mConfirmButton.setOnClickListener(v -> {
      if (mDoseConfirmed) {
        mListener.onDoseConfirmed(mCurrentDose, mRecommendedDose);
      } else {
        mListener.onDoseRejected(mCurrentDose, mRecommendedDose);
      }
    });
  }

  public interface NewDoseListener {
    void onDoseConfirmed(int currentDose, int newDose);

    void onDoseRejected(int currentDose, int newDose);
  }

  public interface DoseSelectionListener {
    void onCurrentSelected();

    void onRecommendedSelected();
  }
}
