/*
 * Moves through a fixed sequence of tutorial pages, numbered 0 to 12, one step at a time in either
 * direction. A few pages jump back to an earlier page instead of the previous one. The back-jump
 * table is static, so every instance shares it, and clearing it affects all of them. Two nested
 * adapters supply the pages. Each adapter holds a caller-supplied list of ready-made views and
 * hands ViewPager the view itself as the page key.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvelin.library.tutorial.LightBlueTutorialPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NonLinearTutorialViewPager extends NonSwipeableViewPager {

    /**
     * Page positions exposed to other classes; the private ones below are used only inside this
     * class.
     */
    public static final int INDEX_BLE_TURN_ON = 1;
    public static final int INDEX_SCAN_SUCCESS = 3;
    public static final int INDEX_HELP_CHECK_DEVICE_BLUETOOTH = 7;
    public static final int INDEX_HELP_DEVICE_PROXIMITY = 8;
    public static final int INDEX_HELP_CHECK_FOR_ANOTHER_METER = 9;
    public static final int INDEX_HELP_RESET_BLE = 10;
    public static final int INDEX_HELP_ONLY_ONE_DEVICE_PAIRED = 11;

    private static final int INDEX_SELECT_ADAPTER = 0;
    private static final int INDEX_BLE_SCAN = 2;
    private static final int INDEX_SCAN_FAIL = 4;
    private static final int INDEX_CABLE = 5;
    private static final int INDEX_HELP_IS_METERSYNC_ON = 6;
    /**
     * HELP_FIRST has the same value as INDEX_HELP_IS_METERSYNC_ON, so the back jump keyed on it
     * applies to page 6.
     */
    private static final int HELP_FIRST = 6;
    private static final int INDEX_HELP_CHECK_BATTERY = 12;
    /**
     * Forward stepping stops here, whatever page count the adapter reports.
     */
    private static final int LAST = INDEX_HELP_CHECK_BATTERY;

    // no jump can be declared twice
    private static final Map<Integer,Integer> sBackJumpMap = new HashMap<>();
    static {
        // Back from 4 goes to 2, skipping the success page 3; from 5 it goes to 0; from 6, the
        // first help page, it goes to 2. Any other page steps back by one.
        sBackJumpMap.put(INDEX_SCAN_FAIL, INDEX_BLE_SCAN);
        sBackJumpMap.put(INDEX_CABLE, INDEX_SELECT_ADAPTER);
        sBackJumpMap.put(HELP_FIRST, INDEX_BLE_SCAN);
    }

    private Context mContext;

    public NonLinearTutorialViewPager(Context context) {
        super(context);
        initView();
    }

    public NonLinearTutorialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

    }

    /**
     * Empties the static table, so goBack then always steps back by one for every instance; the
     * static block does not run again to refill it.
     */
    public void clearJumpMap() {
        sBackJumpMap.clear();
    }

    /**
     * Page 0 has no predecessor. A mapped page jumps without smooth scrolling, and any other page
     * moves to the previous one with the pager's default animation. Example: from page 7, Back
     * lands on 6, and pressing Back again jumps to 2.
     */
    public void goBack() {
        int id = getCurrentItem();
        if (id == 0) {
            return;
        }
        if (sBackJumpMap.containsKey(id)) {
            setCurrentItem(sBackJumpMap.get(id), false);
        } else {
            id--;
            setCurrentItem(id);
        }
        return;
    }

    /**
     * Steps one page forward, doing nothing at or past LAST (12).
     */
    public void goForward() {
        int id = getCurrentItem();
        if (id >= LAST) {
            return;
        }
        id++;
        setCurrentItem(id);
    }

    public void goToFirstPage() {
        setCurrentItem(0);
    }

    /**
     * Each page is both the view and the key object ViewPager tracks, which isViewFromObject
     * checks by identity.
     */
    public static class LightBluePagerAdapter extends PagerAdapter {
        private final ArrayList<LightBlueTutorialPage> mPages;

        public LightBluePagerAdapter(ArrayList<LightBlueTutorialPage> pages) {
            mPages = pages;
        }

        @Override
        public int getItemPosition(Object object)   {
            // POSITION_NONE reports every page as moved, so notifyDataSetChanged destroys and
            // re-creates all pages instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the pager on demand and removed again in destroyItem, so the
            // list keeps the same instances across re-creation.
            LightBlueTutorialPage page = mPages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LightBlueTutorialPage) object);
        }
    }


    /**
     * Same scheme as above, but through the older View-based callbacks.
     */
    public static class MyPagerAdapter extends PagerAdapter {
        private final ArrayList<AnimatedLinearLayout> mPages;
        public MyPagerAdapter(ArrayList<AnimatedLinearLayout> pages) {
            mPages = pages;
        }

        @Override
        public int getItemPosition(Object object)   {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ViewPager pager = (ViewPager) collection;
            AnimatedLinearLayout view = mPages.get(position);
            // A view can have only one parent and addView throws if it is still attached, so it is
            // detached first.
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            int childCount = pager.getChildCount();
            // Inserts at the page's position when that many children exist, else appends: position
            // 3 with 2 children goes to index 2.
            int index = childCount > position ? position : childCount;
            pager.addView(view, index);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view)  {
            ViewPager pager = (ViewPager) collection;
            pager.removeView((View)view);
        }
    }
}
