/*
 * Base adapter for a multiselect grid that keeps the cell items and offers bulk changes to their
 * enabled, selected and prompt states. The owning grid is set from outside. Once it is set, each
 * data-change notification also reports the current number of selected cells to the grid's
 * selection listener. The two stored indices are only kept here for callers to read.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.garvelin.library.ui.MultiselectGridView;
import com.garvelin.library.ui.MultiselectGridView.MultiselectCellItem;

import java.util.List;

public abstract class MultiselectGridViewAdapter extends BaseAdapter {

    /**
     * Marks an index that has not been set.
     */
    private static final int UNSPECIFIED = -1;

    private MultiselectGridView mOwner;

    private int mDisableOthersIndex = UNSPECIFIED;
    private int mDisablePromptsIndex = UNSPECIFIED;

    protected final Context mContext;
    protected final List<? extends MultiselectCellItem> mItems;

    protected MultiselectGridViewAdapter(Context context, List<? extends MultiselectCellItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Disabling clears the selection of every item except index and disables them, so with 5 items
     * and index 2 only item 2 is untouched; an out-of-range index affects all items. Re-enabling
     * turns every item back on but does not restore selections. Neither this nor
     * disableOtherPrompts notifies observers.
     */
    public void disableOtherItems(int index, boolean disable) {
        if (disable) {
            for (int i = 0; i < mItems.size(); i++) {
                if (i != index) {
                    MultiselectCellItem item;
                    item = mItems.get(i);
                    item.setSelected(false);
                    item.setEnabled(false);
                }
            }
        } else {
            for (MultiselectCellItem item : mItems) {
               item.setEnabled(true);
            }
        }
    }

    /**
     * Only toggles between YES and DISABLED, so items in any other prompt state are left alone.
     */
    public void disableOtherPrompts(boolean disable) {

        for (MultiselectCellItem item : mItems) {

            if (disable && item.getShowPromptState() == MultiselectCellItem.ShowPromptState.YES) {
                item.setShowPromptState(MultiselectCellItem.ShowPromptState.DISABLED);
            } else if (!disable && item.getShowPromptState() == MultiselectCellItem.ShowPromptState.DISABLED) {
                item.setShowPromptState(MultiselectCellItem.ShowPromptState.YES);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Observers are notified first. The selected count is then reported only when both an
        // owner and its listener exist.
        super.notifyDataSetChanged();

        if (mOwner != null) {
            MultiselectGridView.OnSelectionChangeListener listener = mOwner.getOnSelectionChangeListener();
            if (listener != null) {
                listener.selectionChanged(mOwner.getSelectedIndices().size());
            }
        }
    }

    public int getDisableOthersIndex() {
        return mDisableOthersIndex;
    }

    public int getDisablePromptsIndex() {
        return mDisablePromptsIndex;
    }

    public List<? extends MultiselectCellItem> getItems() {
        return mItems;
    }

    public MultiselectGridView getOwner() {
        return mOwner;
    }

    public void setDisableOthersIndex(int disableOthersIndex) {
        this.mDisableOthersIndex = disableOthersIndex;
    }

    public void setDisablePromptsIndex(int disablePromptsIndex) {
        this.mDisablePromptsIndex = disablePromptsIndex;
    }

    public void setOwner(MultiselectGridView owner) {
        this.mOwner = owner;
    }
}
