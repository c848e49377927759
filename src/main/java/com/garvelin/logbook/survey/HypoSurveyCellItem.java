/*
 * Represents one selectable cell in a hypo survey grid. On top of the selection, enabled and
 * prompt state inherited from MultiselectGridView's cell item, it holds a description and separate
 * bitmaps for the enabled, disabled and selected looks. The public constructor uses one bitmap for
 * all three states. The nested Builder changes a single instance in place and returns it from
 * build(). showPrompt opens a text dialog capped at 140 characters: Save stores the text and
 * selects the cell, Cancel clears both, and either one asks the owning adapter to redraw.
 */
package com.garvelin.logbook.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.ui.MultiLineWrapEditText;
import com.garvelin.library.ui.MultiselectGridView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.adapter.HypoSurveyAdapter;

public class HypoSurveyCellItem extends MultiselectGridView.MultiselectCellItem {

    private String mDescription;
    private Context mContext;
    private HypoSurveyAdapter mAdapter;
    private Bitmap mEnabledBitmap;
    private Bitmap mDisabledBitmap;
    private Bitmap mSelectedBitmap;

    /**
     * Shared defaults for both creation paths: not selected, enabled, no prompt, plain text input.
     */
    private HypoSurveyCellItem() {
        mSelected = false;
        mEnabled = true;
        mShowsPrompt = MultiselectGridView.MultiselectCellItem.ShowPromptState.NO;
        mInputType = InputType.TYPE_CLASS_TEXT;
    }

    /**
     * The same bitmap serves all three states, so the cell looks the same whether it is enabled,
     * disabled or selected.
     */
    public HypoSurveyCellItem(Context context, HypoSurveyAdapter adapter, Bitmap bitmap, String description) {
        this();
        mContext = context;
        mAdapter = adapter;
        mEnabledBitmap = bitmap;
        mDisabledBitmap = bitmap;
        mSelectedBitmap = bitmap;
        mDescription = description;
    }

    @Override
    public void showPrompt() {

        final MultiLineWrapEditText editText = new MultiLineWrapEditText(mContext);
        editText.setHint(mPromptHint);
        editText.setText(mPromptInput);
        editText.setInputType(mInputType);
        editText.setSingleLine(false);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});

        final InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        new AlertDialog.Builder(mContext).setView(editText)
                .setPositiveButton(mContext.getResources().getString(R.string.save), (dialogInterface, i) -> {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    mPromptInput = editText.getText().toString();
                    mSelected = true;
                    // Redraws the grid so the cell shows its new selected state.
                    mAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialogInterface, i) -> {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // Cancel also wipes text that was saved earlier and deselects the cell, even
                    // if it was selected before the dialog opened.
                    mPromptInput = null;
                    mSelected = false;
                    mAdapter.notifyDataSetChanged();
                })
                .create().show();

        // Focus and a forced keyboard let the user type at once. A keyboard shown with SHOW_FORCED
        // stays up until it is hidden explicitly, which is why both buttons hide it.
        editText.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public String getDescrption() {
        return mDescription;
    }

    public Bitmap getDisabledBitmap() {
        return mDisabledBitmap;
    }

    public Bitmap getEnabledBitmap() {
        return mEnabledBitmap;
    }

    public Bitmap getSelectedBitmap() {
        return mSelectedBitmap;
    }

    /**
     * Builder for hypo survey cell items
     */
    public static class Builder {

        /**
         * The one object that build() returns. Calling build twice gives the same item, and setter
         * calls after build still change it.
         */
        private final HypoSurveyCellItem instance;

        /**
         * Context and adapter are set first. The bitmaps stay null until their setters are called.
         */
        public Builder(Context context, HypoSurveyAdapter adapter) {

            instance = new HypoSurveyCellItem();
            setContext(instance, context);
            setAdapter(instance, adapter);
        }

        public HypoSurveyCellItem build() {
            return instance;
        }

        public Builder enabled(boolean enabled) {
            instance.mEnabled = enabled;
            return this;
        }

        public Builder enabledBitmap(Bitmap bitmap) {
            setEnabledBitmap(instance, bitmap);
            return this;
        }

        public Builder disabledBitmap(Bitmap bitmap) {
            setDisabledBitmap(instance, bitmap);
            return this;
        }

        public Builder selectedBitmap(Bitmap bitmap) {
            setSelectedBitmap(instance, bitmap);
            return this;
        }

        public Builder description(String description) {
            setDescription(instance, description);
            return this;
        }

        public Builder selected(boolean selected) {
            instance.mSelected = selected;
            return this;
        }

        public Builder showsPrompt(MultiselectGridView.MultiselectCellItem.ShowPromptState showsPrompt) {
            instance.mShowsPrompt = showsPrompt;
            return this;
        }

        public Builder promptHint(String promptHint) {
            instance.mPromptHint = promptHint;
            return this;
        }

        public Builder inputType(int inputType) {
            instance.mInputType = inputType;
            return this;
        }
    }

    /**
     * These package-private static setters are visible to the whole survey package, so code there
     * can change an item after it is built.
     */
    static void setEnabledBitmap(HypoSurveyCellItem cellItem, Bitmap bitmap) {
        cellItem.mEnabledBitmap = bitmap;
    }

    static void setSelectedBitmap(HypoSurveyCellItem cellItem, Bitmap bitmap) {
        cellItem.mSelectedBitmap = bitmap;
    }

    static void setDisabledBitmap(HypoSurveyCellItem cellItem, Bitmap bitmap) {
        cellItem.mDisabledBitmap = bitmap;
    }

    static void setAdapter(HypoSurveyCellItem cellItem, HypoSurveyAdapter adapter) {
        cellItem.mAdapter = adapter;
    }

    static void setContext(HypoSurveyCellItem cellItem, Context context) {
        cellItem.mContext = context;
    }

    static void setDescription(HypoSurveyCellItem cellItem, String description) {
        cellItem.mDescription = description;
    }
}
