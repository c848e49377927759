/*
 * Lets the user pick a display span of one week, two weeks, one month or three months from tabs,
 * page the date window with left and right arrows, and publishes the chosen window. Tab
 * selections, arrow taps, initState and trigger all go through handleControlChange. It stores the
 * day count in AppPreferences, derives the start and end dates, sets arrow visibility and the
 * range label, posts a NovoTimeFrameEvent when asked, and hands dates to the listener.
 * mCurrentPosition, mCurrentStartDate, mCurrentEndDate, mTabSwitch and mShortRange carry state
 * from one call to the next. initView runs in every constructor and computes the first window
 * before the arrow handlers are attached, so those handlers always find a start date.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvelin.data.util.UserDateUtil;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.models.TimeFrameDuration;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.logbook.R;
import com.garvelin.logbook.events.NovoTimeFrameEvent;
import com.garvelin.logbook.fragment.GarvelinOverlayFragment;
import com.garvelin.logbook.fragment.HomeFragment;
import com.garvelin.logbook.fragment.TrendsFragment;
import com.garvelin.util.DateUtil;
import com.garvelin.util.GKConfig;
import com.google.android.material.tabs.TabLayout;
import com.segment.analytics.Properties;

import flavor.DeferredAction;

import java.util.Date;

import app.preferences.AppPreferences;

import org.greenrobot.eventbus.EventBus;

public class GarvelinTimeFrameControl extends BaseTimeFrameControl {
  /**
   * Set only by a tab selection and cleared at the end of every handleControlChange, so it marks
   * the one recomputation that follows a tab switch.
   */
  private boolean mTabSwitch = false;
  private Date mCurrentStartDate;
  private Date mCurrentEndDate;
  /**
   * Set by handleControlChange when the window overlaps the recent days but ends more than a day
   * before the sync anchor; the next forward tap then jumps straight to the latest window instead
   * of stepping a full window.
   */
  private boolean mShortRange = false;
  private boolean mShowArrows = true;
  /**
   * Used both as the tab index and as a TimeFrameDuration ordinal, so tab order and enum order
   * must agree.
   */
  private int mCurrentPosition;

  private TabLayout mTabLayout;
  private GarvelinTextView mDateRange;

  private ViewGroup mContainer;

  public static final int ONE_WEEK_POSITION = 0;
  public static final int TWO_WEEKS_POSITION = 1;
  public static final int ONE_MONTH_POSITION = 2;
  public static final int THREE_MONTHS_POSITION = 3;

  /**
   * Names where the control sits; it is read from the root view's tag and sent with analytics
   * events, and toString gives the lowercase value.
   */
  private enum Source {
    HOME("home"),
    TRENDS("trends"),
    GRAPHS("graphs");

    private String value;

    Source(String value) {
      this.value = value;
    }

    private static final String HOME_NAME = "home";
    private static final String TRENDS_NAME = "trends";
    private static final String GRAPHS_NAME = "graphs";

    /**
     * Matches only the exact lowercase names; anything else, including an empty string, yields
     * null, and the analytics calls then leave out the source property.
     */
    public static Source getFromString(String source) {
      switch (source) {
        case HOME_NAME:
          return HOME;
        case TRENDS_NAME:
          return TRENDS;
        case GRAPHS_NAME:
          return GRAPHS;
        default:
          return null;
      }
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private TabLayout.Tab mThreeMonthsTab;

  private ImageView mLeftArrow;
  private ImageView mRightArrow;
  private Source mSource;
  private Context mContext;


  public GarvelinTimeFrameControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mContext = context;
    initView();
  }

  public GarvelinTimeFrameControl(Context context) {
    super(context);
    this.mContext = context;
    initView();
  }

  public GarvelinTimeFrameControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.mContext = context;
    initView();
  }

  public GarvelinTimeFrameControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.mContext = context;
    initView();
  }

  /**
   * Selecting a different tab runs the tab listener (recompute, event, analytics); reselecting the
   * current tab does nothing. The position must exist, since getTabAt returns null otherwise.
   */
  public void selectTab(int position) {
    mTabLayout.getTabAt(position).select();
  }

  private void initView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.time_frame_control_layout, this, true);

    // A missing tag on this root becomes an empty string and so a null Source.
    mContainer = (ViewGroup) getRootView();
    String sourceString = mContainer.getTag() != null ? mContainer.getTag().toString().toLowerCase() : "";
    mSource = Source.getFromString(sourceString);
    mTabLayout = (TabLayout) mContainer.findViewById(R.id.sliding_tabs);
    mDateRange = (GarvelinTextView) mContainer.findViewById(R.id.date_range);
    mLeftArrow = (ImageView) mContainer.findViewById(R.id.left_arrow);
    mRightArrow = (ImageView) mContainer.findViewById(R.id.right_arrow);

    // Restores the last chosen span from the stored day count, taking its ordinal as the tab
    // index.
    mCurrentPosition = TimeFrameDuration.fromDayCount(AppPreferences.getDayCount(getContext())).ordinal();

    // create tabs
    mTabLayout = findViewById(R.id.sliding_tabs);
    mTabLayout.addTab(mTabLayout.newTab().setText(String.format(mContext.getString(R.string.num_week), 1)));
    mTabLayout.addTab(mTabLayout.newTab().setText(String.format(mContext.getString(R.string.num_week), 2)));
    mTabLayout.addTab(mTabLayout.newTab().setText(String.format(mContext.getString(R.string.num_month), 1)));
    mThreeMonthsTab = mTabLayout.newTab();
    mThreeMonthsTab.setText(String.format(mContext.getString(R.string.num_month), 3));
    mTabLayout.addTab(mThreeMonthsTab);
    mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    // Selected before the listener is attached, so this initial selection posts no event and logs
    // no analytics.
    mTabLayout.getTabAt(mCurrentPosition).select();

    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        mTabSwitch = true;
        mCurrentPosition = tab.getPosition();
        handleControlChange(tab.getPosition(), true);
        trackTimeFrameChanged(tab.getText());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });

    // Computes the first window and sets mCurrentStartDate, which the arrow handlers rely on; no
    // event is posted.
    handleControlChange(mCurrentPosition, false);

    // Back moves the start one full window earlier, e.g. by 14 days on the two-week tab.
    mLeftArrow.setOnClickListener(view -> {
      Date startDate = getStartDate(true);
      logSegmentEvent(startDate, "backward");
      handleControlChange(mCurrentPosition, true, startDate);
    });

    // Forward moves one window later, or snaps to the latest window when mShortRange is set (see
    // getStartDate).
    mRightArrow.setOnClickListener(view -> {
      Date startDate = getStartDate(false);
      logSegmentEvent(startDate, "forward");
      handleControlChange(mCurrentPosition, true, startDate);
    });
  }

  private void logSegmentEvent(Date startDate, String direction) {
    // Absolute whole-day distance between the new start and now, so both directions report a
    // positive count.
    int daysFrom = Math.abs(DateUtil.getDifferenceInDays(startDate, new Date()));
    Properties properties = new Properties();
    properties.put(EventLoggingConstants.EventProperty.DAYS_UNTIL_TODAY.toString(), daysFrom);
    properties.put(EventLoggingConstants.EventProperty.DIRECTION.toString(), direction);
    if (mSource != null) {
      properties.put(EventLoggingConstants.EventProperty.SOURCE.toString(), mSource.toString());
    }
    EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.SHIFTED_DISPLAY_TIME_FRAME, properties);
  }

  /**
   * The selection property carries the tab's label text; the source goes under the lowercase
   * source key, unlike in logSegmentEvent.
   */
  private void trackTimeFrameChanged(CharSequence frameStringResource) {
    Properties properties = new Properties();
    if (mSource != null) {
      properties.put(EventLoggingConstants.EventProperty.SOURCE_LOWERCASE.toString(), mSource.toString());
    }
    properties.put(EventLoggingConstants.EventProperty.SELECTION.toString(), frameStringResource);
    EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.CHANGED_DISPLAY_TIME_FRAME, properties);
  }

  /**
   * This method checks whether the current end date should be kept or reinitialized.
   *
   * @return true if should use same end date as before
   */
  private boolean usePreviousEndDate() {
    // Switching between shorter spans anchors on the same end date, while three months always
    // re-anchors on the sync date.
    return mTabSwitch && mCurrentEndDate != null
        && (mCurrentPosition != TimeFrameDuration.THREE_MONTHS.ordinal());
  }

  private Date getEndDateGMT(Date endDate) {
    // In the CRO configuration the end is the end of that day in GMT; otherwise the argument is
    // not used and the current moment is returned.
    return GKConfig.isCro(getContext()) ? DateUtil.getEndOfDayGMT(endDate) : new Date();
  }

  /**
   * mCurrentPosition is not changed here.
   */
  public void hideThreeMonthsTab() {
    mTabLayout.removeTab(mThreeMonthsTab);
  }

  public void setDateWrapperVisibility(int visibility) {
    mContainer.findViewById(R.id.dateWrapper).setVisibility(visibility);
  }

  /**
   * Recomputes the window for the current tab without posting an event; the listener is still
   * called.
   */
  public void initState() {
    handleControlChange(mCurrentPosition, false);
  }

  /**
   * This method is responsible for state of entire control, which is: arrows visibility and selected date.
   *
   * @param duration       position of the time frame tab
   * @param notifyListener whether a NovoTimeFrameEvent should be posted
   * @param startDate      start date of time frame, or null to derive it from the end date
   */
  private void handleControlChange(int duration, boolean notifyListener, Date startDate) {
    TimeFrameDuration timeFrameDuration = TimeFrameDuration.getByPosition(duration);

    // A span different from the stored one resets the stored last scan position to -1 before the
    // new day count is saved.
    if (timeFrameDuration.getDayCount() != AppPreferences.getDayCount(mContext)) {
      AppPreferences.setLastScanPosition(mContext, -1.0F);
    }

    AppPreferences.setDayCount(mContext, timeFrameDuration.getDayCount());

    Date dateToCheck = MiscExtensionsKt.getLastSyncDateOrEndOfTodayWithContext(UserDateUtil.INSTANCE, mContext);
    Date currDateGMT = DateUtil.getEndOfDayGMT(DateUtil.getNowGMT());
    Date endDate = usePreviousEndDate() ? mCurrentEndDate : getEndDateGMT(dateToCheck);

    // First day of the latest window ending at dateToCheck: for 7 days, the start of the day 6
    // days before it. Only the Trends listener receives it.
    Date maxStartDate = DateUtil.getStartOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(dateToCheck,
        -(timeFrameDuration.getDayCount() - 1)));
    // Without a start date the window ends at endDate and starts n-1 days earlier; with a start
    // from an arrow tap, the end becomes the start of the day n-1 days later, e.g. start on day 1
    // with 7 days gives an end at the start of day 7.
    if (startDate == null) {
      startDate = DateUtil.getStartOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(endDate,
          -(timeFrameDuration.getDayCount() - 1)));
    } else {
      endDate = DateUtil.getStartOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(startDate,
          timeFrameDuration.getDayCount() - 1));
    }

    if (!mShowArrows) {
      mLeftArrow.setVisibility(View.GONE);
      mRightArrow.setVisibility(View.GONE);
    } else {
      final Date tomorrow = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(currDateGMT, 1);
      final Date nextWeek = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(currDateGMT, -(timeFrameDuration.getDayCount() - 1));
      // An end between the start of the day n-1 days before today and the start of tomorrow means
      // the window reaches the recent days. The right arrow is then hidden unless the end is still
      // more than a day before dateToCheck.
      if (endDate.before(DateUtil.getStartOfDayGMT(tomorrow)) && endDate.after(DateUtil.getStartOfDayGMT(nextWeek))) {
        mRightArrow.setVisibility(View.GONE);
        final Date previousDate = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(dateToCheck, -1);
        if (endDate.before(previousDate)) {
          mRightArrow.setVisibility(View.VISIBLE);
          mShortRange = true;
        }
      } else {
        mRightArrow.setVisibility(View.VISIBLE);
      }
      // The three-month span never pages, so both arrows are hidden.
      if (duration == TimeFrameDuration.THREE_MONTHS.ordinal()) {
        mLeftArrow.setVisibility(View.GONE);
        mRightArrow.setVisibility(View.GONE);
      } else {
        mLeftArrow.setVisibility(View.VISIBLE);
      }
    }

    // The lambda hides both arrows; whether and when it runs is left to DeferredAction.
    DeferredAction.execute(() -> {
      mLeftArrow.setVisibility(View.GONE);
      mRightArrow.setVisibility(View.GONE);
      return null;
    });

    // Read by getStartDate and usePreviousEndDate on the next change.
    mCurrentStartDate = startDate;
    mCurrentEndDate = endDate;

    mDateRange.setText(LocalizedDateUtil.localizedDateRangeText(startDate, endDate, mContext));

    if (notifyListener) {
      // Posted only for tab and arrow changes, not for initView, initState or trigger.
      EventBus.getDefault().post(new NovoTimeFrameEvent(timeFrameDuration.getDayCount()));
    }

    // Overlay and home fragments get the window shown in the label, Trends gets the latest window
    // from maxStartDate to dateToCheck, and any other listener type throws.
    if (mOnTimeFrameChangeListener != null) {
      if (mOnTimeFrameChangeListener instanceof GarvelinOverlayFragment ||
          mOnTimeFrameChangeListener instanceof HomeFragment) {
        mOnTimeFrameChangeListener.onTimeFrameChange(startDate, endDate, timeFrameDuration);
      } else if (mOnTimeFrameChangeListener instanceof TrendsFragment) {
        mOnTimeFrameChangeListener.onTimeFrameChange(maxStartDate, dateToCheck, timeFrameDuration);
      } else {
        throw new IllegalStateException("Supported TimeFrameChangeListener(s): GarvelinOverlayFragment, TrendsFragment");
      }
    }
    // Cleared last so only the recomputation that directly follows a tab selection keeps the
    // previous end date.
    mTabSwitch = false;
  }

  private void handleControlChange(int position, boolean notifyListener) {
    handleControlChange(position, notifyListener, null);
  }

  /**
   * Returns the new window start for an arrow tap and clears mShortRange on both paths.
   */
  private Date getStartDate(boolean isBack) {
    int factor = isBack ? -1 : 1;
    // The snapped start is n-1 days before the sync anchor, matching the window
    // handleControlChange builds when it is given no start date.
    if (mShortRange && !isBack) {
      mShortRange = false;
      return DateUtil.getStartOfDayGMT(
          DateUtil.getDateOfFutureNumberOfDaysForDateGMT(
              MiscExtensionsKt.getLastSyncDateOrEndOfTodayWithContext(UserDateUtil.INSTANCE, mContext),
              (TimeFrameDuration.getByPosition(mCurrentPosition).getDayCount() - 1) * -1));
    } else {
      mShortRange = false;
      return DateUtil.getStartOfDayGMT(DateUtil.getDateOfFutureNumberOfDaysForDateGMT(mCurrentStartDate,
          factor * TimeFrameDuration.getByPosition(mCurrentPosition).getDayCount()));
    }
  }

  @Override
  public void setListener(TimeFrameChangeListener listener) {
    this.mOnTimeFrameChangeListener = listener;
  }

  @Override
  public void trigger() {
    handleControlChange(mCurrentPosition, false);
  }

  /**
   * Applies visibility at once; while false, later handleControlChange calls also keep both arrows
   * hidden.
   */
  public void showTimeFrameArrows(boolean showArrows) {
    mShowArrows = showArrows;
    mLeftArrow.setVisibility(showArrows ? View.VISIBLE : View.GONE);
    mRightArrow.setVisibility(showArrows ? View.VISIBLE : View.GONE);
  }
}
