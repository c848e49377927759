/*
 * Holds one set of glucose statistics received from the server as ORMLite columns: averages,
 * spread, percentage bands, percentiles, activity and manual-reading settings. A server response
 * is first parsed into the nested Gson class and then turned into this model through the
 * four-argument constructor. That constructor hands dayCount, type and identifier to the
 * superclass and copies the remaining values one by one. The companion copier and parceler move
 * the same fields, including the four inherited ones, so a new column has to be added in all of
 * these places.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * These annotations go with the companion GKHourlyMonthlyOverallStats_EasyCopyCopier and
 * _EasyParcelParceler classes, which list every field by hand.
 */
@EasyCopy
@EasyParcel
public abstract class GKHourlyMonthlyOverallStats extends GKStatsObjectFromServer {
  private static final String ACTIVITY_NAME = "activity";
  private static final String ACTIVITY_UNITS_NAME = "activityUnits";
  private static final String AFTER_MEAL_AVG_NAME = "afterMealAverage";
  private static final String AVERAGE_NAME = "average";
  private static final String BEFORE_MEAL_AVG_NAME = "beforeMealAverage";
  private static final String COUNT_NAME = "count";
  private static final String HIGH_PERCENT_NAME = "highPercentage";
  private static final String INCLUDE_MANUAL_READINGS_NAME = "includeManualReadings";
  private static final String LOW_PERCENT_NAME = "lowPercentage";
  private static final String MANUAL_READING_COUNT_NAME = "manualReadingsCount";
  private static final String MAX_NAME = "max";
  private static final String MEDIAN_NAME = "median";
  private static final String MIN_NAME = "min";
  private static final String NINETIETH_PERCENT_NAME = "ninetiethPercentile";
  private static final String NORMAL_PERCENT_NAME = "normalPercentage";
  private static final String SEVENTY_FIFTH_PERCENT_NAME = "seventyFifthPercentile";
  private static final String STD_DEV_NAME = "stdDev";
  private static final String TENTH_PERCENT_NAME = "tenthPercentile";
  private static final String TWENTY_FIFTH_PERCENT_NAME = "twentyFifthPercentile";

  /**
   * Android looks up a public static CREATOR field when it rebuilds a Parcelable. This one is
   * obtained from Parcelables for this class rather than from the companion parceler, whose
   * getCreator returns null.
   */
  public static final Parcelable.Creator<GKHourlyMonthlyOverallStats> CREATOR = Parcelables.getCreator(GKHourlyMonthlyOverallStats.class);

  @DatabaseField(columnName = "average")
  public int average;

  /**
   * This is a boxed Integer, so a missing value stays null instead of reading as 0. The parceler
   * writes a presence byte before it for that reason, and afterMealAverage is handled the same
   * way.
   */
  @DatabaseField(columnName = "beforeMealAverage")
  public Integer beforeMealAverage;

  @DatabaseField(columnName = "afterMealAverage")
  public Integer afterMealAverage;

  @DatabaseField(columnName = "stdDev")
  public int stdDev;

  @DatabaseField(columnName = "highPercentage")
  public int highPercentage;

  @DatabaseField(columnName = "lowPercentage")
  public int lowPercentage;

  @DatabaseField(columnName = "normalPercentage")
  public int normalPercentage;

  @DatabaseField(columnName = "median")
  public int median;

  @DatabaseField(columnName = "count")
  public int count;

  @DatabaseField(columnName = "min")
  public int min;

  @DatabaseField(columnName = "max")
  public int max;

  @DatabaseField(columnName = "tenthPercentile")
  public int tenthPercentile;

  @DatabaseField(columnName = "ninetiethPercentile")
  public int ninetiethPercentile;

  @DatabaseField(columnName = "twentyFifthPercentile")
  public int twentyFifthPercentile;

  @DatabaseField(columnName = "seventyFifthPercentile")
  public int seventyFifthPercentile;

  @DatabaseField(columnName = "activity")
  public String activity;

  @DatabaseField(columnName = "activityUnits")
  public String activityUnits;

  @DatabaseField(columnName = "manualReadingsCount")
  public int manualReadingsCount;

  @DatabaseField(columnName = "includeManualReadings")
  public boolean includeManualReadings;

  /**
   * ORMLite needs a no-argument constructor so it can build rows from the database.
   */
  public GKHourlyMonthlyOverallStats() {
    // ORM default constructor
  }

  /**
   * The gson argument must be non-null, because the first field read after super would throw
   * NullPointerException. Gson leaves a field that is absent from the JSON at its Java default, so
   * a missing int column becomes 0 here while the two Integer averages stay null.
   */
  public GKHourlyMonthlyOverallStats(GKHourlyMonthlyOverallStatsGson gkHourlyMonthlyOverallStatsGson, int dayCount, String type, int identifier) {
    // dayCount, type and identifier are passed in by the caller and are not taken from the parsed
    // JSON object.
    super(dayCount, type, identifier);

    average = gkHourlyMonthlyOverallStatsGson.average;
    beforeMealAverage = gkHourlyMonthlyOverallStatsGson.beforeMealAverage;
    afterMealAverage = gkHourlyMonthlyOverallStatsGson.afterMealAverage;
    stdDev = gkHourlyMonthlyOverallStatsGson.stdDev;
    highPercentage = gkHourlyMonthlyOverallStatsGson.highPercentage;
    lowPercentage = gkHourlyMonthlyOverallStatsGson.lowPercentage;
    normalPercentage = gkHourlyMonthlyOverallStatsGson.normalPercentage;
    median = gkHourlyMonthlyOverallStatsGson.median;
    count = gkHourlyMonthlyOverallStatsGson.count;
    min = gkHourlyMonthlyOverallStatsGson.min;
    max = gkHourlyMonthlyOverallStatsGson.max;
    tenthPercentile = gkHourlyMonthlyOverallStatsGson.tenthPercentile;
    ninetiethPercentile = gkHourlyMonthlyOverallStatsGson.ninetiethPercentile;
    twentyFifthPercentile = gkHourlyMonthlyOverallStatsGson.twentyFifthPercentile;
    seventyFifthPercentile = gkHourlyMonthlyOverallStatsGson.seventyFifthPercentile;
    activity = gkHourlyMonthlyOverallStatsGson.activity;
    activityUnits = gkHourlyMonthlyOverallStatsGson.activityUnits;
    manualReadingsCount = gkHourlyMonthlyOverallStatsGson.manualReadingsCount;
    includeManualReadings = gkHourlyMonthlyOverallStatsGson.includeManualReadings;
  }

  /**
   * Gson matches JSON keys to these field names, since no custom names are declared. Field types
   * match the columns above, including the two nullable Integer averages.
   */
  public static class GKHourlyMonthlyOverallStatsGson extends GKStatsObjectFromServer.GKStatsObjectFromServerGson {
    public int average;
    public Integer beforeMealAverage;
    public Integer afterMealAverage;
    public int stdDev;
    public int highPercentage;
    public int lowPercentage;
    public int normalPercentage;
    public int median;
    public int count;
    public int min;
    public int max;
    public int tenthPercentile;
    public int ninetiethPercentile;
    public int twentyFifthPercentile;
    public int seventyFifthPercentile;
    public String activity;
    public String activityUnits;
    public int manualReadingsCount;
    public boolean includeManualReadings;
  }
}
