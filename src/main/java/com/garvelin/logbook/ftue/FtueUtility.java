/*
 * Static helpers for the first-time-use path. They build a post-login Bundle from the stored user,
 * read consent results, and route the user either into the onboarding flow or straight to
 * MainActivity. Before MainActivity starts, each stored meter whose serial contains the marker
 * text is rewritten and saved, and the meter table is uploaded if any meter changed.
 */
package com.garvelin.logbook.ftue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.preferences.AppPreferences;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.logbook.activity.MainActivity;
import com.garvelin.logbook.flows.OnboardingFlowKt;
import com.garvelin.logbook.utility.LogbookServerSyncUtility;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.util.Logging;
import com.j256.ormlite.misc.TransactionManager;

import flow.FlowCoordinator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FtueUtility {

    private static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private FtueUtility(){}

    public static Bundle getNovoPostLoginBundle(Context context) {
        GKUser user = AppPreferences.getGKUser(context);

        Date dob = user.dateOfBirthGMT;
        // A missing date of birth is stored as a null string rather than left out.
        String dobGmtString = dob != null ? LocalizedDateUtil.formatDobGmt(dob) : null;

        Bundle b = new Bundle();
        b.putString("userDob", dobGmtString);
        b.putString("userPhone", user.phoneNumber);

        // receiveSms is a boxed value; when it is null the key is still written, but as a null
        // String.
        if (user.receiveSms != null) {
            b.putBoolean("userSms", user.receiveSms);
        } else {
            b.putString("userSms", null);
        }
        return b;
    }

    public static boolean needsGdprConsents(Bundle resultData) {
        List<String> consents = resultData.getStringArrayList("consents");
        // A null or empty consent list both count as needing consent.
        return consents == null || consents.isEmpty();
    }

    public static void setCrashlyticsUserId(Context context) {
        // Set crashlytics user id
        final GKUser user = AppPreferences.getGKUser(context);
        if (user != null) {
            EventLogging.logCrashlyticsUserId(user);
        }
    }

    public static boolean shouldLockBecauseMinor(Context context) {
        final boolean isMinor = AppPreferences.isMinor(context);
        final boolean hasConsent = AppPreferences.isGuardianConsented(context);
        // The lock applies only when the user is a minor and has no guardian consent.
        return isMinor && !hasConsent;
    }

    public static void startEnrollment(Activity source) {

        // If any one of these holds, onboarding is skipped; otherwise the enrollment-started flag
        // is saved before the flow starts.
        if(AppPreferences.getEnrollmentType(source).equals(GKUser.EnrollmentType.LOGIN)
                || AppPreferences.isGetStartedScreenShown(source)
                || FtueUtility.shouldLockBecauseMinor(source)) {
            // Go to main activity
            FtueUtility.startMainActivity(source, null);
        } else {
            // Start onboarding flow
            AppPreferences.setEnrollmentStarted(source, true);
            FlowCoordinator.INSTANCE.start(
                        OnboardingFlowKt.onboardingFlowFromTypeOfDiabetes(source),
                        source
            );

        }
    }

    public static void startMainActivity(Activity source, Bundle extras) {

        // Meter serials are updated before MainActivity starts.
        updateTmaSerialIfNeeded(source);

        Intent i = new Intent(source, MainActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }

        // Finishing the source activity keeps back from returning to it.
        source.startActivity(i);
        // Finish the calling activity
        source.finish();
    }

    public static void updateTmaSerialIfNeeded(Activity context) {
        boolean needsToNotifyServer = false;
        try {
            // Every stored meter is checked, and each match is saved in its own transaction.
            for (GKMeter gkMeter : DatabaseHelper.getHelper(context).getMeterDao().queryForAll()) {
                // Update True Metrix Air device serial number
                if (gkMeter.serialNumber.contains("TRUE METRIX AIR")) {
                    needsToNotifyServer = true;
                    String oldSn = gkMeter.serialNumber;
                    // Drops the first 15 characters, the length of the marker text, e.g. the
                    // marker followed by "123" becomes "123".
                    gkMeter.serialNumber = gkMeter.serialNumber.substring(15);
                    // Marks the row as changed on the client.
                    gkMeter.updatedByClient = true;

                    logger.d("True metrix air serial number updated to: " + gkMeter.serialNumber + " from: " + oldSn);
                    // Store the new value
                    TransactionManager.callInTransaction(DatabaseHelper.getHelper(context).getConnectionSource(), () -> {
                        DatabaseHelper.getHelper(context).createOrUpdate(gkMeter);
                        return null;
                    });

                }
            }
        } catch (SQLException exception) {
            // On failure, meters changed before the error still set needsToNotifyServer, so the
            // upload below still runs.
            logger.e(exception.getLocalizedMessage());
        }

        // Tell server, if deemed necessary
        if (needsToNotifyServer) {
            // Only the GKMeter table is uploaded.
            Collection list = new ArrayList<Class<?>>();
            list.add(GKMeter.class);
            ServerSyncUtility.upload(context.getApplicationContext(), list, new LogbookServerSyncUtility.Listener(context));
        }
    }
}
