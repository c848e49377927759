/*
 * Binds an activity's top toolbar, app bar and bottom toolbar and gives callers one place to show,
 * hide, select and position them. The constructor looks up the views by id, sets the top toolbar
 * as the support action bar, sets blinded mode on the bottom bar and forwards its quick-add and
 * tab events to a ToolBarListener. Tab selection is translated into BottomToolBar.Screen values
 * before it reaches the bottom bar.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.garvelin.library.models.AddEvent;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.LogbookBaseActivity;
import com.garvelin.logbook.activity.MainActivity;
import com.google.android.material.appbar.AppBarLayout;

import org.jetbrains.annotations.NotNull;

public class ToolBarManager {
    /**
     * setListeners forwards only the quick-add and bottom-tab events from the bottom toolbar to
     * this interface.
     */
    public interface ToolBarListener {
        void onSyncButtonClicked();
        void onQuickAddButtonClicked();
        void onQuickAddBarButtonClicked(AddEvent.Type type, String subType);
        void onBottomTabClicked(MainActivity.Tab tab);
    }

    private LogbookBaseActivity mActivity;
    private AppBarLayout mAppBarLayout;
    private BottomToolBar mBottomToolbar;
    private FrameLayout mBottomToolbarWrapper;
    private Toolbar mToolbar;

    public ToolBarManager(LogbookBaseActivity activity,
                          ToolBarListener listener,
                          boolean blindedMode) {
        initialize(activity, listener, blindedMode);
    }

    /**
     * The activity's content view must already contain these ids, or the lookups below return null
     * and later calls fail.
     */
    private void initialize(LogbookBaseActivity activity, ToolBarListener listener, boolean blindedMode) {
        mActivity = activity;

        mToolbar = mActivity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(mToolbar);

        mAppBarLayout = mActivity.findViewById(R.id.app_bar_layout_new);

        mBottomToolbar = activity.findViewById(R.id.bottom_tool_bar);
        mBottomToolbar.enterBlindedMode(blindedMode);

        mBottomToolbarWrapper = activity.findViewById(R.id.bottom_tool_bar_wrapper);
        // set our tool bar listeners
        setListeners(listener);
    }

    /**
     * Private overload that passes a Screen straight to the bottom bar; the public Tab overload
     * maps tabs to it.
     */
    private void setBottomButtonSelected(BottomToolBar.Screen buttonIndex) {
        mBottomToolbar.setScreenSelected(buttonIndex);
    }

    private void setListeners(ToolBarListener toolBarListener) {
        mBottomToolbar.setNavigationListener(new BottomToolBar.BottomToolBarListener() {
            @Override
            public void onQuickAddButtonClicked() {
                toolBarListener.onQuickAddButtonClicked();
            }

            @Override
            public void onBottomTabClicked(MainActivity.Tab tab) {
                toolBarListener.onBottomTabClicked(tab);
            }
        });
    }

    /**
     * Clears the selected button before hiding, unlike hideBottomToolBar, which only hides.
     */
    public void hideBottomBar() {
        selectBottomToolBarButton(BottomToolBar.Screen.NONE);
        mBottomToolbar.setVisibility(View.GONE);
    }

    public void hideBottomToolBar() {
        mBottomToolbar.setVisibility(View.GONE);
    }

    /**
     * Also resets scroll position, so the bars come back expanded and in place when shown again.
     */
    public void hideToolBars() {
        mToolbar.setVisibility(View.GONE);
        mBottomToolbar.setVisibility(View.GONE);

        resetToolBarPosition();
    }

    public boolean isVisible() {
        return mBottomToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Expands the app bar without animation and moves the bottom bar wrapper back to its
     * untranslated position.
     */
    public void resetToolBarPosition() {
        mAppBarLayout.setExpanded(true, false);
        mBottomToolbarWrapper.setTranslationY(0);
    }

    /**
     * NONE clears the selection; any Screen value not listed leaves the selection unchanged.
     */
    public void selectBottomToolBarButton(BottomToolBar.Screen buttonIndex) {
        switch (buttonIndex) {
            case HOME:
                mBottomToolbar.selectHomeButton();
                break;
            case HISTORY:
                mBottomToolbar.selectHistoryButton();
                break;
            case GRAPHS:
                mBottomToolbar.selectGraphsButton();
                break;
            case NONE:
                mBottomToolbar.resetSelection();
                break;
        }
    }

    public void setElevation(
            Context context,
            MainActivity.Tab tab
    ) {
        // PROFILE and GRAPHS get a flat app bar; every other tab uses the toolbar_elevation
        // dimension in pixels.
        if (tab.equals(MainActivity.Tab.PROFILE) || tab.equals(MainActivity.Tab.GRAPHS)) {
            mAppBarLayout.setElevation(0);
        } else {
            mAppBarLayout.setElevation(context.getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        }
    }

    public void showBottomBar() {
        mBottomToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Does not reset position; call resetToolBarPosition when the bars must reappear in place.
     */
    public void showToolBars() {
        mToolbar.setVisibility(View.VISIBLE);
        mBottomToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * HISTORY and GRAPHS map to their screens; every other tab, PROFILE included, selects HOME.
     */
    public void setBottomButtonSelected(@NotNull MainActivity.Tab tab) {
        switch (tab) {
            case HISTORY:
                setBottomButtonSelected(BottomToolBar.Screen.HISTORY);
                break;
            case GRAPHS:
                setBottomButtonSelected(BottomToolBar.Screen.GRAPHS);
                break;
            default:
                setBottomButtonSelected(BottomToolBar.Screen.HOME);
                break;
        }
    }
}
