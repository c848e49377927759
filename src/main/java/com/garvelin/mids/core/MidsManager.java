/*
 * Process-wide singleton that coordinates a titration program: it reads the cached treatment plan
 * and adjustments, works out the current dose and status card, and records patient actions as
 * GKPatientAdjustment records. init must run before sharedInstance, which throws otherwise. Each
 * patient action is posted through GKPatientAdjustmentTask.Post, and only after the server accepts
 * it is the record stored in the local database and the checkup alarm rescheduled. reloadMids
 * chains reading sync, MIDS sync, adjustment fetch, reminder check and an optional feedback fetch,
 * then reports through two handlers that set the reload flags and refresh the home screen. State
 * is shared through the MidsState cache and MidsPrefs preferences.
 */
package com.garvelin.mids.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Stream;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.models.ProviderGroupSite;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.utilities.ConsentsManager;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.activity.MidsMainActivity;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.DoseCheckupDoses;
import com.garvelin.mids.model.DoseCheckupFbgs;
import com.garvelin.mids.model.MidsAdherenceCards;
import com.garvelin.mids.model.MidsFeedback;
import com.garvelin.mids.servertask.GKPatientAdjustmentTask;
import com.garvelin.mids.servertask.MidsFeedbackTask;
import com.garvelin.mids.servertask.MidsSyncUtility;
import com.garvelin.mids.ui.MidsStatusView;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.serversync.ServerSyncManager;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.NetworkUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.preferences.AppPreferences;

import org.apache.commons.lang3.time.DateUtils;


/**
 * Final with a private constructor, so the only instance is the one init stores in sInstance.
 */
public final class MidsManager {

    /**
     * Both feature strings must appear in the linked site's subscription features before
     * shouldShowMidsConsent returns true.
     */
    private static final String FEATURE_MIDS = "MIDS";
    private static final String FEATURE_NOVO_C4C = "Novo C4C";
    private static final Logging logger = Logging.getLoggerForThisClass();
    /**
     * Null until init runs. Each call to init replaces it, dropping the previous cache and flags.
     */
    private static MidsManager sInstance;
    /**
     * Holds the application context rather than the caller's context, so the long-lived singleton
     * does not keep a screen alive.
     */
    private Context mContext;
    /**
     * Cache of the plan and adjustments. update refreshes it, clear empties it, and
     * getTreatmentPlan reloads it lazily.
     */
    private MidsState mState;
    private boolean mLoginScheduling;
    /**
     * Starts false/true, so before any reload the manager reports "not loading, last load fine".
     * reloadMids flips both, and each outcome handler clears the in-progress flag.
     */
    private boolean mReloadInProgress = false;
    private boolean mReloadSuccessful = true;
    /**
     * Passed through unchanged to every MidsSyncUtility.syncMids call.
     */
    private ServerSyncManager.DataHandler dataHandler;


    /**
     * The application context is kept here, but MidsState is built from the context exactly as
     * passed in.
     */
    private MidsManager(Context context, ServerSyncManager.DataHandler dataHandler) {
        mContext = context.getApplicationContext();
        this.dataHandler = dataHandler;
        mState = new MidsState(context);
        mLoginScheduling = false;
    }

    /**
     * The start-up flag is cleared in both branches, so the alert is tried at most once per time
     * the flag is set. The alert needs an active plan plus both a next checkup date and a
     * titration period start.
     */
    private void checkForHypos(Context context) {

        if (AppPreferences.shouldCheckHypoOnStart(context)
                && sharedInstance().getState().hasActivePlan()
                && MidsPrefs.getNextCheckupDate(context) != null
                && MidsPrefs.getTitrationPeriodStart(context) != null) {
            AppPreferences.setShouldCheckHypoOnStart(context, false);
            AlertManager.checkAndShowReadingsAlert((Context) MidsConfig.sharedInstance().getMainActivity());
        } else {
            AppPreferences.setShouldCheckHypoOnStart(context, false);
        }
    }

    /**
     * Returns the empty string resource when no checkup is scheduled, and the "today" resource
     * when the checkup falls on the same calendar day as phone time. Any other date goes to the
     * localized checkup format.
     */
    public static String getDoseCheckupDateString(Context context) {
        Date date = MidsPrefs.getNextCheckupDate(context);
        if (date == null) {
            return context.getString(R.string.empty);
        }

        if (DateUtil.isSameDay(MidsDateUtility.INSTANCE.getCurrentPhoneTime(context), date)) {
            return context.getString(R.string.today);
        }

        return LocalizedDateUtil.formatMidsCheckupDate(date);
    }

    /**
     * Adjustments use getDaoForNonGKObjectClass, while plans below use getDaoForClass; keep these
     * two lookups distinct.
     */
    public static Dao<GKPatientAdjustment, String> getPatientAdjustmentDao(GarvelinDatabaseHelper helper) throws SQLException {
        return helper.getDaoForNonGKObjectClass(GKPatientAdjustment.class);
    }

    /**
     * Pairs with isSpecialSkipReading, which recognises a reading by bg == -1, userMealTag == -2
     * and meterMealTag == -3. The three negative arguments here supply that marker.
     */
    public static GKReading getSpecialSkipReading(Date dateUtc) {
        return new GKReading(dateUtc, -1, -2, -3);
    }

