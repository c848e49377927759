/*
 * Shows the hypo event list, read through a CursorLoader from the event content provider. By
 * default the list is limited to the last DAYS_LIMIT days and ends with a view-all footer button.
 * onActivityCreated builds the header, footer and full-screen button views, then runs direct DAO
 * queries to choose between the empty view, the no-new-hypos section or the plain list. onResume
 * and the button restart the loader, and onLoadFinished swaps in the cursor, refreshes the header
 * count and reveals the header and footer. mShowEverything is the shared switch that both the
 * loader selection and the count query read.
 */
package com.garvelin.logbook.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.preferences.AppPreferences;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.provider.EventProvider;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.LogbookBaseActivity;
import com.garvelin.logbook.adapter.HypoAdapter;
import com.garvelin.logbook.survey.HypoSurveyMapper;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class HypoFragment extends GarvelinBaseFragment implements LoaderManager.LoaderCallbacks, FragmentLoadListener.Setter {

    /**
     * Fragment Loadlistener for letting the parent activity know that the fragment is done loading
     */
    private FragmentLoadListener mFragmentLoadListener;

    /**
     * Loader id, checked in onCreateLoader, onLoadFinished and onLoaderReset; any other id gets no
     * loader and no handling.
     */
    private static final int LOADER_EVENTS = 0;

    /**
     * Size of the recent window in days, passed to DateUtil.getDateOfDaysAgoGMT by the count
     * query, the initial empty-state queries and the loader selection alike.
     */
    private static final int DAYS_LIMIT = 13;

    private AppCompatActivity mainActivity;

    /**
     * The footer view will be available when mShowEverything is false, when the list needs to end
     * with a Load More button
     */
    private View mFooterView;
    private View mHeaderView;

    /**
     * The footer view will be available when mShowEverything is false, when the list is empty
     * and needs to add a full screen Load More button
     */
    private View mFullScreenView;

    /**
     * If we set the entries count to show everything, it changes the way the list is made due to the
     * fact that we use header and footer instead of header and empty view.
     * We need to drop the emptyView and use a the footer then
     */
    private View emptyView;

    private Button btnViewAll;
    private ListView mListView;
    private HypoAdapter mAdapter;

    private LinearLayout linNoNewHypos;

    private LinearLayout linHypoParent;

    /**
     * Set to false in onActivityCreated and to true only by the view-all click listener; nothing
     * in this class sets it back to false.
     */
    private boolean mShowEverything;

    private View rootView;

    /**
     * Set to null in onDestroy; setReadingsCount checks for null, and both methods are
     * synchronized so a count query does not overlap the reset.
     */
    private GarvelinDatabaseHelper databaseHelper;

    public HypoFragment() {
        logger = Logging.getLogger(this.getClass().getSimpleName());
    }

    private void refresh() {
        // restartLoader drops the current loader and calls onCreateLoader again, so a changed
        // mShowEverything reaches the selection.
        mainActivity.getSupportLoaderManager().restartLoader(LOADER_EVENTS, null, this);
    }

    /**
     * Shows and hides the no-new-hypos view on the list's footer
     * @param visibility the visibility for the no-new-hypos view; View.VISIBLE also swaps the list
     *                   for the full-screen button
     */
    private void regulateNoNewHyposVisibility(final int visibility) {
        // VISIBLE hides the list and puts the full-screen button into the root layout; GONE shows
        // the list again and takes that view out.
        linNoNewHypos.setVisibility(visibility);

        // Whether to center or stick to the bottom depends on if the no-new-hypos section is gone or visible
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnViewAll.getLayoutParams();

        if (visibility == View.VISIBLE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // the button will remain as a footer, but we need a fullscreen-button
            mListView.setVisibility(View.GONE);
            linHypoParent.addView(mFullScreenView);
        } else {
            mListView.setVisibility(View.VISIBLE);
            linHypoParent.removeView(mFullScreenView);
        }
        // A rule value of 0 clears the rule, so the footer button sticks to the bottom while the
        // section is visible and is centred otherwise.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, visibility == View.VISIBLE ? RelativeLayout.TRUE : 0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, visibility == View.VISIBLE ? 0 : RelativeLayout.TRUE);
        btnViewAll.setLayoutParams(params);
    }

    /**
     * Counts the stored, non-soft-deleted hypos with the DAO rather than the loader cursor, and
     * writes the plural count text into the header.
     */
    private synchronized void setReadingsCount() {
        try {
            if (databaseHelper != null) {
                int pluralID = R.plurals.number_of_hypos;

                // Build the query
                QueryBuilder<GKHypoEvent, String> queryBuilder = databaseHelper.getHypoDao()
                        .queryBuilder();
                queryBuilder.where().eq("softDeleted", false);


                // In recent-only mode the filter also needs timestamp >= the start date, and the
                // plural switches to the "new hypos" wording.
                if (!mShowEverything) {
                    // get last days only
                    Date startDate = DateUtil.getDateOfDaysAgoGMT(DAYS_LIMIT);
                    queryBuilder.where().eq("softDeleted", false).and().ge("timestamp", startDate);

                    pluralID = R.plurals.number_of_new_hypos;
                }

                // Run the query
                List<GKHypoEvent> hypos = queryBuilder.query();

                int elementsCount = hypos.size();

                // Update readings count textview
                String formattedString = this.getResources().getQuantityString(pluralID, elementsCount, elementsCount);

                // The text view lives in mHeaderView, which is attached to the list, so it is
                // looked up through the activity's view tree.
                GarvelinTextView text = (GarvelinTextView) mainActivity.findViewById(R.id.hypo_header_text);
                text.setText(formattedString);
            }
        } catch (SQLException e) {
            // On failure the header text keeps whatever it showed before.
            logger.e(Logging.Tags.NONE, "Error getting reading count.", e);
        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "NullPointerException getting reading count.", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (AppCompatActivity) getActivity();

        databaseHelper = DatabaseHelper.getHelper(mainActivity);

        // The inflated root of R.layout.hypo must be a LinearLayout; the full-screen button view
        // is added to and removed from it.
        linHypoParent = (LinearLayout) rootView;

        emptyView = rootView.findViewById(R.id.hypo_list_empty);
        mListView = (ListView) rootView.findViewById(R.id.hypo_list);

        mListView.setFastScrollEnabled(true);
        mListView.setItemsCanFocus(true);

        mShowEverything = false;

        // The header stays invisible until onLoadFinished, so the count does not appear before the
        // first cursor arrives.
        mHeaderView = mainActivity.getLayoutInflater().inflate(R.layout.hypo_header, null);
        mHeaderView.setVisibility(View.INVISIBLE);

        // The header is added with isSelectable false, so tapping it does not select a list row.
        mListView.addHeaderView(mHeaderView, null, false);

        mFooterView = mainActivity.getLayoutInflater().inflate(R.layout.load_more_button, null);
        mFooterView.setVisibility(View.INVISIBLE);

        // The no-new-hypos section and the view-all button both sit inside the footer layout.
        linNoNewHypos = (LinearLayout) mFooterView.findViewById(R.id.linNoNewHypos);
        btnViewAll = (Button) mFooterView.findViewById(R.id.btnViewAll);

        //Set the listener for the button view all
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to full history: hides the section and the full-screen button, hides
                // this button, and reloads with no date filter.
                mShowEverything = true;
                regulateNoNewHyposVisibility(View.GONE);
                btnViewAll.setVisibility(View.GONE);
                refresh();
            }
        };
        btnViewAll.setOnClickListener(onClickListener);

        mListView.addFooterView(mFooterView);

        // A second inflation of the same layout serves as the full-screen button and shares the
        // click listener, so both buttons behave alike.
        mFullScreenView =  mainActivity.getLayoutInflater().inflate(R.layout.load_more_button, null);
        mFullScreenView.findViewById(R.id.btnViewAll).setOnClickListener(onClickListener);

        mAdapter = new HypoAdapter((LogbookBaseActivity) mainActivity);
        mListView.setAdapter(mAdapter);

        // Starting state before the queries below: no empty view shown, no no-new section, list
        // visible.
        emptyView.setVisibility(View.GONE);
        regulateNoNewHyposVisibility(View.GONE);
        if (mShowEverything) {
            mListView.setEmptyView(emptyView);
        }
        else {
            mListView.setEmptyView(null);

            // Set empty view programmatically
            try {
                // The first query counts non-deleted hypos in the recent window; the second counts
                // all non-deleted hypos.
                Dao<GKHypoEvent, String> hypoDao = databaseHelper.getHypoDao();
                // Set the list's empty view, in case it's empty
                QueryBuilder<GKHypoEvent, String> queryBuilder = hypoDao.queryBuilder();
                queryBuilder.where().eq("softDeleted", false);
                Date startDate = DateUtil.getDateOfDaysAgoGMT(DAYS_LIMIT);
                queryBuilder.where().eq("softDeleted", false).and().ge("timestamp", startDate);

                List<GKHypoEvent> hypos = queryBuilder.query();


                // With no recent hypos, the empty view is used only if there are none at all; e.g.
                // 0 recent and 5 older shows the no-new section with the full-screen button.
                if (hypos.size() == 0) {
                    QueryBuilder<GKHypoEvent, String> queryBuilder2 = hypoDao.queryBuilder();
                    queryBuilder2.where().eq("softDeleted", false);
                    hypos = queryBuilder2.query();
                    if (hypos.size() == 0) {
                        mListView.setEmptyView(emptyView);
                    }
                    else {
                        regulateNoNewHyposVisibility(View.VISIBLE);
                    }
                }
                else {
                    QueryBuilder<GKHypoEvent, String> queryBuilder2 = hypoDao.queryBuilder();
                    queryBuilder2.where().eq("softDeleted", false);
                    hypos = queryBuilder2.query();
                    if (hypos.size() == 0) {
                        mListView.setEmptyView(emptyView);
                    }
                }
            } catch (SQLException e) {
                // On a query error no empty view is set and the list stays visible.
                e.printStackTrace();
            }
        }

        // The parent is told about the load only after the views and the empty state are set up.
        if (mFragmentLoadListener != null) {
            mFragmentLoadListener.onLoadCompleted(HypoFragment.this);
        }

        GKUser user = AppPreferences.getGKUser(getActivity());

        Date today = new Date();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
        Timber.d("public void onCreate(Bundle savedInstanceState)");
        // Paired with clearBitmapCache in onDestroy.
        HypoSurveyMapper.cacheBitmaps(getActivity());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        Uri baseUri = null;
        String orderBy = null;

        switch (id) {
            case LOADER_EVENTS:
                // Rows come from the hypo event content provider, newest first by timestamp.
                baseUri = EventProvider.sGKHypoEventMetaData.CONTENT_URI;

                String timestampVar = "timestamp";
                orderBy = timestampVar + " DESC";
                String selection = null;
                if (!mShowEverything) {
                    // getLastDays
                    Date startDate = DateUtil.getDateOfDaysAgoGMT(DAYS_LIMIT);
                    // The timestamp column is compared with epoch milliseconds; e.g. a start date
                    // 13 days back becomes "timestamp > " followed by that millisecond value.
                    selection = timestampVar + " > " + startDate.getTime();
                }

                // A null projection returns every column.
                cursorLoader = new CursorLoader(mainActivity, baseUri, null, selection, null, orderBy);
                break;
            default:
                break;
        }
        // Stays null for any id other than LOADER_EVENTS.
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hypo, container, false);
        return rootView;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        databaseHelper = null;
        HypoSurveyMapper.clearBitmapCache();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Because the argument is typed as Cursor, this call goes to the Cursor overload below
        // rather than back into this method.
        onLoadFinished(loader, cursor);
    };

    @Override
    public void onLoaderReset(Loader loader) {

        if (loader.getId() == LOADER_EVENTS) {
            // Removes the cursor from the adapter when the loader's data becomes invalid.
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back; false is returned in both cases.
                mainActivity.onBackPressed();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the fragment resumes, so returning to it shows current data.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onLoadFinished(Loader loader, Cursor cursor) {
        // The count is recomputed on every load, on the main thread and apart from the cursor.
        setReadingsCount();
        Timber.d("onLoadFinished(Loader<Cursor> loader, Cursor cursor)");
        switch (loader.getId()) {
            case LOADER_EVENTS:
                Timber.d("case LOADER_EVENTS");
                mAdapter.changeCursor(cursor);
                mAdapter.notifyDataSetChanged(); // force redraw

                // The empty view is non-null only when onActivityCreated found no hypos at all, so
                // it appears only in that case.
                if (mListView.getEmptyView() != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Should force the headers and footers to appear
                // only after receiving the cursor containing all the hypos
                mHeaderView.setVisibility(View.VISIBLE);

                mFooterView.setVisibility(View.VISIBLE);


                // Footer dividers are enabled only after switching to full history.
                if (mShowEverything) {
                    mListView.setFooterDividersEnabled(true);
                }
                break;
        }
    }

    @Override
    public void setFragmentLoadListener(FragmentLoadListener fragmentLoadListener) {
        mFragmentLoadListener = fragmentLoadListener;
    }
}
