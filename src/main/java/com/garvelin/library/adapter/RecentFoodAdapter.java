/*
 * Shows foods in a list, each row with the food's name and, when known, its carbs after a
 * localized label.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;

import java.util.List;

public class RecentFoodAdapter extends ArrayAdapter<GKFood> {

  /**
   * Same layout as the one given to the superclass.
   */
  private final int resourceId = R.layout.food_cell;

  public RecentFoodAdapter(Context context, List<GKFood> foods) {
    super(context, R.layout.food_cell, foods);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    GKFood food = getItem(position);

    if (convertView == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so the parent does not apply layout params from the row's root.
      convertView = vi.inflate(resourceId, null);
    }

    // Views are looked up on every call because no holder is cached.
    TextView name = (GarvelinTextView) convertView.findViewById(R.id.food_name);
    TextView desc = (GarvelinTextView) convertView.findViewById(R.id.food_description);

    name.setText(food.name);

    // When carbs is null, the description text is cleared.
    if (food.carbs != null)
      desc.setText(getContext().getString(R.string.carbs) + " " + food.carbs);
    else
      desc.setText("");

    return convertView;
  }
}
