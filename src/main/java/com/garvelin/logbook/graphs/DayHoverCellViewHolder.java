/*
 * Wraps one inflated hover cell, holding its value, label and estimated-marker text views and
 * switching the visibility of the whole cell and of the marker. The constructor looks the three
 * views up once and colors only the value and label. Later calls only change visibility or recolor
 * those two views.
 */
package com.garvelin.logbook.graphs;

import android.view.View;

import androidx.annotation.ColorInt;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.util.DateUtil;

import java.text.SimpleDateFormat;

public class DayHoverCellViewHolder {
    SimpleDateFormat formatDate;
    public GarvelinTextView value;
    public GarvelinTextView label;
    public GarvelinTextView estimated;
    private View root;

    public DayHoverCellViewHolder(@ColorInt int textColor, View root) {
        this.root = root;
        value = root.findViewById(R.id.value);
        label = root.findViewById(R.id.label);
        estimated = root.findViewById(R.id.estimated);
        value.setTextColor(textColor);
        label.setTextColor(textColor);
        formatDate = new SimpleDateFormat("h:mm a");
        formatDate.setTimeZone(DateUtil.TIME_ZONE_GMT);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    /**
     * Unlike hide, INVISIBLE keeps the cell's layout space, so neighbouring views do not shift.
     */
    public void invisible() {
        root.setVisibility(View.INVISIBLE);
    }

    public void setTextColor(@ColorInt int color) {
        value.setTextColor(color);
        label.setTextColor(color);
    }

    /**
     * This overload always hides the estimated marker. Use show(boolean) to display the marker.
     */
    public void show() {
        root.setVisibility(View.VISIBLE);
        estimated.setVisibility(View.GONE);
    }

    public void show(boolean isEstimated) {
        root.setVisibility(View.VISIBLE);
        if (isEstimated) {
            estimated.setVisibility(View.VISIBLE);
        } else {
            estimated.setVisibility(View.GONE);
        }
    }
}
