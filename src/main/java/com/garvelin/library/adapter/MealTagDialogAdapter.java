/*
 * Builds the three rows of a meal-tag choice dialog. Each row has an icon, a label and a radio
 * button, and the button is checked for the current tag. The constructor maps the incoming tag
 * value to a row position. Each row's holder stores the reverse mapping, so a click listener set
 * on the row can read the tag back from the row's holder. Rows are inflated once and then reused
 * through the view's tag.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;

public class MealTagDialogAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Holds the row position of the tag to show as checked, not the tag value itself.
     */
    private final int selectedMealTag;

    /**
     * Icons indexed by row position, kept in the same order as MEAL_TAG_STRINGS.
     */
    private final int[] imageResourceIds = {
            R.drawable.history_beforemeal,
            R.drawable.history_aftermeal,
            R.drawable.history_notag
    };
    private static final int[] MEAL_TAG_STRINGS = {
            R.string.before_meal,
            R.string.after_meal,
            R.string.no_tag
    };

    private final View.OnClickListener onClickListener;
    private final LayoutInflater layoutInflater;

    public MealTagDialogAdapter(Context context, int selectedMealTag, View.OnClickListener onClickListener) {

        super();

        this.context = context;
        // Maps a tag value to a row: tag 1 gives (1+2)%3 = 0, tag 2 gives 1, and tag 0 gives 2, so
        // tag 0 ends up in the last row.
        this.selectedMealTag = (selectedMealTag + 2) % 3;
        this.onClickListener = onClickListener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // Fixed at three to match both resource arrays; a larger count would index past their
        // ends.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MealTagDialogHolder mealTagDialogHolder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.history_meal_tag_row, parent, false);
            mealTagDialogHolder = new MealTagDialogHolder();
            // Children are looked up by index, so the row layout must keep the image, text and
            // radio button as its first three children in that order.
            mealTagDialogHolder.image = (ImageView) ((RelativeLayout) convertView).getChildAt(0);
            mealTagDialogHolder.text = (GarvelinTextView) ((RelativeLayout) convertView).getChildAt(1);
            mealTagDialogHolder.radioButton = (RadioButton) ((RelativeLayout) convertView).getChildAt(2);
            convertView.setTag(mealTagDialogHolder);

            // The listener is attached only when a row is first inflated and reused rows keep it,
            // which works because all rows share one listener.
            convertView.setOnClickListener(onClickListener);

        } else {
            mealTagDialogHolder = (MealTagDialogHolder) convertView.getTag();
        }

        mealTagDialogHolder.text.setText(context.getString(MEAL_TAG_STRINGS[position]));
        mealTagDialogHolder.image.setImageDrawable(ContextCompat.getDrawable(context, imageResourceIds[position]));
        // Also runs for reused rows, so a recycled row never keeps a stale check.
        mealTagDialogHolder.radioButton.setChecked(position == selectedMealTag);

        // Inverse of the constructor's mapping: row 0 stores tag 1, row 1 stores tag 2 and row 2
        // stores tag 0.
        mealTagDialogHolder.setMealTag((position + 1) % 3);

        return convertView;
    }

    /**
     * Caches the child views of one row plus the tag value that row stands for.
     */
    public class MealTagDialogHolder {

        private ImageView image;
        private GarvelinTextView text;
        private RadioButton radioButton;
        private int mealTag;

        public int getMealTag() {
            return mealTag;
        }

        public void setMealTag(int mealTag) {
            this.mealTag = mealTag;
        }
    }

}
