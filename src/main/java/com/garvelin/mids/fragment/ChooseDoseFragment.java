/*
 * Lets the user confirm a dose, either keeping the current dose or picking another from a list,
 * and reports the choice through ChooseDoseListener. onCreateView reads the dose list, current
 * dose, low-BG flag and scenario from the arguments. It then builds one of two screens: a
 * single-option screen when the "text" flag is set, or the full two-option screen backed by a
 * ChooseDoseListAdapter. On the two-option screen the two tappable rows act as a radio pair
 * tracked in mSelectedRadioButton. The confirm button's enabled state is recomputed on each row
 * tap and on each change to the adapter's dose.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.adapter.ChooseDoseListAdapter;
import com.garvelin.mids.core.MidsConstants;
import com.garvelin.mids.model.DoseCheckupDoses;

import java.util.ArrayList;

public class ChooseDoseFragment extends GarvelinBaseFragment {
    public static final String TAG = "chooseDoseFragment";

    /**
     * These values are stored as view tags on the two rows and compared against
     * mSelectedRadioButton; NONE_SELECTED is the start state before any tap.
     */
    private static final int ORIGINAL_DOSE_RADIO = 0;
    private static final int DIFFERENT_DOSE_RADIO = 1;
    private static final int NONE_SELECTED = 2;

    private Bundle mDataBundle;
    private ChooseDoseListener mListener;

    private GarvelinButton mConfirmDoseBtn;
    private GarvelinTextView mConfirmDoseTv;

    private LinearLayout mListLayout;
    private ListView mListView;

    private RelativeLayout mOriginalDoseLayout;
    private ImageView mOriginalDoseRadio;
    private GarvelinTextView mOriginalDoseText;

    private RelativeLayout mDifferentDoseLayout;
    private ImageView mDifferentDoseRadio;
    private GarvelinTextView mDifferentDoseText;

    private View mDividerTop;
    private View mDividerBottom;

    private ChooseDoseListAdapter mAdapter;
    private ArrayList<DoseCheckupDoses.Dose> mDoseList;
    private int mCurrentDose;
    private boolean mIsLowBg;
    private int mScenario;
    private int mSelectedRadioButton = NONE_SELECTED;

    /**
     * The adapter calls this whenever its selected dose changes, so the confirm button follows the
     * list selection.
     */
    private ChooseDoseListAdapter.DoseUpdatedListener mDoseUpdatedListener = () -> updateContinueButtonState();

    /**
     * The tag set on each row in initAllViews tells which row was tapped.
     */
    private View.OnClickListener mRadioButtonListener = (view) -> {
        int id = (int)view.getTag();
        radioButtonClicked(id);
    };

    /**
     * onDoseSelected is fired from the two-option screen and onDifferentDoseConfirmed from the
     * single-option screen.
     */
    public interface ChooseDoseListener{
        void onDoseSelected(int selectedDose, int scenario, boolean isLowBg);
        void onDifferentDoseConfirmed(int differentDose);
    }

    public static ChooseDoseFragment create(Bundle dataBundle, ChooseDoseListener listener) {
        return new ChooseDoseFragment(dataBundle, listener);
    }

    public ChooseDoseFragment(){
    }

    /**
     * The bundle is kept as the arguments, so a fragment the fragment manager recreates still has
     * it; the listener is kept in a field only.
     */
    public ChooseDoseFragment(Bundle dataBundle, ChooseDoseListener listener){
        setArguments(dataBundle);
        mListener = listener;
    }

    /**
     * Builds the two-option screen; the dose list starts hidden and appears once the
     * different-dose row is chosen. mDoseList, mCurrentDose and mScenario must already be read,
     * since the adapter and the texts use them.
     */
    private void initAllViews(View view) {
        mListView = (ListView) view.findViewById(R.id.dose_list);
        mListView.setDividerHeight(0);
        mAdapter = new ChooseDoseListAdapter(getContext(), mDoseList, mDoseUpdatedListener, mScenario);
        mListView.setAdapter(mAdapter);

        mConfirmDoseBtn = (GarvelinButton) view.findViewById(R.id.confirm_dose_btn);
        mConfirmDoseTv = (GarvelinTextView) view.findViewById(R.id.header_text);
        mConfirmDoseTv.setText(Html.fromHtml(getString(getTitleForScenario(mScenario))));
        mListLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        mListLayout.setVisibility(View.INVISIBLE);

        mOriginalDoseLayout = (RelativeLayout) view.findViewById(R.id.original_dose_layout);
        mOriginalDoseLayout.setTag(ORIGINAL_DOSE_RADIO);
        mOriginalDoseLayout.setOnClickListener(mRadioButtonListener);

        mDifferentDoseLayout = (RelativeLayout) view.findViewById(R.id.different_dose_layout);
        mDifferentDoseLayout.setTag(DIFFERENT_DOSE_RADIO);
        mDifferentDoseLayout.setOnClickListener(mRadioButtonListener);

        mOriginalDoseRadio = (ImageView) view.findViewById(R.id.original_dose_radio);
        mDifferentDoseRadio = (ImageView) view.findViewById(R.id.different_dose_radio);
        mOriginalDoseText = (GarvelinTextView) view.findViewById(R.id.original_dose_text);
        mOriginalDoseText.setText(String.format(getString(R.string.choose_dose_original), Integer.toString(mCurrentDose)));
        mDifferentDoseText = (GarvelinTextView) view.findViewById(R.id.different_dose_text);
        mDifferentDoseText.setText(getString(R.string.choose_dose_adjustment_period));

        mDividerTop = view.findViewById(R.id.divider_top);
        mDividerBottom = view.findViewById(R.id.divider_bottom);

        // The dose is read at tap time, so it reflects the row and list selection current at that
        // moment.
        mConfirmDoseBtn.setOnClickListener(v -> mListener.onDoseSelected(getSelectedDose(), mScenario, mIsLowBg));
    }

    /**
     * Example: with the original row selected and currentDose 12, this returns 12. Otherwise it
     * returns the adapter's selected dose as an int; updateContinueButtonState disables the button
     * while that selection is null.
     */
    private int getSelectedDose() {
        return mSelectedRadioButton == ORIGINAL_DOSE_RADIO ? mCurrentDose : mAdapter.getSelectedDose().getValueInt();
    }

    /**
     * Gets the title string resource for the given scenario
     *
     * @param scenarioType The scenario to get the title for
     * @return The string resource to show
     */
    private int getTitleForScenario(int scenarioType) {
        int stringId;

        // Any scenario other than the two named cases, including 0 when the bundle has none, falls
        // back to the scenario 6 title.
        switch (scenarioType) {
            case MidsConstants.SCENARIO_UNSAFE_LESS_THAN_HALF:
                stringId = R.string.scenario_1_msg_no_low_bg;
                break;
            case MidsConstants.SCENARIO_INCONSISTENT_BUT_SAFE:
                stringId = R.string.scenario_5_msg_no_low_bg;
                break;
            default:
                stringId = R.string.scenario_6_msg_no_low_bg;
                break;
        }

        return stringId;
    }

    /**
     * Single-option screen: only the original-dose row remains, without its radio icon, and no
     * adapter or row click listeners are set. The selection is fixed to the original row and the
     * button is enabled at once. Confirming sends the "dose" value from the arguments, not
     * currentDose.
     */
    private void initHeader(View view){
        mConfirmDoseBtn = (GarvelinButton) view.findViewById(R.id.confirm_dose_btn);
        mConfirmDoseTv = (GarvelinTextView) view.findViewById(R.id.header_text);
        mConfirmDoseTv.setText(Html.fromHtml(getString(R.string.scenario_4_msg_no_low_bg)));
        mListLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        mListLayout.setVisibility(View.INVISIBLE);

        //alter for only the one option
        mDividerTop = view.findViewById(R.id.divider_top);
        mDividerTop.setVisibility(View.INVISIBLE);

        mDividerBottom = view.findViewById(R.id.divider_bottom);

        mOriginalDoseRadio = (ImageView) view.findViewById(R.id.original_dose_radio);
        mOriginalDoseRadio.setVisibility(View.INVISIBLE);

        mDifferentDoseLayout = (RelativeLayout) view.findViewById(R.id.different_dose_layout);
        mDifferentDoseLayout.setVisibility(View.INVISIBLE);

        mConfirmDoseBtn.setOnClickListener(v -> mListener.onDifferentDoseConfirmed(mDataBundle.getInt("dose")));
        mSelectedRadioButton = ORIGINAL_DOSE_RADIO;
        mConfirmDoseBtn.setEnabled(true);
    }

    private void radioButtonClicked(int id) {
        // A tap on the row that is already selected changes no views but still rechecks the
        // button.
        if(id != mSelectedRadioButton) {
            mSelectedRadioButton = id;

            if(id == ORIGINAL_DOSE_RADIO){
                mOriginalDoseRadio.setImageResource(R.drawable.radio_button_on);
                mDifferentDoseRadio.setImageResource(R.drawable.radio_button_off);
                mListLayout.setVisibility(View.INVISIBLE);
                mDividerTop.setVisibility(View.VISIBLE);
            }else{
                mOriginalDoseRadio.setImageResource(R.drawable.radio_button_off);
                mDifferentDoseRadio.setImageResource(R.drawable.radio_button_on);
                mListLayout.setVisibility(View.VISIBLE);
                mDividerTop.setVisibility(View.INVISIBLE);
            }
        }
        updateContinueButtonState();
    }

    private void updateContinueButtonState() {
        // The button is disabled while no row is selected, or while the different row is selected
        // with no list dose chosen.
        boolean buttonShouldBeEnabled = mSelectedRadioButton == ORIGINAL_DOSE_RADIO ||
                (mSelectedRadioButton == DIFFERENT_DOSE_RADIO && mAdapter.getSelectedDose() != null);
        // The adapter is created in initAllViews before the button is looked up, so the button can
        // still be null when this runs.
        if (mConfirmDoseBtn != null) {
            mConfirmDoseBtn.setEnabled(buttonShouldBeEnabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDataBundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_mids_choose_dose, container, false);

        // The dose list arrives as a serialized ArrayList; missing ints and booleans default to 0
        // and false.
        mDoseList = (ArrayList<DoseCheckupDoses.Dose>) mDataBundle.getSerializable("doseList");
        mCurrentDose = mDataBundle.getInt("currentDose", 0);
        mIsLowBg = mDataBundle.getBoolean("lowBg", false);
        mScenario = mDataBundle.getInt("scenario", 0);

        // The "text" flag chooses the single-option screen over the full two-option one.
        boolean isScenarioFour = mDataBundle.getBoolean("text", false);
        if(isScenarioFour){
            initHeader(view);
        }else {
            initAllViews(view);
        }

        return view;
    }

}
