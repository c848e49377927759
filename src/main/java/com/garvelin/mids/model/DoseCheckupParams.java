/*
 * Works out the start date of the current titration period and its length in MIDS days, counted up
 * to the phone's current time. The start comes either from the period start stored in MidsPrefs or
 * from a date the caller passes in.
 */
package com.garvelin.mids.model;

import android.content.Context;

import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.DateUtil;

import java.util.Date;

public class DoseCheckupParams {
    private Date mNow;
    public int titrationPeriodLength;
    public Date titrationPeriodStart;

    public DoseCheckupParams(Context context, boolean alignToMidsDayAlarmBoundaries, boolean alignPeriodStartToMidnight) {
        mNow = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);

        Date lastPeriodStart = MidsPrefs.getTitrationPeriodStart(context);

        // With alarm alignment the stored start is kept as it is. Otherwise the period starts at
        // GMT midnight of the following day.
        titrationPeriodStart = alignToMidsDayAlarmBoundaries ? lastPeriodStart : DateUtil.getMidnightGmt(DateUtil.addDays(lastPeriodStart, 1));

        if (alignPeriodStartToMidnight) {
            titrationPeriodStart = DateUtil.getMidnightGmt(titrationPeriodStart);
        }

        // In this constructor the length is measured from the stored start, not from the adjusted
        // titrationPeriodStart.
        titrationPeriodLength = MidsDateUtility.INSTANCE.getDifferenceInMidsDays(lastPeriodStart, mNow);
    }

    public DoseCheckupParams(Context context, Date startDate) {
        mNow = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);
        titrationPeriodStart = startDate;

        titrationPeriodLength = MidsDateUtility.INSTANCE.getDifferenceInMidsDays(startDate, mNow);
    }

}
