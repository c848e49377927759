/*
 * Steps through a sync tutorial one screen at a time in a pager that cannot be swiped, so pages
 * change only through advancePager and back. The tutorial comes from the "tutorial" intent extra;
 * if it is absent, no adapter is attached. The inner adapter builds one fragment per tutorial
 * screen and passes that screen and its device type as arguments. Back moves to the previous page
 * and leaves the activity only from the first page.
 */
package com.garvelin.library.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garvelin.library.R;
import com.garvelin.library.fragment.SyncTutorialScreenFragment;
import com.garvelin.library.tutorial.SyncTutorial;
import com.garvelin.library.tutorial.SyncTutorialScreen;
import com.garvelin.library.ui.NonSwipeableViewPager;
import com.garvelin.util.Logging;

import java.util.List;

public class SyncTutorialActivity extends GarvelinBaseActivity
{
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;

    private SyncTutorial mTutorial;
    
    /**
     * Static accessor the inner adapter uses to read the tutorial.
     */
    static SyncTutorial getTutorial(SyncTutorialActivity activity)
    {
        return activity.mTutorial;
    }

    /**
     * Returns false when no pager was set up or the first page is showing, which lets
     * onBackPressed fall through to the default.
     */
    private boolean decrementPager()
    {
        // returns true if able to decrement false otherwise
        if(mViewPager == null)
        {
            return false;
        }

        int curItem = mViewPager.getCurrentItem();
        if(curItem > 0)
        {
            mViewPager.setCurrentItem(curItem - 1);
            return true;
        }

        return false;
    }

    public void advancePager()
    {
        // Moves forward one page from the current one.
        int index = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(index + 1);
    }
    
    /**
     * Counts the screens other than BEGIN; for [BEGIN, A, B, C] it returns 3, while the adapter
     * still shows 4 pages.
     */
    public int getProgressPositions()
    {
        List<SyncTutorialScreen> screens = mTutorial.getScreens();
        int count = 0;
        for(int i = 0; i < screens.size(); i++)
        {
            if (screens.get(i).getScreenType() != SyncTutorialScreen.TutorialScreenType.BEGIN)
            {
                count++;
            }
        }
        
        return count;
    }

    // Android UI
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        // decrement page
        if(!decrementPager())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger = Logging.getLoggerForThisClass();

        setContentView(R.layout.tutorial_root);

        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTutorial = (SyncTutorial) getIntent().getExtras().get("tutorial");
 
        // Without a tutorial, the pager gets no adapter and mViewPager stays null, which
        // decrementPager checks for.
        if(mTutorial != null)
        {
            // Create the adapter that will return a fragment for each
            // tutorial screen.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);

        }

    }
    
    /**
     * An inner, non-static class, so it can reach the enclosing activity's tutorial through
     * getTutorial.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so each screen's arguments are set once here.
            Fragment fragment = new SyncTutorialScreenFragment();
                      
            SyncTutorialScreen screenInfo = SyncTutorialActivity.getTutorial(SyncTutorialActivity.this).getScreens().get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("syncTutorialScreen", screenInfo);
            bundle.putSerializable("sync_device_type", screenInfo.getSyncDeviceType());
            
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Counts every screen, BEGIN ones included.
            return SyncTutorialActivity.getTutorial(SyncTutorialActivity.this).getScreens().size();
        }
    }
}
