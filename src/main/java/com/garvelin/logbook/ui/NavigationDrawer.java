/*
 * A scrolling navigation drawer inflated from a layout. It shows the user's name and last sync
 * time and shows or hides menu entries according to NavigationUtil and UserUtil checks. One click
 * listener is shared by every menu entry, and updateNavigationDrawer refreshes the header and the
 * conditional entries.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.UserUtil;
import com.garvelin.logbook.R;
import com.garvelin.logbook.utility.NavigationUtil;

import flavor.DeferredAction;

import java.util.Date;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import app.preferences.AppPreferences;

public class NavigationDrawer extends ScrollView {
  /**
   * Koin resolves NavigationUtil lazily on the first getValue call, and each use casts the result
   * because the Lazy is untyped.
   */
  private Lazy mNavigationUtil = KoinJavaComponent.inject(NavigationUtil.class);

  private GarvelinTextView mDrawerName;
  private GarvelinTextView mDrawerLastSync;

  public NavigationDrawer(Context context) {
    super(context);

    init();
  }

  public NavigationDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public NavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init();
  }

  private void init() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.navigation_drawer, this, true);

    mDrawerName = findViewById(R.id.name);
    mDrawerLastSync = findViewById(R.id.last_sync_drawer);
  }

  private void showHideCVSInDrawer() {
    boolean shouldShowCvs = ((NavigationUtil) mNavigationUtil.getValue()).shouldShowCvs(getContext());
    findViewById(R.id.navigation_cvs_pharmacy_app).setVisibility(shouldShowCvs ? VISIBLE : GONE);
  }

  private void showHideDrawerItemsForCro() {
    // The block hides shop and help and shows diagnostics. It is handed to DeferredAction.run
    // rather than run inline, and it returns null because the lambda must yield a value.
    DeferredAction.run(() -> {
      findViewById(R.id.navigation_shop).setVisibility(GONE);
      findViewById(R.id.navigation_help).setVisibility(GONE);
      findViewById(R.id.navigation_diagnostics).setVisibility(VISIBLE);
      return null;
    });
  }

  private void showHideMidsInDrawer() {
    findViewById(R.id.navigation_mids).setVisibility(((NavigationUtil) mNavigationUtil.getValue()).shouldShowMids(getContext()) ? VISIBLE : GONE);
  }

  /**
   * One listener is shared by all entries, so it must tell them apart by view. The dev entry gets
   * the listener even when hidden, while the shop entry gets it only when the user can order
   * hardware.
   */
  @Override
  public void setOnClickListener(OnClickListener l) {
    findViewById(R.id.navigation_profile).setOnClickListener(l);
    findViewById(R.id.navigation_cvs_pharmacy_app).setOnClickListener(l);
    findViewById(R.id.navigation_mids).setOnClickListener(l);
    findViewById(R.id.navigation_share_report).setOnClickListener(l);
    findViewById(R.id.navigation_reminders).setOnClickListener(l);
    findViewById(R.id.navigation_hypo_map).setOnClickListener(l);
    findViewById(R.id.navigation_about).setOnClickListener(l);
    findViewById(R.id.navigation_help).setOnClickListener(l);
    findViewById(R.id.navigation_diagnostics).setOnClickListener(l);

    View dev = findViewById(R.id.navigation_dev);
    if (!((NavigationUtil) mNavigationUtil.getValue()).shouldShowDevOptions(getContext())) {
      dev.setVisibility(GONE);
    }
    dev.setOnClickListener(l);

    GarvelinTextView shop = findViewById(R.id.navigation_shop);
    if (!UserUtil.canOrderHardware(getContext())) {
      shop.setVisibility(GONE);
    } else {
      shop.setOnClickListener(l);
    }
  }

  public void showHypoMap(boolean visible) {
    findViewById(R.id.navigation_hypo_map).setVisibility(visible ? VISIBLE : GONE);
  }

  public void updateNavigationDrawer() {
    GKUser gkUser = AppPreferences.getGKUser(getContext());
    // A missing user shows the unknown string instead of a name.
    mDrawerName.setText(gkUser == null ? getContext().getString(R.string.unknown) : gkUser.fullName());

    // The last-sync line is left untouched when there is no user or no timestamps; otherwise it
    // shows only if a latest date exists.
    if (gkUser != null && gkUser.lastSyncTimestamps != null) {
      Date lastSynced = gkUser.lastSyncTimestamps.getLatestOrNull();
      if (lastSynced != null) {
        mDrawerLastSync.setText(
            LocalizedDateUtil.getLastSyncStringForNavigationDrawer(getContext(), lastSynced));
      }
      mDrawerLastSync.setVisibility(lastSynced == null ? GONE : VISIBLE);
    }

    // These run last, so their visibility choices override earlier ones, such as the shop entry
    // set in setOnClickListener.
    showHideCVSInDrawer();
    showHideMidsInDrawer();
    showHideDrawerItemsForCro();
  }
}
