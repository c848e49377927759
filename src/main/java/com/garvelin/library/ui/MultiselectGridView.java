package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garvelin.library.adapter.MultiselectGridViewAdapter;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows a {@link android.widget.GridView} to display a {@code MultiselectGridViewAdapter} instead of a normal {@link android.widget.ListAdapter}.
 *
 */
public class MultiselectGridView extends ExpandableHeightGridView implements AdapterView.OnItemClickListener
{
    /**
     * mItems is the adapter's own list, indexed by click position. It is null until setAdapter
     * runs.
     */
    private MultiselectGridViewAdapter mAdapter;
    private List<? extends MultiselectCellItem> mItems;

    private OnSelectionChangeListener mListener;

    /**
     * The interface that receives callbacks of changes in the result.
     */
    public interface OnSelectionChangeListener
    {
        /**
         * Called upon a change in the yes/no/disabled status of a cell.
         * @param index The index of the cell whose status changed.
         */
        public void selectionChanged(int index);
    }

    /**
     * The items allowed by MultiselectGridView instances.
     */
    public static abstract class MultiselectCellItem
    {
        public enum ShowPromptState
        {
            /**
             * The prompt is shown when the item becomes selected.
             */
            YES,

            /**
             * No prompt is shown; selecting the item may disable other items or prompts.
             */
            NO,

            /**
             * Selecting the item has no further effect.
             */
            DISABLED
        };

        /**
         * The hint text of the prompt.
         */
        protected String mPromptHint;

        /**
         * The user input into the prompt, to be displayed inside the layout rather than as a hint.
         */
        protected String mPromptInput;

        /**
         * The input type of the prompt.
         */
        protected int mInputType;

        /**
         * Indicates whether or not this item is selected.
         */
        protected boolean mSelected;

        /**
         * How to behave when selected.
         */
        protected ShowPromptState mShowsPrompt;

        /**
         * Indicates whether or not this item should respond to user input. Its status toggles when tapped and it is enabled.
         */
        protected boolean mEnabled;

        /**
         * Show the user a dialog with the prompt.
         */
        public abstract void showPrompt();

        /**
         * @return The current state of this object - yes, no, or disabled.
         */
        public ShowPromptState getShowPromptState()
        {
            return mShowsPrompt;
        }

        /**
         * @return The user input associated with this cell's prompt.
         */
        public String getPromptInput()
        {
            return mPromptInput;
        }

        /**
         * @return The hint text of the associated prompt.
         */
        public String getPromptHint()
        {
            return mPromptHint;
        }

        /**
         * @return The input type of the associated prompt.
         */
        public int getInputType()
        {
            return mInputType;
        }

        /**
         * @return {@code true} if this object is currently selected, {@code false} otherwise.
         */
        public boolean isSelected()
        {
            return mSelected;
        }

        /**
         * @return {@code true} if this object is currently enabled, {@code false} otherwise.
         */
        public boolean isEnabled()
        {
            return mEnabled;
        }

        /**
         * Toggles this item's selected state.
         */
        public void toggleSelected()
        {
            // This does not check mEnabled; onItemClick checks it before calling.
            mSelected = !mSelected;
        }

        /**
         * Sets the prompt hint associated with this cell.
         * @param promptHint The hint text of the associated prompt.
         */
        public void setPromptHint(String promptHint)
        {
            mPromptHint = promptHint;
        }

        /**
         * Sets the prompt input for this cell.
         * @param input The user input associated with this cell.
         */
        public void setPromptInput(String input)
        {
            mPromptInput = input;
        }

        /**
         * Sets the input type of the associated prompt.
         * @param inputType A value from {@link android.text.InputType}.
         */
        public void setInputType(int inputType)
        {
            mInputType = inputType;
        }

        /**
         * Sets how this cell behaves with respect to its prompt when selected.
         * @param showPrompt A {@code ShowPromptState} object variant.
         */
        public void setShowPromptState(ShowPromptState showPrompt)
        {
            mShowsPrompt = showPrompt;
        }

