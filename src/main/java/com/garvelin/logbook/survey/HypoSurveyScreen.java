/*
 * Describes one hypo survey screen and carries the user's selection across an edit.
 * fillEditIndices copies the selected indices from the adapter's owner into mEditIndices.
 * applyEditIndices later writes those indices back onto the adapter's items. Fill must run before
 * apply, or apply does nothing. Every new screen starts in FIRST_TIME mode.
 */
package com.garvelin.logbook.survey;

import com.garvelin.logbook.adapter.HypoSurveyAdapter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data class describing a single screen of the Hypo Survey:
 * - the title of the screen
 * - the text of the screen
 * - the item adapter
 * - the selected values for the screen's item adapter
 */
public class HypoSurveyScreen implements Serializable {
    protected static final long serialVersionUID = 0L;

    private int mTitleStringId;
    private int mTextStringId;
    HypoSurveyAdapter mAdapter;
    /**
     * Positions in the adapter's item list. The field stays null until fillEditIndices finds an
     * adapter with an owner.
     */
    ArrayList<Integer> mEditIndices;
    private final String mTooltipTitle;
    private final String mTooltipText;
    private String mComment;
    private HypoSurveyScreenMode mMode;
    private int mPosition;

    public HypoSurveyScreen(HypoSurveyAdapter adapter) {
        // 0 is never a valid Android resource id, so this screen has no title or text resource
        // until the setters give it one.
        this(0, 0, adapter, null, null);
    }
    public HypoSurveyScreen(int titleStringId, int textStringId, HypoSurveyAdapter adapter, String tooltipTitle, String tooltipText) {
        mTitleStringId = titleStringId;
        mTextStringId = textStringId;
        mAdapter = adapter;
        mTooltipTitle = tooltipTitle;
        mTooltipText = tooltipText;
        mMode = HypoSurveyScreenMode.FIRST_TIME;
    }

    public HypoSurveyAdapter getAdapter() {
        return mAdapter;
    }

    public String getComment() {
        return mComment;
    }
    public HypoSurveyScreenMode getMode() {
        return mMode;
    }
    public int getProgressPosition() {
        return mPosition;
    }
    public int getTextStringId() {
        return this.mTextStringId;
    }
    public int getTitleStringId() {
        return this.mTitleStringId;
    }
    public String getTooltipText() {
        return mTooltipText;
    }

    public String getTooltipTitle() {
        return mTooltipTitle;
    }
    public void setAdapter(HypoSurveyAdapter adapter) {
        this.mAdapter = adapter;
    }
    public void setComment(String comment) {
        if (comment == null) {
            this.mComment = null;
        } else {
            this.mComment = comment;
        }
    }

    public void setMode(HypoSurveyScreenMode mode) {
        this.mMode = mode;
    }

    public void setProgressPosition(int position) {
        this.mPosition = position;
    }

    public void setTextStringId(int textStringId) {
        this.mTextStringId = textStringId;
    }

    public void setTitleStringId(int titleStringId) {
        this.mTitleStringId = titleStringId;
    }

    /**
     * First lifts the disable-others state so every item can take a selection. It then selects
     * item i exactly when i is among the saved indices, and re-applies disable-others based on
     * whether the item at that index ended up selected. With index 4, saved [4] leaves only item 4
     * selected and the others disabled, while saved [1,2] selects items 1 and 2 and leaves the
     * rest enabled. The adapter's items must be an ArrayList, or the cast throws.
     */
    public void applyEditIndices(int disableOthersIndex) {
        if (mEditIndices != null) {
            ArrayList<HypoSurveyCellItem> hypoSurveyCellItems = (ArrayList) getAdapter().getItems();
            getAdapter().disableOtherItems(disableOthersIndex, false);
            for (int i = 0; i < hypoSurveyCellItems.size(); i++) {
                hypoSurveyCellItems.get(i).setSelected(mEditIndices.contains(i));
            }
            getAdapter().disableOtherItems(disableOthersIndex, hypoSurveyCellItems.get(disableOthersIndex).isSelected());
        }
    }

    public void fillEditIndices() {
        if (getAdapter() != null && getAdapter().getOwner() != null) {
            // If there is no adapter or no owner, whatever indices were filled before are kept.
            mEditIndices = getAdapter().getOwner().getSelectedIndices();
        }
    }

    public enum HypoSurveyScreenMode {
        FIRST_TIME, EDIT
    }
}
