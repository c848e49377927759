/*
 * Card that shows a single best-days statement for a date range, read through DataSourceHelper for
 * the user's glucose data source. refresh runs the query and hides the card when nothing comes
 * back. setCard sets the comment text directly.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays;
import com.garvelin.library.models.TimeFrameDuration;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.DataSourceHelper;
import com.garvelin.util.DateUtil;

import java.util.Date;
import java.util.List;

import app.preferences.AppPreferences;

public class BestDaysCard extends RelativeLayout {
    private GarvelinTextView mComment;
    private Context mContext;

    public BestDaysCard(Context context) {
        super(context);
        initView();
    }

    public BestDaysCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.best_days_card, this, true);

        mContext = getContext();

        mComment = findViewById(R.id.comment);
    }

    public void refresh(Date startDate, Date endDate, TimeFrameDuration timeFrameDuration) {
        GarvelinDatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
        // Any preference value other than "cgm" is treated as "smbg".
        String currentGlucoseDataSource = AppPreferences.getGlucoseDataSource(getContext()).equals("cgm") ? "cgm" : "smbg";
        // The interval span is derived from the two dates and passed along with them to the query.
        List<GKPatternsBestDays> bestDays = DataSourceHelper.getBestDays(
                mContext,
                dbHelper,
                currentGlucoseDataSource,
                DateUtil.getDateIntervalSpan(startDate, endDate),
                startDate,
                endDate);


        // An empty result hides the card entirely; otherwise only the first entry's shortStatement
        // is shown and the card is made visible.
        if (bestDays.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            mComment.setText(bestDays.get(0).shortStatement);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the text, so a card hidden by refresh stays hidden.
     */
    public void setCard(String text) {
        mComment.setText(text);
    }
}
