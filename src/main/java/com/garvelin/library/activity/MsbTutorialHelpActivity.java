/*
 * Shows eight Bluetooth troubleshooting pages in a swipeable ViewPager, each wrapped in a
 * BleTutorialHelpFragment that receives its page as a serialized argument. The screen is kept on
 * while the activity is in the foreground, and back closes the whole activity instead of stepping
 * through pages.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvelin.library.R;
import com.garvelin.library.fragment.BleTutorialHelpFragment;
import com.garvelin.library.tutorial.msb.PageCheckBattery;
import com.garvelin.library.tutorial.msb.PageCheckDeviceBluetooth;
import com.garvelin.library.tutorial.msb.PageCheckForAnotherMeter;
import com.garvelin.library.tutorial.msb.PageDeviceCompatibility;
import com.garvelin.library.tutorial.msb.PageDeviceProximity;
import com.garvelin.library.tutorial.msb.PageIsMeterSyncOn;
import com.garvelin.library.tutorial.msb.PageOnlyOneDevicePaired;
import com.garvelin.library.tutorial.msb.PageResetBle;
import com.garvelin.library.ui.AnimatedLinearLayout;

public class MsbTutorialHelpActivity extends GarvelinBaseActivity {
    /**
     * Must match the number of cases in getItem; a position with no case leaves the page argument
     * null.
     */
    public final static int TUTORIAL_HELP_PAGE_COUNT = 8;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Context mContext;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_help);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stored before the adapter is created because getItem builds every page with this
        // context.
        mContext = this;

        // Create the adapter that will return a fragment for each of the sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep-screen-on is added in onResume and cleared here, so it applies only while the
        // screen is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null if position is outside 0 to 7; getCount limits the pager to those
            // positions.
            AnimatedLinearLayout page = null;
            Fragment fragment = new BleTutorialHelpFragment();

            switch (position) {
                case 0:
                    page = new PageIsMeterSyncOn(mContext);
                    break;
                case 1:
                    page = new PageCheckDeviceBluetooth(mContext);
                    break;
                case 2:
                    page = new PageDeviceProximity(mContext);
                    break;
                case 3:
                    page = new PageCheckForAnotherMeter(mContext);
                    break;
                case 4:
                    page = new PageResetBle(mContext);
                    break;
                case 5:
                    page = new PageOnlyOneDevicePaired(mContext);
                    break;
                case 6:
                    page = new PageDeviceCompatibility(mContext);
                    break;
                case 7:
                    page = new PageCheckBattery(mContext);
                    break;
            }

            Bundle args = new Bundle();
            // The fragment reads the page back under "tutorialHelpPage", so the key must match on
            // both sides.
            args.putSerializable("tutorialHelpPage", page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TUTORIAL_HELP_PAGE_COUNT;
        }
    }
}
