/*
 * Fixed reporting spans measured in days.
 */
package com.garvelin.library.models;

public enum TimeFrameDuration {
  ONE_WEEK(7),
  TWO_WEEKS(14),
  ONE_MONTH(30),
  THREE_MONTHS(90);

  public final int dayCount;

  TimeFrameDuration(int dayCount) {
    this.dayCount = dayCount;
  }

  public static TimeFrameDuration fromDayCount(int dayCount) {
    for (TimeFrameDuration timeFrameDuration : values()) {
      if (timeFrameDuration.dayCount == dayCount) {
        return timeFrameDuration;
      }
    }
    // A count with no match, such as 60, falls back to ONE_MONTH.
    return ONE_MONTH;
  }

  public static TimeFrameDuration getByPosition(int position) {
    // Position follows declaration order, so 0 is ONE_WEEK and 3 is THREE_MONTHS; any other index
    // throws.
    return values()[position];
  }

  public int getDayCount() {
    return this.dayCount;
  }
}
