/*
 * Shows a list of trend cards that compare the current period with the one just before it. refresh
 * drives everything. It fills the date header, loads summary statements for the chosen glucose
 * data source and sorts them with SUMMARY_STATEMENTS_COMPARATOR. Each statement becomes a
 * TrendsCard whose title and emoji come from its detail and emoji fields, and the whole view is
 * hidden when nothing comes back. init must run first so that the card list and header views
 * exist.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements.SummaryStatementsDetail;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements.SummaryStatementsEmoji;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements.SummaryStatementsStatus;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.models.TimeFrameDuration;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.DataSourceHelper;
import com.garvelin.util.DateUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.preferences.AppPreferences;

public class ComparisonsView extends RelativeLayout {

	/**
	 * Orders by status value and falls back to detail value when the statuses match. Higher values
	 * sort first because rhs feeds leftDetail. Example: a status value of 3 for lhs and 1 for rhs
	 * gives 1 - 3 = -2, so lhs comes first.
	 */
	public static final Comparator<GKPatternsSummaryStatements> SUMMARY_STATEMENTS_COMPARATOR = (lhs, rhs) -> {
		int leftDetail, rightDetail;
		if (!lhs.status.equals(rhs.status)) {
			leftDetail = SummaryStatementsStatus.getComparisonValue(rhs.status);
			rightDetail = SummaryStatementsStatus.getComparisonValue(lhs.status);
		} else {
			leftDetail = SummaryStatementsDetail.getComparisonValue(rhs.detail);
			rightDetail = SummaryStatementsDetail.getComparisonValue(lhs.detail);
		}
		return leftDetail - rightDetail;
	};

	private TrendsCardList mTrendsCardList;
	private GarvelinTextView mDateRangeTextView;
	private Context mContext;

	public ComparisonsView(Context context) {
		super(context);
		init(context);
	}

	public ComparisonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The previous period has the same length and ends the day before startDate. With a 7-day
	 * duration starting on day D, it ends on D-1 and starts on D-1-7+1 = D-7.
	 */
	private String formatDateString(Date startDate, Date endDate, TimeFrameDuration duration) {
		String currentPeriod = LocalizedDateUtil.formatDateRange(startDate, endDate);

		Date endDatePreviousPeriod = DateUtil.addDays(startDate, -1);
		Date startDatePreviousPeriod = DateUtil.addDays(endDatePreviousPeriod, (duration.getDayCount() * -1) + 1);

		String previousPeriod = LocalizedDateUtil.formatDateRange(startDatePreviousPeriod, endDatePreviousPeriod);
		return getResources().getString(R.string.comparisons_date_string, previousPeriod, currentPeriod);
	}

	/**
	 * Emoji values other than GOOD, GREAT and NEUTRAL fall back to icon_what_happened_here.
	 */
	private int getEmojiFromSummaryStatement(GKPatternsSummaryStatements summaryStatement) {
		if (summaryStatement.emoji.equals(SummaryStatementsEmoji.GOOD.toString())) return R.drawable.icon_great;
		if (summaryStatement.emoji.equals(SummaryStatementsEmoji.GREAT.toString())) return R.drawable.icon_excellent;
		if (summaryStatement.emoji.equals(SummaryStatementsEmoji.NEUTRAL.toString()))
			return R.drawable.icon_netural;
		return R.drawable.icon_what_happened_here;
	}

	/**
	 * HYPER, HYPO and IN_RANGE each get their own title; any other detail is titled as the
	 * average.
	 */
	private String getTitleFromSummaryStatement(GKPatternsSummaryStatements summaryStatement) {
		if (summaryStatement.detail.equals(SummaryStatementsDetail.HYPER.toString()))
			return mContext.getString(R.string.your_highs);
		if (summaryStatement.detail.equals(SummaryStatementsDetail.HYPO.toString()))
			return mContext.getString(R.string.your_lows);
		if (summaryStatement.detail.equals(SummaryStatementsDetail.IN_RANGE.toString()))
			return mContext.getString(R.string.your_target_range);
		return mContext.getString(R.string.your_average);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comparisons_view, this, true);
		mTrendsCardList = findViewById(R.id.trends_card_list);
		mDateRangeTextView = findViewById(R.id.comparisons_date_range);
		mContext = context;
	}

	public void refresh(Date startDate, Date endDate, TimeFrameDuration duration) {
		// Cards from an earlier refresh are dropped first, so repeated calls do not pile up.
		mTrendsCardList.clear();
		mDateRangeTextView.setText(formatDateString(startDate, endDate, duration));

		GarvelinDatabaseHelper databaseHelper = DatabaseHelper.getHelper(mContext);
		// Any preference value other than "cgm" requests "smbg" statements.
		boolean isGlucoseDataSourceCgm = AppPreferences.getGlucoseDataSource(mContext).equals("cgm");
		List<GKPatternsSummaryStatements> comparisons = DataSourceHelper.getSummaryStatements(mContext,
				databaseHelper,
				isGlucoseDataSourceCgm ? "cgm" : "smbg",
				duration.getDayCount(),
				startDate,
				endDate);
		// Sorts in place, so the list returned by DataSourceHelper itself is reordered.
		Collections.sort(comparisons, SUMMARY_STATEMENTS_COMPARATOR);
		for (GKPatternsSummaryStatements stat : comparisons) {
			String title = getTitleFromSummaryStatement(stat);
			int emojiIcon = getEmojiFromSummaryStatement(stat);
			String subtext = stat.commentStatement;
			// The comment statement is added on a new line under the descriptive statement only
			// when it is present; otherwise the expanded text is the descriptive statement alone.
			String expandedText =
					(subtext != null) ? String.format("%s\n%s", stat.descriptiveStatement, stat.commentStatement) : stat.descriptiveStatement;

			TrendsCard card = new TrendsCard.Builder(getContext()).setTitleText(title)
					.setSubtext(stat.shortStatement)
					.setExpandedText(expandedText)
					.setImageResource(emojiIcon)
					.create();
			mTrendsCardList.addTrendsCard(card);
		}

		// An empty result hides the view entirely (GONE) so it takes no space; any later non-empty
		// result shows it again.
		if (comparisons.isEmpty()) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}

	public ComparisonsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

}
