/*
 * Inflates the weekly header layout into itself and titles its glucose column according to the
 * stored glucose data source.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

import app.preferences.AppPreferences;

public class WeeklyDailyHeaderView extends RelativeLayout {

    {
        // An instance initializer runs after super(...) returns in every constructor, so
        // getContext() is already set when init inflates the layout.
        init();
    }
    public WeeklyDailyHeaderView(Context context) {
        super(context);
    }

    public WeeklyDailyHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeeklyDailyHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_weekly_header, this, true);

        GarvelinTextView glucoseTitle = (GarvelinTextView) findViewById(R.id.blood_glucose);
        final String glucoseSource = AppPreferences.getGlucoseDataSource(getContext());
        // Only the exact string "cgm" selects the glucose title. Any other stored source gets the
        // blood glucose title.
        if(glucoseSource.equals("cgm")) {
            glucoseTitle.setText(getContext().getString(R.string.glucose));
        } else {
            glucoseTitle.setText(getContext().getString(R.string.blood_glucose));
        }
    }
}
