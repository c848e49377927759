/*
 * Spinner adapter that shows a text label for each entry. The closed spinner can use an optional
 * set of shorter labels, while the drop-down shows the full labels. Both paths share one row
 * builder. It gives the first entry no icon and each later entry an icon from a two-image array.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;

public class MealTagSpinnerAdapter extends ArrayAdapter<String> {

    private final String[] strings;
    /**
     * Labels for the closed spinner; null means the full labels are used there too. When set, it
     * needs at least as many entries as strings.
     */
    private final String[] collapsedStrings;
    private final LayoutInflater inflater;
    /**
     * Indexed by position minus one, so only positions 1 and 2 have icons; a position of 3 or more
     * would index past the end.
     */
    private final int[] arr_images = {R.drawable.icon_smbmapple, R.drawable.icon_smamapple};

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views every item is a string
     */
    public MealTagSpinnerAdapter(Context context, int resource, String[] strings) {
        this(context, resource, strings, null);
    }

    public MealTagSpinnerAdapter(Context context, int resource, String[] strings, String[] collapsedStrings) {
        super(context, resource, strings);
        this.strings = strings;
        this.collapsedStrings = collapsedStrings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows always use the full labels.
        return  getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, Boolean collapsView) {

        View row = convertView;

        if (convertView == null) {
            // Reused rows get no holder, so the label view is found again on every call.
            row = inflater.inflate(R.layout.simple_spinner, parent, false);
        }

        GarvelinTextView text = (GarvelinTextView) row.findViewById(R.id.meal_tag);
        // collapsView is a boxed Boolean and unboxing would throw on null, though both callers
        // pass a literal.
        if (collapsView && collapsedStrings != null) {
            text.setText(collapsedStrings[position]);
        }
        else {
            text.setText(strings[position]);
        }

        // Position 0 gets no icon and a left padding of 20. Every other row gets padding 10 and
        // the icon at arr_images[position - 1], so position 2 shows the second image. Clearing the
        // drawables for position 0 matters because a reused row may still carry an icon from
        // another position.
        if (position == 0) {
            text.setPadding(20, 0, 0, 0);
            text.setCompoundDrawablesWithIntrinsicBounds(null, null,  null, null);
        } else {
            text.setPadding(10, 0, 0, 0);
            text.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(arr_images[position - 1]), null,  null, null);
        }

        return row;
    }
}
