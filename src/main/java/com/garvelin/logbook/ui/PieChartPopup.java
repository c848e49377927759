/*
 * A small popup that shows three meal-statistics percentages (above, in range and below) and hides
 * itself when tapped. init binds the three text views, so it runs in each constructor before
 * refresh can be used.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.Statistics;
import com.garvelin.logbook.R;

public class PieChartPopup extends RelativeLayout {

  private GarvelinTextView aboveTextView;
  private GarvelinTextView inRangeTextView;
  private GarvelinTextView belowTextView;

  public PieChartPopup(Context context) {
    super(context);
    init(context);
  }

  public PieChartPopup(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.view_pie_chart_popup, this, true);

    aboveTextView = findViewById(R.id.above);
    inRangeTextView = findViewById(R.id.inRange);
    belowTextView = findViewById(R.id.below);

    // The listener sits on the root view, so a tap there sets this popup to GONE; nothing here
    // makes it visible again.
    getRootView().setOnClickListener((v) -> {
      setVisibility(GONE);
    });
  }

  public void refresh(Statistics.MealStatistics statistics) {
    // Values are shown as given with a percent sign appended, e.g. 42 becomes "42%"; no rounding
    // is done here.
    aboveTextView.setText(statistics.percentageAbove + "%");
    inRangeTextView.setText(statistics.percentageInRange + "%");
    belowTextView.setText(statistics.percentageBelow + "%");
  }
}
