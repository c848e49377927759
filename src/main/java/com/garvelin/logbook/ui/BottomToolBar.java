/*
 * Shows a bottom navigation bar with three tabs and a quick-add button, inflated from
 * bottom_tool_bar, and tracks which tab is highlighted. initView looks up the child views, builds
 * two text-size animators, marks HOME selected and then installs the click handlers. selectScreen
 * is the single place that moves the highlight. It records the old and new screen, and on every
 * frame the animators read mSelectedScreen and mPreviousScreen to grow the new tab's title and
 * shrink the old one. Tab clicks update the highlight when a listener is set and report the tab to
 * the BottomToolBarListener, while quick-add clicks are only reported.
 */
package com.garvelin.logbook.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.MainActivity;

public class BottomToolBar extends RelativeLayout {

    /**
     * Both animators run over this many milliseconds.
     */
    private static final long TEXT_ANIMATION_DURATION = 200L;
    /**
     * Title sizes in dp: a tab that becomes selected animates from SMALL_TEXT_SIZE up to
     * LARGE_TEXT_SIZE, and a tab that loses selection animates back down.
     */
    private static final int LARGE_TEXT_SIZE = 14;
    private static final int SMALL_TEXT_SIZE = 12;

    /**
     * NONE means no tab is highlighted; it has no icon or title, so the lookup helpers return null
     * for it.
     */
    public enum Screen {
        HOME, GRAPHS, HISTORY, NONE
    }

    public interface BottomToolBarListener {
        void onBottomTabClicked(MainActivity.Tab clickedTab);
        void onQuickAddButtonClicked();
    }


    private ValueAnimator mScaleUp;
    private ValueAnimator mScaleDown;

    private GarvelinTextView mHomeText;
    private GarvelinTextView mGraphsText;
    private GarvelinTextView mHistoryText;

    private FrameLayout mHomeButton;
    private FrameLayout mGraphsButton;
    private FrameLayout mHistoryButton;
    private FrameLayout mQuickAddButton;

    private ImageView mHomeIcon;
    private ImageView mGraphsIcon;
    private ImageView mHistoryIcon;

    /**
     * mSelectedScreen starts as NONE so the first selectScreen call skips the deselect step;
     * mPreviousScreen is the screen whose title the shrink animator resizes.
     */
    private Screen mSelectedScreen;
    private Screen mPreviousScreen;

    private BottomToolBarListener mListener;

    public BottomToolBar(Context context) {
        super(context);
        initView(context);
    }

    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Maps a tab to its icon view; NONE falls through the switch and yields null, so callers must
     * pass HOME, GRAPHS or HISTORY.
     */
    private ImageView getIconForScreen(Screen selectedScreen) {
        ImageView imageView = null;

        switch (selectedScreen) {
            case HOME:
                imageView = mHomeIcon;
                break;
            case GRAPHS:
                imageView = mGraphsIcon;
                break;
            case HISTORY:
                imageView = mHistoryIcon;
                break;
        }

        return imageView;
    }

    /**
     * Same mapping as getIconForScreen, but for the tab's title view; it also returns null for
     * NONE.
     */
    private GarvelinTextView getIconTitleForScreen(Screen selectedScreen) {
        GarvelinTextView textView = null;

        switch (selectedScreen) {
            case HOME:
                textView = mHomeText;
                break;
            case GRAPHS:
                textView = mGraphsText;
                break;
            case HISTORY:
                textView = mHistoryText;
                break;
        }

        return textView;
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_tool_bar, this, true);

