/*
 * Guides a meter user through choosing a Bluetooth or cable connection, enabling Bluetooth,
 * scanning, and the scan result, inside a four-page animated pager. setupPages reads the device
 * type and flags from the intent and builds the pages, or, for a USB device not started in
 * Bluetooth mode, runs the continue action and finishes. The select methods swap a new page into
 * pager slot 1 or 3, and subclasses configure each page through the abstract setup hooks. Results
 * from the sync, Bluetooth-enable and location screens move the pager forward, start a sync, or
 * close the activity.
 */
package com.garvelin.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.library.tutorial.PageCable;
import com.garvelin.library.tutorial.PageSelectAdapter;
import com.garvelin.library.tutorial.SyncTutorial;
import com.garvelin.library.tutorial.SyncTutorialFactory;
import com.garvelin.library.tutorial.msb.PageBleScan;
import com.garvelin.library.tutorial.msb.PageBleScanFail;
import com.garvelin.library.tutorial.msb.PageBleScanSuccess;
import com.garvelin.library.tutorial.msb.PageBleTurnOn;
import com.garvelin.library.ui.AnimatedLinearLayout;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public abstract class MsbTutorialActivity extends AnimatedTutorialActivity {
    /**
     * Request codes checked in onActivityResult; each result is matched against these values.
     */
    private static final int REQUEST_PAGE_SYNC = 9;
    private static final int REQUEST_ENABLE_BT = 11;
    private static final int REQUEST_LOCATION = 14;

    protected SyncDeviceType mDevice;
    protected boolean mStartWithBleSpecific;
    protected boolean mCalledFromSettings;
    protected Class<? extends ReadyToSyncActivity> mReadyToSyncActivityClass;

    @Override
    protected boolean isOnFirstPage() {
        // The pages at index 0, at 3 (the scan result slot) and, when started in Bluetooth mode,
        // at 1 are all treated as a first page.
        return (mViewPager.getCurrentItem() == 0
                || (mStartWithBleSpecific && mViewPager.getCurrentItem() == 1)
                || mViewPager.getCurrentItem() == 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three checks are independent ifs, and each acts only on RESULT_OK for its own
        // request code.
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK) {
            mViewPager.goForward();
        }
        if (requestCode == REQUEST_PAGE_SYNC && resultCode == Activity.RESULT_OK) {
            AnimatedLinearLayout currentPage = mPages.get(mViewPager.getCurrentItem());
            // A cable page starts the sync itself; any other page runs the inherited
            // mSyncRunnable, if one is set, and closes the tutorial.
            if (currentPage instanceof PageCable) {
                ((PageCable) currentPage).startSync();
            } else {
                if (mSyncRunnable != null) {
                    mSyncRunnable.run();
                }
                finish();
            }
        }
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            mPages.get(mViewPager.getCurrentItem()).animateOut();
        }
    }

    @Override
    public void onBackPressed() {
        // With the four pages built in setupPages, the scan page sits second from last, at index
        // 2, and its pairing listener is dropped before leaving.
        if (mPages.size() >= 2 && mPages.get(mPages.size() - 2) instanceof PageBleScan) {
            ((PageBleScan) mPages.get(mPages.size() - 2)).removePairingListener();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // mStartWithBleSpecific is filled in setupPages, so this jump to the Bluetooth page
        // depends on setupPages having already run.
        if (mStartWithBleSpecific) {
            selectBlue();
        }
    }

    public void selectBlue() {
        PageBleTurnOn page = new PageBleTurnOn(mContext);
        setupPageBleTurnOn(page);
        selectPage(1, page);
    }

    public void selectCable() {
        PageCable page = new PageCable(mContext);
        setupPageCable(page);
        selectPage(1, page);
    }

    public void selectScanFail() {
        PageBleScanFail page = new PageBleScanFail(mContext);
        selectPage(3, page);
    }

    public void selectScanSuccess() {
        // The flag-taking constructor is used only when the auto-set-time page should be shown;
        // otherwise the plain constructor is used.
        boolean autoSetMeterTime = SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(this, mType);
        PageBleScanSuccess page;
        if (autoSetMeterTime) {
            page = new PageBleScanSuccess(mContext, autoSetMeterTime);
        } else {
            page = new PageBleScanSuccess(mContext);
        }
        setupPageBleScanSuccess(page);
        // Marks this device's first sync as done once a scan succeeds.
        SyncDeviceStorageManager.putFirstSync(mContext, mDevice, false);
        selectPage(3, page);
    }

    @Override
    public void setupPages() {
        // The "sync_device_type" extra is required, because mDevice is dereferenced just below.
        mDevice = (SyncDeviceType) getIntent().getSerializableExtra("sync_device_type");
        mStartWithBleSpecific = getIntent().getBooleanExtra("start_with_ble_specific", false);
        mCalledFromSettings = getIntent().getBooleanExtra("caller", false);

        // A USB device not started in Bluetooth mode skips the tutorial: the continue action runs
        // and the activity finishes with no pages added.
        if (!mStartWithBleSpecific && mDevice.usesUsb()) {
            getContinueButtonRunnable().run();
            finish();
        } else {
            // get all pages
            mPages.add(new PageSelectAdapter(this, mDevice));
            PageBleTurnOn pageBleTurnOn = new PageBleTurnOn(this);
            setupPageBleTurnOn(pageBleTurnOn);
            mPages.add(pageBleTurnOn);
            mPages.add(new PageBleScan(this));
            PageBleScanSuccess pageBleScanSuccess = new PageBleScanSuccess(this);
            setupPageBleScanSuccess(pageBleScanSuccess);
            mPages.add(pageBleScanSuccess);
        }
    }

    public void startBleTutorialActivity() {
        // Only this meter type goes through SyncTutorialActivity and reports back under
        // REQUEST_PAGE_SYNC; all other types open the ready-to-sync screen and this tutorial
        // closes.
        if (mType == SyncDeviceType.ACCU_CHEK_AVIVA_EXPERT) {
            Intent intent = new Intent(this, SyncTutorialActivity.class);
            SyncTutorial tutorial = null;
            try {
                tutorial = SyncTutorialFactory.buildTutorial(mType, false, this);
            } catch (MeterNotSupportedException | TransportNotSupportedException e) {
                e.printStackTrace();
                EventLogging.logCrashlyticsException(e);
            }
            // If building the tutorial threw, the exception is logged and a null tutorial is still
            // passed on.
            intent.putExtra("tutorial", tutorial);
            startActivityForResult(intent, REQUEST_PAGE_SYNC);
        } else {
            Intent intent = new Intent(this, mReadyToSyncActivityClass);
            intent.putExtra("caller", mCalledFromSettings ? ReadyToSyncActivity.Caller.SETTINGS : ReadyToSyncActivity.Caller.HOME);
            intent.putExtra("sync_device_type", mType);
            startActivity(intent);
            finish();
        }
    }

    protected abstract void setupPageCable(PageCable page);

    protected abstract void setupPageBleTurnOn(PageBleTurnOn page);

    protected abstract void setupPageBleScanSuccess(PageBleScanSuccess page);

    protected abstract Runnable getContinueButtonRunnable();

    @Override
    protected void readIntentExtras() {
        // Unused
    }
}
