/*
 * A RelativeLayout that inflates the patterns layout and, on each refresh, rebuilds a list of
 * trend cards for a date range. refresh clears the card list and shows the formatted range. It
 * then picks the glucose source from app preferences, loads time-of-day pattern records through
 * DataSourceHelper and turns each record into one card. The view hides itself when no records come
 * back and shows itself otherwise, so callers need not manage its visibility.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.models.TimeFrameDuration;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.DataSourceHelper;

import java.util.Date;
import java.util.List;

import app.preferences.AppPreferences;

public class PatternsView extends RelativeLayout {

  private TrendsCardList mTrendsCardList;
  private GarvelinTextView mDateRangeTextView;

  public PatternsView(Context context) {
    super(context);
    init(context);
  }

  public PatternsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PatternsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Records whose bgType string equals HYPER get the high icon; any other value, including an
   * unrecognised one, falls back to the low icon.
   */
  private int getIconFromTimeOfDays(GKPatternsTimeOfDay timeOfDay) {
    if (timeOfDay.bgType.equals(GKPatternsTimeOfDay.TimeOfDayBgType.HYPER.toString())) {
      return R.drawable.icon_high;
    } else {
      return R.drawable.icon_low;
    }
  }

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.patterns_view, this, true);

    mTrendsCardList = getRootView().findViewById(R.id.patterns_trends_card_list);
    mDateRangeTextView = findViewById(R.id.patterns_date_range);
  }

  public void refresh(Date startDate, Date endDate, TimeFrameDuration timeFrameDuration) {
    // Clearing first keeps cards from an earlier range from piling up with the new ones.
    mTrendsCardList.clear();

    mDateRangeTextView.setText(LocalizedDateUtil.formatDateRange(startDate, endDate));

    GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(getContext());

    // Only a preference of exactly "cgm" selects the cgm source; any other value queries "smbg".
    boolean showCGM = AppPreferences.getGlucoseDataSource(getContext()).equals("cgm");

    // The day count comes from the duration while the explicit start and end dates are passed
    // alongside it.
    List<GKPatternsTimeOfDay> timeOfDays = DataSourceHelper.getTimeOfDays(getContext(), helper, showCGM ? "cgm" : "smbg", timeFrameDuration.getDayCount(), startDate, endDate);
    for (GKPatternsTimeOfDay timeOfDay : timeOfDays) {
      String title = timeOfDay.shortStatement;
      int icon = getIconFromTimeOfDays(timeOfDay);

      TrendsCard trendsCard = new TrendsCard.Builder(getContext())
          .setTitleText(title)
          .setSubtext(timeOfDay.descriptiveStatement)
          .setImageResource(icon)
          .create();
      mTrendsCardList.addTrendsCard(trendsCard);
    }
    if (timeOfDays.isEmpty()) {
      this.setVisibility(GONE);
    } else {
      this.setVisibility(VISIBLE);
    }
  }
}
