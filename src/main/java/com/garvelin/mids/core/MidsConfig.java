/*
 * Holds the pieces the MIDS module gets from the host app in one shared instance: activity classes
 * for the sync splash and first-run screens, a reminder receiver class, a reminders manager and a
 * main-activity provider. A Builder fills a fresh config, and configure() publishes it, so
 * sharedInstance returns null until configure has run. A later configure call replaces the
 * instance. Setters called on a Builder after configure change the object that is already
 * published.
 */
package com.garvelin.mids.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.mids.activity.MidsMainActivity;

public class MidsConfig {
    private static MidsConfig sInstance;

    private Class<? extends GarvelinBaseActivity> mSyncSplashActivityClass;
    private Class<? extends GarvelinBaseActivity> mFtueActivityClass;
    private Class<? extends BroadcastReceiver> mReminderReceiverClass;
    private RemindersManager mRemindersManager;
    private MainActivityProvider mMainActivityProvider;

    /**
     * Raw Class parameters accept any class; the Builder's typed setters are what enforce the
     * GarvelinBaseActivity or BroadcastReceiver bound.
     */
    static void setSyncSplashActivityClass(MidsConfig config, Class syncSplashActivityClass) {
        config.mSyncSplashActivityClass = syncSplashActivityClass;
    }

    static void setFtueActivityClass(MidsConfig config, Class ftueActivityClass) {
        config.mFtueActivityClass = ftueActivityClass;
    }

    static void setReminderReceiverClass(MidsConfig config, Class reminderReceiverClass) {
        config.mReminderReceiverClass = reminderReceiverClass;
    }

    static void setRemindersManager(MidsConfig config, RemindersManager remindersManager) {
        config.mRemindersManager = remindersManager;
    }

    static void setMainActivityProvider(MidsConfig config, MainActivityProvider mainActivityProvider) {
        config.mMainActivityProvider = mainActivityProvider;
    }

    static void setInstance(MidsConfig instance) {
        sInstance = instance;
    }

    /**
     * Casts whatever the provider returns; throws NullPointerException when no provider was set.
     */
    public MidsMainActivity getMainActivity() {
        return (MidsMainActivity) mMainActivityProvider.getMainActivity();
    }

    private MidsConfig() { }

    public static MidsConfig sharedInstance() {
        return sInstance;
    }

    public Class<? extends GarvelinBaseActivity> getFtueActivityClass() {
        return mFtueActivityClass;
    }

    public Class<? extends BroadcastReceiver> getReminderReceiverClass() {
        return mReminderReceiverClass;
    }

    public RemindersManager getRemindersManager() {
        return mRemindersManager;
    }

    public interface RemindersManager {
        void checkReminders(Context c, Runnable cb);
    }

    /**
     * The intersection bound means the provided object is both an Activity and a MidsMainActivity.
     */
    public interface MainActivityProvider<T extends Activity & MidsMainActivity> {
        T getMainActivity();
    }

    public Class<? extends GarvelinBaseActivity> getSyncSplashActivityClass() {
        return mSyncSplashActivityClass;
    }

    public static class Builder {
        private MidsConfig mConfig;

        public Builder() {
            mConfig = new MidsConfig();
        }

        public Builder setSyncSplashActivityClass(Class<? extends GarvelinBaseActivity> activityClass) {
            MidsConfig.setSyncSplashActivityClass(mConfig, activityClass);
            return this;
        }

        public Builder setFtueActivityClass(Class<? extends GarvelinBaseActivity> ftueActivityClass) {
            MidsConfig.setFtueActivityClass(mConfig, ftueActivityClass);
            return this;
        }

        public Builder setReminderReceiverClass(Class<? extends BroadcastReceiver> reminderReceiverClass) {
            MidsConfig.setReminderReceiverClass(mConfig, reminderReceiverClass);
            return this;
        }

        public Builder setRemindersManager(RemindersManager manager) {
            MidsConfig.setRemindersManager(mConfig, manager);
            return this;
        }

        public Builder setMainActivityProvider(MainActivityProvider mainActivityProvider) {
            MidsConfig.setMainActivityProvider(mConfig, mainActivityProvider);
            return this;
        }

        /**
         * Publishes this Builder's config as the shared instance; no field is checked, so unset
         * values stay null.
         */
        public void configure() {
            MidsConfig.setInstance(mConfig);
        }
    }
}