    public static Dao<GKTreatmentPlan, String> getTreatmentPlanDao(GarvelinDatabaseHelper helper) throws SQLException {
        return helper.getDaoForClass(GKTreatmentPlan.class);
    }

    /**
     * Replaces any existing instance, so fields of an earlier instance are lost.
     */
    public static void init(Context context, ServerSyncManager.DataHandler dataHandler) {
        sInstance = new MidsManager(context, dataHandler);
    }

    /**
     * Null returns false. All three marker values must match; a reading with only bg == -1 is not
     * a skip.
     */
    public static boolean isSpecialSkipReading(GKReading reading) {
        return reading != null
                && reading.bg == -1
                && reading.userMealTag == -2
                && reading.meterMealTag == -3;
    }

    /**
     * Marks the reload finished but failed, then refreshes the home screen so it can react to
     * isReloadSuccessful() being false.
     */
    private void onMidsReloadError() {
        mReloadInProgress = false;
        mReloadSuccessful = false;
        updateHomeScreen();
    }

    /**
     * update() runs first so the deferral check and the later steps see the freshly synced plan.
     * When the checkup was not deferred today, it clears the checkup-started flag, reschedules the
     * alarm, refreshes the home screen, runs the hypo check, and can open the checkup flow. A
     * deferred checkup only refreshes the screen and leaves its preferences alone.
     */
    private void onMidsReloadSuccess(Context context, boolean startCheckupDose) {
        mReloadInProgress = false;
        mReloadSuccessful = true;
        update();

        if (!wasCheckupDeferred(context)) {
            MidsPrefs.putCheckupStarted(context, false);
            MidsScheduleManager.scheduleTitrationCheckupAlarm(mContext, false);
            updateHomeScreen();
            checkForHypos(context);
            if (startCheckupDose) {
                showCheckupDoseActivity((Context) MidsConfig.sharedInstance().getMainActivity());
            }
        } else {
            updateHomeScreen();
        }
    }

