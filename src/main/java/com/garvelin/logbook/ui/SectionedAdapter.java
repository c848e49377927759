/*
 * Supplies abstract adapters for a sectioned list view, layered so that each one builds on the one
 * below it. GreyHeader draws a grey header for each section from a title that a subclass supplies.
 * Text adds the section and item arrays and a holder that fills in the title and subtitle.
 * CheckBoxes and Popups each keep per-item selection state in arrays that run parallel to mItems.
 * Views are reused through holders stored in the view tag, and click listeners write selections
 * into the state arrays before calling overridable hooks; the selection arrays are sized from
 * mSections and mItems during construction, so both must be non-null by then.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import com.garvelin.data.models.TextListItem;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.SectionedListView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.application.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The private constructor prevents instances; only the nested static adapter classes are used.
 */
public final class SectionedAdapter {

    private SectionedAdapter() {}

    public static abstract class GreyHeader extends SectionedListView.Adapter {

        public GreyHeader(Context context) {
            super(context);
        }

        protected abstract String getTitleForSection(int position);

        @Override
        public View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if its tag holds a HeaderViewHolder; otherwise, with
            // no view or with a view from another layout, a fresh grey header is inflated and its
            // holder is stored in the tag.
            View layout = convertView;
            HeaderViewHolder holder = null;
            if (layout != null) {
                Object holderObject = layout.getTag();
                if (holderObject instanceof HeaderViewHolder) holder = (HeaderViewHolder)holderObject;
            }
            if (holder == null) {
                layout = mInflater.inflate(R.layout.list_item_grey_header, parent, false);
                holder = new HeaderViewHolder();
                holder.lblText = layout.findViewById(R.id.lblText);
                layout.setTag(holder);
            }
            // An empty title collapses the label to zero height; a non-empty one removes the line
            // limits so that a long title wraps in full.
            if(getTitleForSection(position).isEmpty()) {
                holder.lblText.setHeight(0);
            } else {
                holder.lblText.setMinLines(0);
                holder.lblText.setMaxLines(Integer.MAX_VALUE);
                holder.lblText.setText(getTitleForSection(position));
            }
            return layout;
        }
        protected class HeaderViewHolder {
            GarvelinTextView lblText;
        }
    }

    public static abstract class Text<T extends TextListItem> extends GreyHeader {

        /**
         * mItems[s][r] is row r of section s, and the outer index lines up with mSections.
         */
        protected T[][] mItems;
        protected String[] mSections;

        public Text(Context context) {
            super(context);
        }

        @Override
        public int getSectionCount() {
            return mSections.length;
        }

        @Override
        public int getCountForSection(int section) {
            // Sections past the end of mItems report zero rows, so mSections may be longer; with 3
            // titles and 2 item arrays, section 2 has a count of 0.
            return section >= mItems.length ? 0 : mItems[section].length;
        }

        @Override
        protected String getTitleForSection(int position) {
            return mSections[position];
        }

        protected class ItemViewHolder {
            GarvelinTextView lblTitle;
            GarvelinTextView lblSubtitle;

            ItemViewHolder(View v) {
                lblTitle = v.findViewById(R.id.lblTitle);
                lblSubtitle = v.findViewById(R.id.lblSubtitle);
            }

            /**
             * A null subtitle hides its label with GONE so that it takes no space, and a non-null
             * one shows the label again, since a recycled holder may still be hidden from an
             * earlier item.
             */
            protected void fill(T item) {
                lblTitle.setText(item.getTitle());
                String subtitle = item.getSubtitle();
                if (subtitle == null)
                    lblSubtitle.setVisibility(View.GONE);
                else {
                    lblSubtitle.setVisibility(View.VISIBLE);
                    lblSubtitle.setText(subtitle);
                }
            }
        }
    }

    public static abstract class CheckBoxes<T extends TextListItem> extends Text<T> {

        /**
         * mSelected[s][r] is true when row r of section s is ticked; it matches mItems in shape
         * and every entry starts false.
         */
        protected boolean[][] mSelected;

        public CheckBoxes(Context context) {
            super(context);
            mSelected = new boolean[mSections.length][];
            for (int i = 0; i < mSelected.length; i++) {
                mSelected[i] = new boolean[mItems[i].length];
                Arrays.fill(mSelected[i], false);
            }
        }

        /**
         * Sections are walked first and then rows, so the result follows list order; ticks at
         * [0][1] and [1][0] give those two items in that order.
         */
        public List<T> getAllSelectedItems() {
            List<T> selected = new ArrayList<>();
            for (int section = 0; section < mSelected.length; section++)
                for (int item = 0; item < mSelected[section].length; item++)
                    if (mSelected[section][item]) selected.add(mItems[section][item]);
            return (selected);
        }

        @Override
        public View getItemView(final int section, final int row, View convertView, ViewGroup parent) {
            View layout = convertView;
            ItemViewHolder holder = null;
            if (layout != null) {
                Object holderObject = layout.getTag();
                // The tag must hold this class's holder, because only it has the checkbox field.
                if (holderObject instanceof CheckBoxes<?>.ItemViewHolder) holder = (ItemViewHolder)holderObject;
            }
            if (holder == null) {
                layout = mInflater.inflate(R.layout.list_item_text_checkbox, parent, false);
                holder = new ItemViewHolder(layout);
                // The checkbox and the two text fields are looked up after construction; the text
                // fields point at the same ids as the inherited title and subtitle labels.
                holder.chbCheck = layout.findViewById(R.id.chbCheck);
                holder.txtTitle = layout.findViewById(R.id.lblTitle);
                holder.txtSubtitle = layout.findViewById(R.id.lblSubtitle);
                layout.setTag(holder);
            }
            holder.fill(mItems[section][row]);
            // The tick is restored from mSelected on every bind, because a recycled view still
            // shows the state of its previous row.
            holder.chbCheck.setChecked(mSelected[section][row]);

            final ItemViewHolder itemHolder = holder;
            // The listener is replaced on every bind so that it captures the current section and
            // row; by the time it runs the checkbox has already toggled, so isChecked gives the
            // new state.
            holder.chbCheck.setOnClickListener(v -> {
                boolean checked = itemHolder.chbCheck.isChecked();
                mSelected[section][row] = checked;
                onCheckBoxClick(section, row, checked);
            });
            // Taps on the row container or its labels become a checkbox click, which toggles the
            // box and runs the listener above.
            holder.addClickListenerToText(v -> itemHolder.chbCheck.performClick());
            return(layout);
        }

        public boolean hasCheckedItem() {
            for (boolean[] section : mSelected) {
                for (boolean item : section) {
                    if (item) return true;
                }
            }
            return false;
        }

        /**
         * A section index outside mSelected throws ArrayIndexOutOfBoundsException.
         */
        public boolean hasSelectionInSection(int section) {
            for (boolean item : mSelected[section])
                if (item) return true;
            return false;
        }

        /**
         * This hook runs after mSelected has been updated; by default it does nothing.
         */
        protected void onCheckBoxClick(int section, int row, boolean selected) { }

        protected class ItemViewHolder extends Text<T>.ItemViewHolder {
            CheckBox chbCheck;
            GarvelinTextView txtTitle;
            GarvelinTextView txtSubtitle;

            ItemViewHolder(View v) {
                super(v);
            }

            /**
             * The same listener goes on the checkbox's parent view and on each text label that was
             * found.
             */
            public void addClickListenerToText(View.OnClickListener l) {
                View parent = (View)chbCheck.getParent();
                parent.setOnClickListener(l);
                if (txtTitle != null) txtTitle.setOnClickListener(l);
                if (txtSubtitle != null) txtSubtitle.setOnClickListener(l);
            }
        }
    }

    public static abstract class Popups<T extends TextListItem> extends Text<T> {

        /**
         * Labels come from a string array resource, and a selection is an index into this array.
         */
        protected String[] mPopupItems;
        /**
         * This is the chosen index for each item, parallel to mItems, where -1 means nothing has
         * been chosen yet.
         */
        protected int[][] mSelection = new int[mSections.length][];
        protected String mEmptyText;

        public Popups(Context context, int popupItemsRes) {
            super(context);
            for (int i = 0; i < mSelection.length; i++) {
                mSelection[i] = new int[mItems[i].length];
                Arrays.fill(mSelection[i], -1);
            }
            mPopupItems = context.getResources().getStringArray(popupItemsRes);
            mEmptyText = context.getString(R.string.not_specified);
        }

        @Override
        public View getItemView(final int section, final int row, View convertView, ViewGroup parent) {
            View layout = convertView;
            ItemViewHolder holder = null;
            if (layout != null) {
                Object holderObject = layout.getTag();
                if (holderObject instanceof Popups<?>.ItemViewHolder) holder = (ItemViewHolder)holderObject;
            }
            if (holder == null) {
                layout = mInflater.inflate(R.layout.list_item_text_popup, parent, false);
                holder = new ItemViewHolder(layout);
                holder.lblPopup = layout.findViewById(R.id.lblPopup);
                holder.popupColors = holder.lblPopup.getTextColors();
                layout.setTag(holder);
            }
            holder.fill(mItems[section][row]);
            int selection = mSelection[section][row];
            // With -1 the row shows the placeholder in the primary action colour; otherwise it
            // shows the chosen label in the colours saved when the holder was made, so a recycled
            // view drops the accent.
            if (selection == -1) {
                holder.lblPopup.setText(mEmptyText);
                holder.lblPopup.setTextColor(ResourcesCompat.getColor(MyApplication.getApplication().getResources(), R.color.actionPrimary, null));
            } else {
                holder.lblPopup.setText(mPopupItems[selection]);
                holder.lblPopup.setTextColor(holder.popupColors);
            }

            holder.lblPopup.setOnClickListener(v -> {
                // A new popup is built on each tap with one menu item per label, in array order,
                // and the returned MenuItems are kept so a tap maps back to its index; tapping the
                // third entry stores 2.
                PopupMenu popup = new PopupMenu(mContext, v);
                List<MenuItem> menuItems = new ArrayList<>();
                for (int i = 0; i < mPopupItems.length; i++) {
                    popup.getMenu().add(mPopupItems[i]);
                    menuItems.add(popup.getMenu().getItem(i));
                }
                popup.setOnMenuItemClickListener(item -> {
                    mSelection[section][row] = menuItems.indexOf(item);
                    onSelectionChanged(section, row);
                    // Rebinding the rows refreshes the label text and colour for the new choice.
                    notifyDataSetChanged();
                    return true;
                });
                popup.show();
            });
            return(layout);
        }

        /**
         * Every item is paired with its index, including -1 for unchosen items, in
         * section-then-row order.
         */
        protected List<Pair> getItemsWithSelection() {
            List<Pair> selectedItems = new ArrayList<>();
            for (int section = 0; section < mItems.length; section++)
                for (int row = 0; row < mItems[section].length; row++)
                    selectedItems.add(new Pair(mItems[section][row], mSelection[section][row]));
            return selectedItems;
        }

        /**
         * Returns true as soon as any item still holds -1.
         */
        public boolean hasUnselectedItem() {
            for (int[] aMSelection : mSelection) {
                for (int aSelection : aMSelection) {
                    if (aSelection == -1) return true;
                }
            }
            return false;
        }

        protected void onSelectionChanged(int section, int row) { }

        protected class ItemViewHolder extends Text<T>.ItemViewHolder {
            GarvelinTextView lblPopup;
            ColorStateList popupColors;

            ItemViewHolder(View v) {
                super(v);
            }
        }
    }
}
