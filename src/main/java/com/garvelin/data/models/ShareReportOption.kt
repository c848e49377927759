/*
 * Lists shareable report sections, each storing page ranges for one-week, two-week and one-month
 * reports in a map keyed by TimeFrame. aggregateOptionRanges sums those ranges across a selection,
 * giving the total page span for a report. Instances are parceled as their ordinal.
 */
package com.garvelin.data.models

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.util.DateUtil.TimeFrame

enum class ShareReportOption(oneWeek: PageRange, twoWeeks: PageRange, monthly: PageRange) : Parcelable {

    STATS_AND_GRAPHS(PageRange(2), PageRange(2), PageRange(2)),
    HYPO_MAP(PageRange(7, 8), PageRange(7, 8), PageRange(7, 8)),
    DAILY_TRENDS_BG(PageRange(1), PageRange(1), PageRange(1)),
    DAILY_TRENDS_CGM(PageRange(1), PageRange(1), PageRange(1)),
    DAILY_OVERLAY(PageRange(1), PageRange(1), PageRange(0)),
    SUMMARY_BG(PageRange(1), PageRange(1), PageRange(1)),
    SUMMARY_CGM(PageRange(1), PageRange(1), PageRange(1)),
    LOGBOOK(PageRange(1), PageRange(2), PageRange(5)),
    OVERVIEW(PageRange(1), PageRange(1), PageRange(1)),
    DAILY_OVERVIEW(PageRange(7), PageRange(14), PageRange(30)),
    OVERLAY_BG(PageRange(1), PageRange(1), PageRange(1)),
    OVERLAY_CGM(PageRange(1), PageRange(1), PageRange(1)),
    CALENDAR(PageRange(1), PageRange(1, 2), PageRange(4, 5)),
    INSIGHTS(PageRange(3), PageRange(3), PageRange(3)),
    DEVICE_SETTINGS(PageRange(1), PageRange(1), PageRange(1)),
    BLACK_WHITE(PageRange(0), PageRange(0), PageRange(0));

    /**
     * Filled in init with exactly three TimeFrame keys; any other TimeFrame has no entry.
     */
    val pageRanges: MutableMap<TimeFrame, PageRange> = HashMap(3)

    init {
        pageRanges[TimeFrame.ONE_WEEK] = oneWeek
        pageRanges[TimeFrame.TWO_WEEKS] = twoWeeks
        pageRanges[TimeFrame.ONE_MONTH] = monthly
    }

    /**
     * A TimeFrame with no entry yields the string "null", since Kotlin's toString on a null
     * receiver returns "null".
     */
    fun getPageRangeString(timeFrame: TimeFrame): String {
        return pageRanges[timeFrame].toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    companion object {

        /**
         * Example for ONE_MONTH with HYPO_MAP and CALENDAR: lo is 7+4=11 and hi is 8+5=13. An
         * empty collection gives 0 to 0; an unmapped TimeFrame throws at the !! below.
         */
        fun aggregateOptionRanges(timeFrame: TimeFrame, options: Collection<ShareReportOption>): PageRange {
            var lo = 0
            var hi = 0
            for (option in options) {
                val range = option.pageRanges[timeFrame]!!
                lo += range.lo
                hi += range.hi
            }
            return PageRange(lo, hi)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ShareReportOption?> = object : Parcelable.Creator<ShareReportOption?> {
            override fun createFromParcel(source: Parcel): ShareReportOption? {
                // The ordinal indexes values(), so reordering constants changes what earlier
                // parcels decode to.
                return values()[source.readInt()]
            }

            override fun newArray(size: Int): Array<ShareReportOption?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds a new list on each call, holding six of the constants.
         */
        fun pumpAndCgmValues(): List<ShareReportOption> {
            return listOf(DAILY_TRENDS_BG, DAILY_TRENDS_CGM, DAILY_OVERLAY, DAILY_OVERVIEW, INSIGHTS, DEVICE_SETTINGS)
        }
    }

}