    /**
     * Success hands the record to postDoseAdjustmentSuccess. On failure nothing is stored locally,
     * and only the optional error runnable runs.
     */
    private void postDoseAdjustment(final GKPatientAdjustment adjustment, final Runnable success, final Runnable error) {
        new GKPatientAdjustmentTask.Post(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext)).execute(new ApiListener<Void>() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(Void testObjects) {
                postDoseAdjustmentSuccess(adjustment, success);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (error != null) {
                    error.run();
                }
            }

        }, adjustment);
    }

    /**
     * A failed local save is printed and ignored: the checkup flag is still cleared, the alarm
     * still rescheduled and success still runs. The alarm call passes true here, while the reload
     * path passes false.
     */
    private void postDoseAdjustmentSuccess(GKPatientAdjustment adjustment, Runnable success) {
        try {
            Dao<GKPatientAdjustment, String> userDao = MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(mContext));
            userDao.createIfNotExists(adjustment);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        MidsPrefs.putCheckupStarted(mContext, false);
        MidsScheduleManager.scheduleTitrationCheckupAlarm(mContext, true);
        if (success != null) {
            success.run();
        }
    }

    /**
     * Throws IllegalStateException when init has not been called yet.
     */
    public static MidsManager sharedInstance() {

        if (sInstance == null) {
            throw new IllegalStateException("Instance not initialized, run init(context) before using!");
        }

        return sInstance;
    }

    /**
     * A null plan falls back to the cached one. For EXPIRED the plan is not touched and only the
     * adjustment is saved. Otherwise the status is set, marked as patient-changed, stamped with
     * now and persisted. Any SQLException skips every later step, including the success runnable.
     */
    private void successfulCall(GKTreatmentPlan plan, GKTreatmentPlan.Status status, GKPatientAdjustment adjustment, Runnable success) {
        try {
            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(mContext);
            if (plan == null) {
                plan = getTreatmentPlan();
            }

            if (status != GKTreatmentPlan.Status.EXPIRED) {
                plan.status = status;
                plan.statusChangedBy = GKTreatmentPlan.StatusChangedBy.PATIENT;
                // Stamping the plan matters for getCurrentDose, which uses an adjustment's
                // selectedDose only when that adjustment is newer than plan.timestampUtc.
                plan.timestampUtc = MidsDateUtility.INSTANCE.getNowUtc(mContext);

                helper.createOrUpdate(mContext, plan);
                logger.d(Logging.Tags.MIDS, "Plan timestampUtc updated to : "
                        + plan.timestampUtc.getTime());
            }

            Dao<GKPatientAdjustment, String> patientAdjustmentDao = getPatientAdjustmentDao(helper);
            // createIfNotExists leaves an already stored record with the same id untouched.
            patientAdjustmentDao.createIfNotExists(adjustment);
            logger.d(Logging.Tags.MIDS, "Saved adjustment with timestamp : "
                    + adjustment.timestampUtc.getTime());
            MidsPrefs.putShownRevisedDialog(mContext, false);
            MidsScheduleManager.scheduleTitrationCheckupAlarm(mContext, true);

            if (success != null) {
                success.run();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the cache and the login flag; the reload flags and the stored context stay as they
     * are.
     */
    public void clear() {
        mState.clear();
        mLoginScheduling = false;
    }

    /**
     * Returns a string resource id, or 0 when the dose is acceptable. The maximum is checked
     * first. Example with current dose 20 and maximum 30: 35 gives insulin_greater_than_max, 25
     * gives insulin_not_in_range (above 24), and 15 gives 0.
     */
    public int doseOutsideRangeMessage(double insulinDose) {
        GKTreatmentPlan treatmentPlan = getTreatmentPlan();
        if (insulinDose > treatmentPlan.safetyInstructions.maximumSingleDose) {
            return R.string.insulin_greater_than_max;
        } else if (isOutsideSafeRange(insulinDose)) {
            return R.string.insulin_not_in_range;
        } else {
            return 0;
        }
    }

    /**
     * Under tests, success runs at once and no request is made. On error the failure is only
     * printed, and the success runnable is not run.
     */
    public void fetchMidsFeedback(final Runnable success) {
        if (MockUtil.isRunningTest()) {
            if (success != null)
                success.run();

            return;
        }

        new MidsFeedbackTask.Get(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext)).execute(new ApiListener<MidsFeedback>() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(MidsFeedback midsFeedback) {
                // A returned object means feedback exists on the server. An empty result stores
                // "feedbackNotSent", which reloadMids reads to decide whether to fetch again.
                MidsPrefs.setUserSentFeedback(mContext, midsFeedback != null
                        ? "feedbackSent"
                        : "feedbackNotSent");

                if (success != null) {
                    success.run();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Under tests, success runs at once. Server records are merged into the local table one by
     * one.
     */
    public void fetchPatientAdjustments(final Runnable success) {

        if (MockUtil.isRunningTest()) {
            if (success != null)
                success.run();

            return;
        }

        new GKPatientAdjustmentTask.Get(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext)).execute(new ApiListener<GKPatientAdjustment[]>() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(GKPatientAdjustment[] gkPatientAdjustments) {
                // An empty array is valid: nothing is stored and success still runs.
                logger.d("Fetched GKPatientAdjustment, got: " + gkPatientAdjustments.length);

                GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(mContext);

                for (GKPatientAdjustment adj : gkPatientAdjustments) {
                    try {
                        // The DAO lookup sits inside the per-item try, so a failure there, or on
                        // one record, skips that record and the loop continues.
                        Dao<GKPatientAdjustment, String> patientAdjustmentDao = getPatientAdjustmentDao(helper);
                        patientAdjustmentDao.createIfNotExists(adj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (success != null) {
                    success.run();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                // The reload error path is taken only during reloadMids. For other callers, such
                // as serverSync, the failure is only printed and success is not run.
                if (mReloadInProgress) {
                    onMidsReloadError();
                }
            }
        });
    }


    public MidsAdherenceCards getAdherenceCards() {
        return MidsAdherenceCards.getInstance(mContext);
    }

    /**
     * Picks the newest source of the dose. The latest dose adjustment wins only if it is strictly
     * after the plan timestamp; otherwise plan.currentDose is used, then plan.startingDose.
     * Example: plan stamped at T and an adjustment at T plus one day with selectedDose 22 gives
     * 22. An adjustment at T minus one day falls back to the plan.
     */
    public int getCurrentDose(GKTreatmentPlan plan) {
        GKPatientAdjustment latestDoseAdjustment = mState.getLatestDoseAdjustment(mContext);
        Date date = plan.timestampUtc;

        if (latestDoseAdjustment != null && latestDoseAdjustment.timestampUtc.after(date)) {
            return latestDoseAdjustment.selectedDose;
        } else if (plan.currentDose != null) {
            return plan.currentDose;
        } else {
            return plan.startingDose;
        }
    }

    /**
     * Returns null when the status card cannot be drawn. As a side effect, it marks the checkup
     * started once the checkup time on the checkup day has passed.
     */
    public MidsStatusView.MidsStatus getMidsStatusObject() {
        GKTreatmentPlan treatmentPlan = getTreatmentPlan();
        MidsAdherenceCards cards = getAdherenceCards();

        // Can not render the status page if
        // - no treatment plan is present
        // - none of the cards are present
        // - if the treatment plan has ended
        if (treatmentPlan == null
                || cards.hasNullCards()
                || treatmentPlan.status.hasEnded()) {

            return null;
        }

        MidsDateUtility dateUtility = MidsDateUtility.INSTANCE;
        Date currentPhoneTime = dateUtility.getCurrentPhoneTime(mContext);
        Date checkupDate = MidsPrefs.getNextCheckupDate(mContext);

        // With no checkup date, an active plan yields no card. Any other plan uses the current
        // time as the checkup date, which makes daysUntilCheckup 0.
        if (checkupDate == null) {
            if (treatmentPlan.status.isActive()) {
                return null;
            } else {
                checkupDate = dateUtility.getCurrentPhoneTime(mContext);
            }
        }

        // The same calendar day always counts as 0, even if getDifferenceInMidsDays would
        // disagree.
        int daysUntilCheckup = (DateUtil.isSameDay(currentPhoneTime, checkupDate))
                ? 0 : dateUtility.getDifferenceInMidsDays(currentPhoneTime, checkupDate);

        boolean checkupStarted = MidsPrefs.getCheckupStarted(mContext);
        // Example: checkup today at 08:00, phone time 09:00, flag false, so the flag is set to
        // true. At 07:00 the flag is left as it is.
        if (DateUtil.isSameDay(currentPhoneTime, checkupDate)
                && checkupDate.before(currentPhoneTime)
                && !checkupStarted) {
            MidsPrefs.putCheckupStarted(mContext, true);
        }

        GKReminder injectReminder = cards.getReminders().getInjectLaiReminder();
        GKReminder fbgReminder = cards.getReminders().getCheckFbgCReminder();

        MidsStatusView.MidsStatus status = new MidsStatusView.MidsStatus();
        status.setStatus(mState.getStatusString());
        // The preference is read again after the possible write above, so the card already shows
        // the checkup as started.
        status.setCheckDose(MidsPrefs.getCheckupStarted(mContext));
        status.setCheckDoseHypo(MidsPrefs.getHypoCheckupStarted(mContext));
        status.setLai(treatmentPlan.insulinType.toCapitalizedString());
        status.setDose(getCurrentDose(treatmentPlan));
        // A missing reminder shows an error text instead of a time, so the card still renders.
        status.setTimeOfDose(injectReminder != null
                ? LocalizedExtensionsKt.getFormattedTimeString(injectReminder, mContext)
                : mContext.getString(R.string.mids_card_reminder_error)
        );
        status.setTimeOfFbg(fbgReminder != null
                ? LocalizedExtensionsKt.getFormattedTimeString(fbgReminder, mContext)
                : mContext.getString(R.string.mids_card_reminder_error));
        status.setNextDoseCheckup(daysUntilCheckup);
        status.setContactProvider(false);
        return status;
    }

    /**
     * When the cache has no plan, each call runs update() again. The result is still null if no
     * plan is stored.
     */
    public GKTreatmentPlan getTreatmentPlan() {
        if (mState.plan == null) {
            update();
        }
        return mState.plan;
    }

    /**
     * Returns the newest non-deleted dose of the plan's insulin logged on the given day, or null.
     * A null date means today by phone time. The day spans GMT midnight to GMT end of day, and
     * rows come newest first, so index 0 is the latest match.
     */
    public GKInsulin getUserEnteredInsulinForDate(Date date) {
        GKTreatmentPlan planToUse = getTreatmentPlan();

        List<GKInsulin> allInsulin = new ArrayList<>();
        List<GKInsulin> selectedDoses = new ArrayList<>();

        try {
            if (planToUse != null) {

                if (date == null) {
                    date = MidsDateUtility.INSTANCE.getCurrentPhoneTime(mContext);
                }

                Date day = DateUtil.getMidnightGmt(date);
                Date dayEnd = DateUtil.getEndOfDayGMT(date);

                GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(mContext);
                allInsulin = helper.getInsulinDao()
                        .queryBuilder()
                        .orderBy("timestamp", false)
                        .where()
                        .eq("softDeleted", false)
                        .and()
                        .between("timestamp", day, dayEnd)
                        .query();

                for (GKInsulin dose : allInsulin) {
                    if (isEqualToMidsInsulin(dose.name)) {
                        selectedDoses.add(dose);
                    }
                }
            }

        } catch (SQLException e) {
            // A query failure is logged, and the method then returns null as if nothing were
            // logged.
            logger.e(Logging.Tags.MIDS, "Exception while searching for doses " + e.getMessage());
        }

        return selectedDoses.size() > 0 ? selectedDoses.get(0) : null;
    }

    /**
     * Null input or no plan gives false. The name is normalised by dropping the ® and ™ marks,
     * lowercasing and trimming, then compared with insulinType.jsonValue. Example: " Brand® "
     * becomes "brand".
     */
    public boolean isEqualToMidsInsulin(String insulin) {
        if (insulin == null || getTreatmentPlan() == null) {
            return false;
        }

        String cleanType = insulin.replace("®", "")
                .replace("™", "")
                .toLowerCase().trim();

        return cleanType.equals(getTreatmentPlan().insulinType.jsonValue);
    }

    /**
     * True until at least one dose adjustment is recorded in the cache.
     */
    public boolean isFirstTitrationPeriod() {
        return getState().getLatestDoseAdjustment(mContext) == null;
    }

    /**
     * The allowed band is 60% to 120% of the current dose, with both bounds counted as in range.
     * Example with current dose 20: 12 and 24 pass, 11.5 and 24.5 are outside. A current dose of 0
     * puts any positive dose outside.
     */
    public boolean isOutsideSafeRange(double insulinDose) {
        double currentDose = getCurrentDose(getTreatmentPlan());
        double lowerBound = 0.6 * currentDose;
        double upperBound = 1.2 * currentDose;

        return insulinDose < lowerBound || insulinDose > upperBound;
    }

    /**
     * Same band as isOutsideSafeRange, plus the plan's maximum single dose. Example: current 30
     * and maximum 32 gives a band of 18 to 36, so 34 fails on the maximum alone.
     */
    public boolean isOutsideSafeRangeOrAboveMax(double insulinDose) {
        double currentDose = getCurrentDose(getTreatmentPlan());
        double lowerBound = 0.6 * currentDose;
        double upperBound = 1.2 * currentDose;

        return insulinDose < lowerBound || insulinDose > upperBound || insulinDose > getTreatmentPlan().safetyInstructions.maximumSingleDose;
    }

    /**
     * The rolling window is considered to be active if the date of the last resetting adjustment
     * is different from the titration period start date.
     *
     * @return Whether the window is currently active
     */
    public boolean isRollingWindowActive() {
        Date checkupStartDate = MidsPrefs.getTitrationPeriodStart(mContext);
        Date resettingAdjustmentDate = getState().getLatestResettingAdjustment(mContext).getLocalDate();

        // Only calendar days are compared, so a resetting adjustment at any time on the start day
        // leaves the window inactive.
        return !DateUtil.isSameDay(checkupStartDate, resettingAdjustmentDate);
    }

    /**
     * Builds an ALERT adjustment that does not reset the titration period, posts it, and stores it
     * locally only after the server accepts it. The listener may be null; when present it hears
     * onSuccess or onError.
     */
    void logAlert(GKPatientAdjustment.AlertType alertType, Integer startValueLow, Integer startValueHigh, DoseCheckupFbgs doseCheckupFbgs, MidsServerCallListener listener) {

        final GKPatientAdjustment adjustment = new GKPatientAdjustment();
        adjustment.patientAction = GKPatientAdjustment.PatientAction.ALERT;
        adjustment.resetTitrationPeriod = false;
        adjustment.insulinStrength = getTreatmentPlan().insulinStrength;

        MidsDateUtility dateUtility = MidsDateUtility.INSTANCE;
        adjustment.timestamp = dateUtility.getCurrentPhoneTime(mContext);
        adjustment.timestampUtc = dateUtility.getNowUtc(mContext);

        // Under tests, the UTC stamp is replaced by the phone time.
        if (MockUtil.isRunningTest()) {
            adjustment.timestampUtc = dateUtility.getCurrentPhoneTime(mContext);
        }

        // FBG values are optional for alerts, unlike in logDoseAdjustment, where fbg is required.
        adjustment.fbgValues = (doseCheckupFbgs != null) ? doseCheckupFbgs.toFbgValues() : null;
        adjustment.alertType = alertType;
        adjustment.alertDetails = getTreatmentPlan().getAlertDetails(mContext, alertType, startValueLow, startValueHigh, AppPreferences.getGKPreferences(mContext));

        new GKPatientAdjustmentTask.Post(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext))
                .execute(new ApiListener<Void>() {

                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onSuccess(Void voids) {
                        try {
                            MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(mContext)).createIfNotExists(adjustment);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }, adjustment);
    }

    /**
     * Turns the checkup doses into an adjustment, then posts it or asks for a network connection
     * first. Each dose becomes an Attribute, but dosesLogged counts only doses with a guid.
     * Example: three doses, two with a guid, gives insulinDoses of length 3 and dosesLogged 2.
     */
    public void logDoseAdjustment(Activity activity, GKPatientAdjustment.PatientAction type, int previousDose, int recommendedDose, int correctDoseSelection, DoseCheckupFbgs fbg, ArrayList<DoseCheckupDoses.Dose> doses, Runnable success, Runnable error) {
        final GKTreatmentPlan treatmentPlan = getTreatmentPlan();

        int dosesLogged = 0;
        GKPatientAdjustment.Attribute[] insulinDoses = new GKPatientAdjustment.Attribute[doses.size()];
        for (int i = 0; i < doses.size(); i++) {
            DoseCheckupDoses.Dose dose = doses.get(i);
            double insulin = dose.getValue();
            // The string round trip ends with the same millisecond value as dose.getTimestamp().
            String doseTimeString = "" + (new Date(dose.getTimestamp()).getTime());
            String timestamp = dose.syncTimestamp;
            GKPatientAdjustment.Attribute insulinDose = new GKPatientAdjustment.Attribute();
            insulinDose.value = insulin;
            insulinDose.timestamp = new Date(Long.valueOf(doseTimeString));
            insulinDose.syncTimestamp = timestamp;
            insulinDoses[i] = insulinDose;
            if (dose.guid != null) {
                dosesLogged++;
            }
        }


        final GKPatientAdjustment adjustment = new GKPatientAdjustment();
        adjustment.patientAction = type;

        MidsDateUtility dateUtility = MidsDateUtility.INSTANCE;
        adjustment.timestamp = dateUtility.getCurrentPhoneTime(mContext);
        adjustment.timestampUtc = dateUtility.getNowUtc(mContext);

        if (MockUtil.isRunningTest()) {
            adjustment.timestamp = dateUtility.getCurrentPhoneTime(mContext);
            adjustment.timestampUtc = dateUtility.getCurrentPhoneTime(mContext);
        }

        adjustment.previousDose = previousDose;
        adjustment.recommendedDose = recommendedDose;
        adjustment.selectedDose = correctDoseSelection;
        adjustment.insulinType = treatmentPlan.insulinType;
        adjustment.titrationPeriod = treatmentPlan.titrationPeriod;
        adjustment.averageFbg = (float) fbg.getAverageFbgRounded();
        adjustment.fbgValues = fbg.toFbgValues();
        adjustment.insulinDoses = insulinDoses;
        adjustment.dosesLogged = dosesLogged;
        // A dose adjustment always resets the titration period, unlike alerts.
        adjustment.resetTitrationPeriod = true;
        adjustment.insulinStrength = treatmentPlan.insulinStrength;

        // The average counts as in range when it is at or above the hypo threshold. Example with
        // threshold 70: an average of 70 is in range, 69.5 is not.
        if (adjustment.averageFbg >= treatmentPlan.safetyInstructions.hypoThreshold) {
            adjustment.averageIsInRange = true;
        } else {
            adjustment.averageIsInRange = false;
        }

        if (NetworkUtil.isNetworkAvailable(mContext)) {
            // Under tests, the request is skipped and the local success path runs directly.
            if (MockUtil.isRunningTest()) {
                postDoseAdjustmentSuccess(adjustment, success);
            } else {
                postDoseAdjustment(adjustment, success, error);
            }

        } else {
            // With no network, a dialog that cannot be cancelled blocks the flow until a retry
            // finds a connection.
            Dialog alertDialog = new AlertDialog.Builder(activity)

                    .setTitle(R.string.mids)
                    .setMessage(R.string.you_need_network_to_continue)

                    .setPositiveButton(R.string.try_again, null)
                    .setCancelable(false).create();

            // The button exists only once the dialog is shown. Replacing its click handler stops
            // the default auto-dismiss, so a failed retry keeps the dialog open.
            alertDialog.setOnShowListener(dialog -> {

                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(
                        view -> {
                            // Without a network the click does nothing and the dialog stays up.
                            if (NetworkUtil.isNetworkAvailable(mContext)) {
                                if (MockUtil.isRunningTest()) {
                                    postDoseAdjustmentSuccess(adjustment, success);
                                } else {
                                    postDoseAdjustment(adjustment, success, error);
                                }
                                dialog.dismiss();
                            }

                        }
                );

            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

    }

    /**
     * Sets the loading flags and refreshes the home screen before any network work, so the UI
     * shows loading. Under tests it goes straight to the success handler. Otherwise readings sync,
     * then MIDS sync, then adjustment fetch and reminder check. An error in either sync ends in
     * onMidsReloadError.
     */
    public void reloadMids(Context context, boolean startCheckupDose) {
        mReloadInProgress = true;
        mReloadSuccessful = false;
        updateHomeScreen();
        logger.d(Logging.Tags.MIDS, "Performing MIDS RELOAD");

        if (MockUtil.isRunningTest()) {
            onMidsReloadSuccess(context, startCheckupDose);
            return;
        }

        ServerSyncUtility.syncReadings(mContext, new ServerSyncSession.ServerSyncProgressListener() {
            @Override
            public void onStart(Class<?> apiClass) {
            }

            @Override
            public void onUpdate(int current, int total) {
            }

            @Override
            public void onComplete() {
                MidsSyncUtility.syncMids(mContext, dataHandler, new ServerSyncSession.ServerSyncProgressListener() {
                    @Override
                    public void onStart(Class<?> apiClass) {
                    }

                    @Override
                    public void onUpdate(int current, int total) {
                    }

                    @Override
                    public void onComplete() {
                        fetchPatientAdjustments(() -> {
                            MidsConfig.sharedInstance().getRemindersManager().checkReminders(mContext, () -> {
                                // Feedback is fetched only for ended or completed plans when none is known to be sent
                                if ((!getState().hasPlanEnded() && getState().getCompletedPlanMap(mContext) == null)
                                        || (MidsPrefs.getUserSentFeedback(mContext) != null
                                        && !MidsPrefs.getUserSentFeedback(mContext).equals("feedbackNotSent"))) {
                                    // This branch skips the feedback request.
                                    onMidsReloadSuccess(context, startCheckupDose);
                                } else {
                                    // The reload completes here only if the feedback request
                                    // succeeds, because fetchMidsFeedback runs its runnable only
                                    // on success.
                                    fetchMidsFeedback(() -> onMidsReloadSuccess(context, startCheckupDose));
                                }
                            });
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                        onMidsReloadError();
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                onMidsReloadError();
            }
        });
    }

    /**
     * Runs only the MIDS part of a reload, without reading sync and without touching the reload
     * flags. completionRunnable runs after the cache and home screen are refreshed. A sync error
     * is only printed and the runnable is not called.
     */
    public void serverSync(Runnable completionRunnable) {

        logger.d(Logging.Tags.MIDS, "Performing MIDS server sync");

        MidsSyncUtility.syncMids(mContext, dataHandler, new ServerSyncSession.ServerSyncProgressListener() {
            @Override
            public void onStart(Class<?> apiClass) {
            }

            @Override
            public void onUpdate(int current, int total) {
            }

            @Override
            public void onComplete() {
                fetchPatientAdjustments(() -> {
                    MidsConfig.sharedInstance().getRemindersManager().checkReminders(mContext, () -> {
                        update();
                        updateHomeScreen();

                        if (completionRunnable != null) {
                            completionRunnable.run();
                        }
                    });
                });
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Returns true only when consent was not yet given, the plan uses one of the two listed
     * insulin types, the plan's site is found in the stored sites, and that site offers both
     * features.
     */
    public boolean shouldShowMidsConsent() {

        if (ConsentsManager.hasConsentedTo(GKConsent.AgreementType.NOVO_MIDS)) {
            return false;
        }

        // Find site that patient is linked to
        GKTreatmentPlan treatmentPlan = getTreatmentPlan();
        GKTreatmentPlan.InsulinType insulinType = treatmentPlan.insulinType;
        if (insulinType != GKTreatmentPlan.InsulinType.TRESIBA && insulinType != GKTreatmentPlan.InsulinType.LEVEMIR) {
            return false;
        }

        String site = treatmentPlan.providerGroupSite;

        // The site is matched by name against the plan's providerGroupSite; the first match wins.
        ProviderGroupSite groupSite = Stream
                .of(AppPreferences.getProviderGroupSites(mContext))
                .filter(providerGroupSite -> providerGroupSite.name.equals(site))
                .findFirst()
                .orElse(null);

        // Couldn't find it so don't show the consent
        if (groupSite == null) {
            return false;
        }

        boolean showMIDSConsent = false;
        boolean showNovoConsent = false;

        // Go through site features and check if should display new disclaimer
        for (String feature : groupSite.subscriptionModel.features) {
            if (feature.equals(FEATURE_MIDS)) {
                showMIDSConsent = true;
            } else if (feature.equals(FEATURE_NOVO_C4C)) {

                showNovoConsent = true;
            }
        }

        return showMIDSConsent && showNovoConsent;
    }

    /**
     * True only when the plan has ended and at least one completed plan is recorded.
     */
    public boolean shouldShowMidsInNavigation(Context context) {
        GKTreatmentPlan treatmentPlan = getTreatmentPlan();
        AbstractMap<?, ?> completedPlanMap = getState().getCompletedPlanMap(context);

        return treatmentPlan != null
                && treatmentPlan.status != null
                && treatmentPlan.status.hasEnded()
                && completedPlanMap != null
                && completedPlanMap.size() != 0;
    }

    /**
     * Opens the checkup flow when a plan exists, no forced update is pending, and either the
     * checkup started on the checkup day or a hypo checkup started. Without a checkup date it
     * returns even if a hypo checkup is pending.
     */
    public void showCheckupDoseActivity(Context context) {

        if (context == null) {
            return;
        }

        Date checkupDate = MidsPrefs.getNextCheckupDate(context);

        if (checkupDate == null) {
            return;
        }

        Date currentPhoneTime = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);

        if (getTreatmentPlan() != null && ((MidsPrefs.getCheckupStarted(context) &&
                DateUtil.isSameDay(currentPhoneTime, checkupDate))
                || MidsPrefs.getHypoCheckupStarted(context))
                && !GarvelinBaseActivity.hasForceUpdate()) {
            Log.d(Logging.Tags.MIDS.name(), "Starting dose checkup activity from MainActivity");

            Intent intent = new Intent(context, DoseCheckupFlowActivity.class);
            // Needed because the context may not be an activity, and Android requires a new task
            // to start an activity from such a context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    public void suspendAndSync(GKPatientAdjustment.SuspensionType suspension, MidsServerCallListener listener) {
        // The listener must be non-null, since both lambdas call it unconditionally.
        updateStatusAndSync(GKTreatmentPlan.Status.SUSPENDED_BY_PROGRAM, suspension, () -> listener.onSuccess(), () -> listener.onError());
    }

    public void update() {
        mState.update(mContext);
    }

    /**
     * Without a main activity it retries every 2 seconds on the calling thread's looper until one
     * is registered.
     */
    public void updateHomeScreen() {
        MidsMainActivity activity = MidsConfig.sharedInstance().getMainActivity();
        if (activity != null) {
            activity.midsUpdated();
        } else {
            new Handler().postDelayed(() -> updateHomeScreen(), 2000);
        }
    }


    /**
     * Posts the status change without a suspension reason. The listener must be non-null, since
     * both lambdas call it unconditionally.
     */
    public void updateStatusAndSync(GKTreatmentPlan.Status status, MidsServerCallListener listener) {
        updateStatusAndSync(status, null, () -> listener.onSuccess(), () -> listener.onError());
    }

    /**
     * True when a deferral date is set for today and the stored last resetting adjustment date
     * equals the latest resetting adjustment's local date exactly. A newer resetting adjustment
     * therefore ends the deferral.
     */
    public boolean wasCheckupDeferred(Context context) {
        Date deferTitrationDate = MidsPrefs.getDeferTitrationDate(context);
        Date lastResettingAdjustmentDate = MidsPrefs.getLastResettingAdjustmentDate(context);
        GKPatientAdjustment latestResettingAdjustment = getState().getLatestResettingAdjustment(context);

        return DateUtil.isSameDay(MidsDateUtility.INSTANCE.getCurrentPhoneTime(mContext),
                deferTitrationDate) &&
                lastResettingAdjustmentDate.equals(latestResettingAdjustment.getLocalDate());
    }

    /**
     * Preference and reminder changes in the switch happen before the request, so they stay in
     * place even if the post fails. Any status not listed throws IllegalArgumentException before
     * anything is posted.
     */
    public void updateStatusAndSync(GKTreatmentPlan.Status status, GKPatientAdjustment.SuspensionType suspension, Runnable success, Runnable error) {
        logger.d(Logging.Tags.MIDS, "Updating plan status to " + status);

        GKTreatmentPlan plan = getTreatmentPlan();
        final GKPatientAdjustment.PatientAction action;

        switch (status) {
            case STARTED:
                action = GKPatientAdjustment.PatientAction.START;
                MidsReminderManager.updateRemindersAndSave(mContext, true);
                break;
            case SUSPENDED:
                action = GKPatientAdjustment.PatientAction.SUSPEND;
                // All three suspension statuses clear both checkup flags and turn reminders off.
                MidsPrefs.putCheckupStarted(mContext, false);
                MidsPrefs.putHypoCheckupStarted(mContext, false);
                MidsReminderManager.updateRemindersAndSave(mContext, false);
                break;
            case SUSPENDED_BY_PATIENT:
                action = GKPatientAdjustment.PatientAction.SUSPEND_BY_PATIENT;
                MidsPrefs.putCheckupStarted(mContext, false);
                MidsPrefs.putHypoCheckupStarted(mContext, false);
                MidsReminderManager.updateRemindersAndSave(mContext, false);
                break;
            case SUSPENDED_BY_PROGRAM:
                action = GKPatientAdjustment.PatientAction.SUSPEND_BY_PROGRAM;
                MidsPrefs.putCheckupStarted(mContext, false);
                MidsPrefs.putHypoCheckupStarted(mContext, false);
                MidsReminderManager.updateRemindersAndSave(mContext, false);
                break;
            case STARTED_REVISION:
                action = GKPatientAdjustment.PatientAction.START_REVISION;
                MidsPrefs.putShownRevisedDialog(mContext, false);
                MidsReminderManager.updateRemindersAndSave(mContext, true);
                break;
            case RESUMED:
                action = GKPatientAdjustment.PatientAction.RESUME;
                MidsReminderManager.updateRemindersAndSave(mContext, true);
                break;
            case EXPIRED:
                action = GKPatientAdjustment.PatientAction.ACK_ENDING;
                MidsReminderManager.updateRemindersAndSave(mContext, false);
                // Ending a plan turns reminders off and sets the first-time-started preference.
                MidsPrefs.putFirstTimeStarted(mContext, true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported patient adjustment for status: " + status);
        }


        final GKPatientAdjustment adjustment = new GKPatientAdjustment();
        adjustment.patientAction = action;
        // Every status change resets the titration period, except a revision start, which copies
        // the flag from the latest revision when one exists.
        adjustment.resetTitrationPeriod = true;
        adjustment.insulinStrength = plan.insulinStrength;

        if (status == GKTreatmentPlan.Status.STARTED_REVISION) {
            GKPatientAdjustment latestRevision = getState().getLatestRevision(mContext);
            if (latestRevision != null) {
                adjustment.resetTitrationPeriod = latestRevision.resetTitrationPeriod;
            }
        }

        // A suspension reason is attached only for program suspensions that name a type.
        if (status == GKTreatmentPlan.Status.SUSPENDED_BY_PROGRAM && suspension != null) {
            GKPatientAdjustment.SuspensionReason[] reason = new GKPatientAdjustment.SuspensionReason[1];
            reason[0] = new GKPatientAdjustment.SuspensionReason();
            reason[0].suspensionType = suspension;
            adjustment.suspensionReasons = reason;
        }

        MidsDateUtility dateUtility = MidsDateUtility.INSTANCE;
        adjustment.timestamp = dateUtility.getCurrentPhoneTime(mContext);
        adjustment.timestampUtc = dateUtility.getNowUtc(mContext);

        if (MockUtil.isRunningTest()) {
            adjustment.timestamp = dateUtility.getCurrentPhoneTime(mContext);
            // Under tests, the UTC stamp is set one minute after phone time.
            adjustment.timestampUtc = DateUtils.addMinutes(dateUtility.getCurrentPhoneTime(mContext), 1);
        }

        new GKPatientAdjustmentTask.Post(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext))
                .execute(new ApiListener<Void>() {

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onSuccess(Void testObjects) {
                        // plan is the instance read before the request, and successfulCall updates
                        // that object.
                        successfulCall(plan, status, adjustment, success);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (error != null) {
                            error.run();
                        }
                    }
                }, adjustment);
    }

    public boolean getLoginScheduling() {
        return mLoginScheduling;
    }

    public void setLoginScheduling(boolean loginScheduling) {
        mLoginScheduling = loginScheduling;
    }

    public MidsState getState() {
        return mState;
    }

    public boolean isReloadInProgress() {
        return mReloadInProgress;
    }

    public boolean isReloadSuccessful() {
        return mReloadSuccessful;
    }

    /**
     * Sets the flag that clear() resets and getLoginScheduling reports.
     */
    public void loginStarted() {
        mLoginScheduling = true;
    }


    /**
     * Callback used by logAlert, suspendAndSync and updateStatusAndSync. onSuccess follows server
     * acceptance; onError follows a failed request.
     */
    public interface MidsServerCallListener {
        void onSuccess();

        void onError();
    }
}