        /**
         * Sets whether or not the cell is enabled for selection. If false, tapping the cell does nothing.
         * @param enabled {@code true} if the cell should respond to tap selection, {@code false} otherwise.
         */
        public void setEnabled(boolean enabled)
        {
            mEnabled = enabled;
        }

        /**
         * Sets the selected state of this cell.
         * @param selected {@code true} if this object should be selected, {@code false} otherwise.
         */
        public void setSelected(boolean selected)
        {
            mSelected = selected;
        }
    }

    @SuppressWarnings("unused")
    public MultiselectGridView(Context context)
    {
        super(context);
        initialize();
    }

    @SuppressWarnings("unused")
    public MultiselectGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    @SuppressWarnings("unused")
    public MultiselectGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Turns off scrolling and sets the click listener.
     */
    private void initialize()
    {
        setExpanded(true);
        setOnItemClickListener(this);
    }

    /**
     * A null adapter throws at getItems. Items and owner are set before super.setAdapter, so the
     * grid never shows an adapter whose items are not yet stored.
     */
    @SuppressWarnings("ConstantConditions")
    public void setAdapter(MultiselectGridViewAdapter adapter)
    {
        mAdapter = adapter;
        mItems = adapter.getItems();
        mAdapter.setOwner(this);
        super.setAdapter(mAdapter);
    }

    @SuppressWarnings({"MethodDoesntCallSuperMethod", "deprecation"})
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Any other adapter type throws, and so does null, because instanceof is false for null.
        if (!(adapter instanceof MultiselectGridViewAdapter))
        {
            throw new InvalidParameterException("Please use the \"setAdapter(MultiselectGridViewAdapter adapter)\" variant!");
        }

        // The cast selects the typed overload. Without it, this method would call itself.
        setAdapter((MultiselectGridViewAdapter) adapter);
    }

    /**
     * @return An {@code ArrayList} of the integers corresponding to the index in the grid view that has been selected, or an empty set if no items in the
     * grid view are currently selected.
     */
    public ArrayList<Integer> getSelectedIndices()
    {
        // Indices come back in ascending item order. The list is empty when no adapter is set.
        ArrayList<Integer> ret = new ArrayList<>();
        if (mItems != null)
        {
            for (int i = 0; i < mItems.size(); ++i)
            {
                if (mItems.get(i).isSelected())
                {
                    ret.add(i);
                }
            }
        }

        return ret;
    }

    /**
     * @return {@code true} if no items in the grid are selected, {@code false} otherwise.
     */
    public boolean hasZeroSelectedIndices()
    {
        return getSelectedIndices().isEmpty();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Adapter positions are assumed to map one-to-one onto mItems. Disabled items return here
        // without toggling or refreshing.
        MultiselectCellItem item = mItems.get(position);
        if (!item.isEnabled())
        {
            return;
        }

        // Toggling first means isSelected holds the new state. This lets the disable calls both
        // set and undo.
        item.toggleSelected();
        boolean isSelected = item.isSelected();

        if(item.getShowPromptState() == MultiselectCellItem.ShowPromptState.NO)
        {
            // When one index is both the disable-others and the disable-prompts index, only
            // disableOtherItems runs.
            if (position == mAdapter.getDisableOthersIndex())
            {
                mAdapter.disableOtherItems(position, isSelected);
            }
            else if (position == mAdapter.getDisablePromptsIndex())
            {
                mAdapter.disableOtherPrompts(isSelected);
            }
        }
        else if (item.getShowPromptState() == MultiselectCellItem.ShowPromptState.YES)
        {
            // The prompt opens only when the item becomes selected, not when it is deselected.
            // DISABLED items only toggle.
            if(isSelected)
            {
                item.showPrompt();
            }
        }

        // Every enabled click refreshes all cells, since disabling can change items other than the
        // one tapped.
        mAdapter.notifyDataSetChanged();
    }

    public OnSelectionChangeListener getOnSelectionChangeListener()
    {
        return mListener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener)
    {
        mListener = listener;
    }
}
