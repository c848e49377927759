/*
 * Shows where an average fasting value falls against a target range and lets the user continue.
 * The constructor stores a bundle holding min, max and average as the arguments. onCreateView
 * reads these into fields, then initViews sets the range bar and picks the matching title and
 * description. The continue click goes to the TargetRangleListener given at creation.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.ui.RangeProgressView;

public class TargetRangeFragment extends GarvelinBaseFragment {

    public static final String TAG = "targetRangeFragment";
    private GarvelinButton mContinueButton;
    private GarvelinTextView mProgressTitleText;
    private GarvelinTextView mProgressDescriptionText;
    private RangeProgressView mRangeProgressView;
    private TargetRangleListener mListener;
    private Bundle mDataBundle;

    private int mTargetRangeMin;
    private int mTargetRangeMax;
    private float mAverage;

    public static TargetRangeFragment create(Bundle dataBundle, TargetRangleListener listener){
        return new TargetRangeFragment(dataBundle, listener);
    }

    public TargetRangeFragment(){
    }

    /**
     * The bundle is kept as the arguments, so a fragment the fragment manager recreates still has
     * it; the listener is kept in a field only.
     */
    public TargetRangeFragment(Bundle dataBundle, TargetRangleListener listener){
        setArguments(dataBundle);
        mListener = listener;
    }

    private void initTargetRangeData(){
        // Missing keys read as 0 and 0.0, because these are the defaults of Bundle getInt and
        // getFloat.
        mTargetRangeMin = mDataBundle.getInt("min");
        mTargetRangeMax = mDataBundle.getInt("max");
        mAverage = mDataBundle.getFloat("average");
    }

    private void initViews(View view){
        mContinueButton = view.findViewById(R.id.continue_button);
        mRangeProgressView = view.findViewById(R.id.range_progress_view);
        mProgressTitleText = view.findViewById(R.id.progress_title);
        mProgressDescriptionText = view.findViewById(R.id.progress_description);
        mContinueButton.setOnClickListener((view1 -> mListener.onContinueClicked()));

        mRangeProgressView.setTargetRange(mTargetRangeMin, mTargetRangeMax);
        // The bar gets the average rounded to a whole number, so 6.5 becomes 7, while the text
        // below compares the unrounded value.
        mRangeProgressView.setValue(Math.round(mAverage));
        updateProgressText();
    }

    private void updateProgressText() {
        int titleText;
        int descriptionTex;
        // Both bounds count as on target. With min 4, max 7 and an average of 7.4, the bar shows 7
        // but the text says above range, because the comparison uses the float.
        if (mAverage < mTargetRangeMin) {
            titleText = R.string.youre_below_your_target_range;
            descriptionTex = R.string.decreaseing_your_daily_insulin;
        } else if (mAverage >= mTargetRangeMin && mAverage <= mTargetRangeMax) {
            titleText = R.string.youre_right_on_target;
            descriptionTex = R.string.your_average_fasting_glucose_is_within;
        } else {
            titleText = R.string.youre_above_your_target_range;
            descriptionTex = R.string.increasing_your_daily_insulin;
        }

        mProgressTitleText.setText(titleText);
        mProgressDescriptionText.setText(descriptionTex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must come before initTargetRangeData, which reads mDataBundle, and that must come
        // before initViews, which uses the fields it fills.
        mDataBundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_mids_target_range, container, false);
        initTargetRangeData();
        initViews(view);
        return view;
    }

    public interface TargetRangleListener {
        void onContinueClicked();
    }

}