        // Views must be looked up before the animators and selectScreen touch them, and
        // mSelectedScreen must be NONE before the first selection so that no previous tab is
        // deselected.
        wireUpViews();
        mSelectedScreen = Screen.NONE;
        setAnimations();
        selectScreen(Screen.HOME);
        setClickListeners();
    }

    /**
     * Moves the highlight to screen. The previous tab is reset only when one existed. Both
     * animators start before setSelected and resize whichever titles the two screen fields name.
     * Passing NONE fails at currentTitle, because no title exists for it.
     */
    private void selectScreen(Screen screen) {
        mPreviousScreen = mSelectedScreen;
        mSelectedScreen = screen;

        if (mPreviousScreen != Screen.NONE) {
            GarvelinTextView previousTitle = getIconTitleForScreen(mPreviousScreen);
            ImageView previousIcon = getIconForScreen(mPreviousScreen);

            mScaleDown.start();
            previousTitle.setSelected(false);
            previousIcon.setSelected(false);
        }

        GarvelinTextView currentTitle = getIconTitleForScreen(mSelectedScreen);
        ImageView currentIcon = getIconForScreen(mSelectedScreen);

        mScaleUp.start();
        currentTitle.setSelected(true);
        currentIcon.setSelected(true);
    }

    private void setAnimations() {
        mScaleUp = ValueAnimator.ofFloat(SMALL_TEXT_SIZE, LARGE_TEXT_SIZE);
        mScaleUp.setDuration(TEXT_ANIMATION_DURATION);
        // Each frame looks up the title from the current mSelectedScreen instead of a captured
        // view, so one animator object serves every tab, sizing it between 12 and 14 dp.
        mScaleUp.addUpdateListener(valueAnimator -> {
            float dimen = (float) valueAnimator.getAnimatedValue();
            GarvelinTextView titleText = getIconTitleForScreen(mSelectedScreen);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dimen);
        });

        mScaleDown = ValueAnimator.ofFloat(LARGE_TEXT_SIZE, SMALL_TEXT_SIZE);
        mScaleDown.setDuration(TEXT_ANIMATION_DURATION);
        mScaleDown.addUpdateListener(valueAnimator -> {
            float dimen = (float) valueAnimator.getAnimatedValue();
            GarvelinTextView titleText = getIconTitleForScreen(mPreviousScreen);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dimen);
        });

    }

    private void setClickListeners() {
        mHomeButton.setOnClickListener(v -> {
            // The highlight moves only when this tab is not already selected and a listener is
            // set. The listener is told about every click, including a click on the tab that is
            // already selected.
            if (mSelectedScreen != Screen.HOME && mListener != null) {
                selectScreen(Screen.HOME);
            }
            if (mListener != null) {
                mListener.onBottomTabClicked(MainActivity.Tab.HOME);
            }
        });

        mGraphsButton.setOnClickListener(view -> {
            if (mSelectedScreen != Screen.GRAPHS && mListener != null) {
                selectScreen(Screen.GRAPHS);
            }
            if (mListener != null) {
                mListener.onBottomTabClicked(MainActivity.Tab.GRAPHS);
            }
        });

        mHistoryButton.setOnClickListener(view -> {
            if (mSelectedScreen != Screen.HISTORY && mListener != null) {
                selectScreen(Screen.HISTORY);
            }

            if (mListener != null) {
                mListener.onBottomTabClicked(MainActivity.Tab.HISTORY);
            }
        });

        mQuickAddButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onQuickAddButtonClicked();
            }
        });
    }

    /**
     * Binds the fields to the children of bottom_tool_bar; the quick-add button is forced visible
     * whatever the layout says.
     */
    private void wireUpViews() {
        mHomeButton = findViewById(R.id.home_button);
        mGraphsButton = findViewById(R.id.graphs_button);
        mHistoryButton = findViewById(R.id.history_button);

        mHomeText = findViewById(R.id.home_text);
        mGraphsText = findViewById(R.id.graphs_text);
        mHistoryText = findViewById(R.id.history_text);

        mHomeIcon = findViewById(R.id.home_icon);
        mGraphsIcon = findViewById(R.id.graphs_icon);
        mHistoryIcon = findViewById(R.id.history_icon);

        mQuickAddButton = findViewById(R.id.quick_add_button);
        mQuickAddButton.setVisibility(VISIBLE);
    }

    /**
     * With disableGraphs true, the graphs tab is removed from layout (GONE) and the home tab gets
     * the devices label and icon. With false, the graphs tab is shown again, but the home tab's
     * text and icon are not changed back.
     */
    public void enterBlindedMode(boolean disableGraphs) {
        mGraphsButton.setVisibility(disableGraphs ? GONE : VISIBLE);

        if (disableGraphs) {
            mHomeText.setText(R.string.devices);
            mHomeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.devices_button));
        }
    }

    /**
     * Clears every tab's selected state and sets NONE, so the next selectScreen has nothing to
     * deselect; title text sizes are not touched here.
     */
    void resetSelection() {
        mHomeText.setSelected(false);
        mHomeIcon.setSelected(false);
        mHistoryText.setSelected(false);
        mHistoryIcon.setSelected(false);
        mGraphsText.setSelected(false);
        mGraphsIcon.setSelected(false);
        mSelectedScreen = Screen.NONE;
    }

    /**
     * These three methods go through the click handlers, so the listener is notified just as it is
     * for a user tap.
     */
    public void selectGraphsButton() {
        mGraphsButton.performClick();
    }

    public void selectHistoryButton() {
        mHistoryButton.performClick();
    }

    public void selectHomeButton() {
        mHomeButton.performClick();
    }

    /**
     * Unlike a click, this moves the highlight without notifying the listener, and it does nothing
     * when screen is already selected.
     */
    public void setScreenSelected(Screen screen) {
        if (mSelectedScreen == screen) return;

        selectScreen(screen);
    }

    public void setNavigationListener(BottomToolBarListener listener) {
        mListener = listener;
    }

}
