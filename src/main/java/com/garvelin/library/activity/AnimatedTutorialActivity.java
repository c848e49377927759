/*
 * Runs a tutorial as a pager of animated pages that each subclass supplies. In onCreate the device
 * type and the subclass's intent extras are read first, then setupPages fills mPages, each page is
 * handed the pager, and an adapter is built over the list. Selecting a page animates it in.
 * Pausing cleans up every page and drops keep-screen-on. Resuming restores keep-screen-on and
 * replays the current page's animation. selectPage swaps a page into a slot and jumps to it.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.garvelin.library.R;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.library.ui.NonLinearTutorialViewPager;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import java.util.ArrayList;

public abstract class AnimatedTutorialActivity extends GarvelinBaseActivity {

    Context mContext;
    NonLinearTutorialViewPager mViewPager;
    /**
     * The adapter is built from this list. selectPage replaces entries in place and then notifies
     * the adapter.
     */
    final ArrayList<AnimatedLinearLayout> mPages = new ArrayList<>();
    protected Runnable mSyncRunnable;
    protected SyncDeviceType mType;


    public static void launchBuyScreen(Context context) {
        Uri uri = Uri.parse(context.getString(R.string.garvelin_buynow_uri));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    boolean isOnFirstPage() {
        return mViewPager.getCurrentItem() == 0;
    }

    @Override
    public void onBackPressed() {
        if (isOnFirstPage()) {
            finish();
        } else {
            // The page being left is cleaned up before the pager steps back, so its animation does
            // not keep running off screen.
            mPages.get(mViewPager.getCurrentItem()).cleanUp();
            mViewPager.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_main);
        // Read before readIntentExtras and setupPages so that both can already use mType.
        mType = (SyncDeviceType) getIntent().getSerializableExtra("sync_device_type");
        readIntentExtras();
        mContext = this;
        mViewPager = findViewById(R.id.viewPager);
        // setupPages must fill mPages here. The adapter is built from the list, and onResume
        // indexes into it with the current item.
        setupPages();
        for (AnimatedLinearLayout page : mPages) {
            page.setViewPager(mViewPager);
        }
        mViewPager.setAdapter(new NonLinearTutorialViewPager.MyPagerAdapter(mPages));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                mPages.get(position).animateIn();
                // The pager is set again on selection, so a page keeps its reference even after
                // selectPage replaced it.
                mPages.get(position).setViewPager(mViewPager);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is kept on only between onResume and onPause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        for (AnimatedLinearLayout page : mPages) {
            page.cleanUp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause cleaned up every page, so the visible page is animated in again on return.
        mPages.get(mViewPager.getCurrentItem()).animateIn();
    }

    /**
     * Puts next into slot pageToSelect, refreshes the adapter and shows that slot. For example,
     * selectPage(2, p) replaces the third page with p and moves to it. The pager is given to next
     * before it becomes visible.
     */
    void selectPage(int pageToSelect, AnimatedLinearLayout next) {
        next.setViewPager(mViewPager);
        mPages.set(pageToSelect, next);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setCurrentItem(pageToSelect);
    }

    public SyncDeviceType getSyncDeviceType() {
        return mType;
    }

    protected abstract void setupPages();

    protected abstract void readIntentExtras();
    
    protected void setSyncRunnable(Runnable syncRunnable) {
        this.mSyncRunnable = syncRunnable;
    }
    
}
