/*
 * Keeps locally stored reminders and adherence cards in step with the server and decides which
 * cards to show the user. checkReminders fetches reminders and then cards in sequence; on success
 * updateDatabase merges them into the database by comparing updatedAt, pushes local items that are
 * newer back to the server, and stores the largest updatedAt as the LROMT sync marker, after which
 * refreshAdherenceCards rebuilds the active card set from the database.
 * checkAndDisplayAdherenceCards rolls past MIDS alarms forward, matches cards to enabled
 * reminders, reschedules each matched reminder's alarm, drops skipped or hidden MIDS cards, and
 * then either posts a notification or shows AdherenceCardsActivity. All members are static and the
 * private constructor blocks instances.
 */
package com.garvelin.logbook.utility;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.util.AlarmUtility;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.servertasks.reminders.GKGetAdherenceCardsTask;
import com.garvelin.library.servertasks.reminders.GKGetRemindersTask;
import com.garvelin.library.servertasks.reminders.GKPutAdherenceCardsTask;
import com.garvelin.library.servertasks.reminders.GKPutReminderTask;
import com.garvelin.library.servertasks.reminders.GKRemindersManager;
import com.garvelin.library.ui.skin.Skinnable;
import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.logbook.activity.reminders.AdherenceCardsActivity;
import com.garvelin.logbook.receiver.ReminderReceiver;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsReminderManager;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.networking.ApiListener;
import com.garvelin.serversync.GetParamManager;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import app.preferences.AppPreferences;

public class AdherenceCardsUtility {

    private static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Package-level access to the class logger for other code in this package.
     */
    static Logging getLogger() {
        return logger;
    }

    /**
     * Reads only the local database, so data fetched from the server must be merged before this is
     * called for it to take effect.
     */
    static void refreshAdherenceCards(Context context, GarvelinDatabaseHelper garvelinDatabaseHelper) {
        checkAndDisplayAdherenceCards(context, garvelinDatabaseHelper);
    }

    /**
     * Works in stages over the non-deleted cards and the enabled, non-deleted reminders: MIDS
     * cards from the server get past alarms moved forward, each card is matched to its reminder to
     * decide whether it is active, skip and hide rules prune the active list, and the remaining
     * cards are shown. An SQLException from either query aborts the whole pass before anything is
     * shown.
     */
    private static void checkAndDisplayAdherenceCards(Context context, GarvelinDatabaseHelper garvelinDatabaseHelper) {
        try {
            ArrayList<GKAdherenceCard> activeAdherenceCards = new ArrayList<>();
            List<GKAdherenceCard> cardsToHide = new ArrayList<>();
            List<GKAdherenceCard> adherenceCards = garvelinDatabaseHelper.getAdherenceCardDao().queryBuilder().where().eq("softDeleted", false).query();
            List<GKReminder> reminders = garvelinDatabaseHelper.getReminderDao().queryBuilder().where().eq("softDeleted", false).and().eq("enabled", true).query();
            // Sets medicationReference on every card from its medicationGuid before the matching
            // loop reads it.
            adherenceCards = updateCardsWithMedicationReferenceFromGuid(garvelinDatabaseHelper, adherenceCards);
            if (adherenceCards != null && reminders != null) {
                // Only MIDS cards not updated by the client are rolled forward; cards the client
                // has changed keep their alarms.
                List<GKAdherenceCard> filteredMidsCards = CollectionUtility.filter(adherenceCards, card -> !card.updatedByClient && card.type.isMids());
                Date todayDate = new Date();
                Set<String> recentlyTriggeredAlarms = MidsPrefs.getTriggeredAlarms(context);
                for (GKAdherenceCard garvelinAdherenceCard: filteredMidsCards) {
                    // A card whose alarm has just fired is skipped once and removed from the
                    // triggered set, so the next pass rolls its alarm forward normally.
                    if (recentlyTriggeredAlarms.contains(garvelinAdherenceCard.guid)) {
                        logger.d(Logging.Tags.MIDS, garvelinAdherenceCard.type.toString() + " has recently triggered, skipping...");
                        MidsPrefs.removeFromTriggeredAlarms(context, garvelinAdherenceCard.guid);
                        continue;
                    }
                    Date alarmDate = DateUtil.parseDateFromISO8601String(garvelinAdherenceCard.originalAlarm);
                    // A past alarm is moved forward once per pass with
                    // getDateOneDayInFutureForDate, and scheduledAlarm is set equal to the new
                    // originalAlarm so both fields agree before the card is saved.
                    if (alarmDate.before(todayDate)) {
                        Date newAlarmDate = DateUtil.getDateOneDayInFutureForDate(alarmDate);
                        garvelinAdherenceCard.originalAlarm = DateUtil.formatDateAsISO8601String(newAlarmDate);
                        garvelinAdherenceCard.scheduledAlarm = garvelinAdherenceCard.originalAlarm;
                        logger.d(Logging.Tags.MIDS, "Updated " + garvelinAdherenceCard.type.toString() + " card's alarms to: " + garvelinAdherenceCard.originalAlarm);
                        try {
                            garvelinDatabaseHelper.createOrUpdate(context, garvelinAdherenceCard);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // One flag per reminder, indexed by the reminder's position in the reminders list,
                // so a reminder shared by several cards has its alarm cancelled and rescheduled
                // only once per pass.
                boolean reminderAlreadySet[] = new boolean[reminders.size()];
                Arrays.fill(reminderAlreadySet, false);
                for (GKAdherenceCard garvelinAdherenceCard: adherenceCards) {
                    // Fills the reference again only where it is still null and a non-empty guid
                    // exists.
                    if ((garvelinAdherenceCard.medicationReference == null) && (garvelinAdherenceCard.medicationGuid != null && !garvelinAdherenceCard.medicationGuid.isEmpty())) {
                        garvelinAdherenceCard.medicationReference = garvelinDatabaseHelper.getGKMedicationReferenceFromGuid(garvelinAdherenceCard.medicationGuid);
                    }
                    // j is the position of the current reminder in the list; it advances only on
                    // non-matching reminders because the loop breaks on the first match, so on a
                    // match it indexes that reminder's flag.
                    int j = 0;
                    for (GKReminder reminder : reminders) {
                        // A card with no matching enabled, non-deleted reminder is neither shown
                        // nor rescheduled.
                        if (reminder.guid.equals(garvelinAdherenceCard.reminderGuid)) {
                            if (garvelinAdherenceCard.isActive()) {
                                // MIDS cards are shown only while MidsManager holds a treatment
                                // plan; any other active card is added unconditionally.
                                if (!garvelinAdherenceCard.type.isMids() || MidsManager.sharedInstance().getTreatmentPlan() != null) {
                                    activeAdherenceCards.add(garvelinAdherenceCard);
                                    logger.i("Adding active card: " + garvelinAdherenceCard.guid + ", " + garvelinAdherenceCard.getAlarmTimesString());
                                }
                            } else {
                                // An inactive card not scheduled for the future is either revived
                                // with the reminder's fire date inside the last expiration
                                // interval, which puts it in the active list, or moved to the
                                // reminder's next alarm time and left out of it; in both cases the
                                // new times are sent to the server.
                                if (!garvelinAdherenceCard.isScheduledForFuture()) {
                                    Date fireDateInTheLastExpirationInterval = reminder.getFireDateInTheLastExpirationInterval();
                                    if (fireDateInTheLastExpirationInterval != null) {
                                        logger.i("Adding active card (fired in the past): " + garvelinAdherenceCard.guid + ", " + garvelinAdherenceCard.getAlarmTimesString());
                                        garvelinAdherenceCard.originalAlarm = DateUtil.formatDateAsISO8601String(fireDateInTheLastExpirationInterval);
                                        garvelinAdherenceCard.scheduledAlarm = garvelinAdherenceCard.originalAlarm;
                                        activeAdherenceCards.add(garvelinAdherenceCard);
                                    } else {
                                        garvelinAdherenceCard.originalAlarm = DateUtil.formatDateAsISO8601String(AlarmUtility.getNextAlarmTimeForReminder(reminder).getTime());
                                        garvelinAdherenceCard.scheduledAlarm = garvelinAdherenceCard.originalAlarm;
                                        logger.i("Scheduling card for future: " + garvelinAdherenceCard.guid + ", " + garvelinAdherenceCard.getAlarmTimesString());
                                    }
                                    updateCardStatus(context, garvelinAdherenceCard);
                                } else {
                                    logger.i("Card scheduled for future: " + garvelinAdherenceCard.guid + ", " + garvelinAdherenceCard.getAlarmTimesString());
                                }
                            }
                            // Cancelling before scheduling leaves one pending alarm per reminder
                            // rather than stacking a new one on top of the old.
                            if (!reminderAlreadySet[j]) {
                                AlarmUtility.cancelAlarm(context.getApplicationContext(), reminder.guid, ReminderReceiver.class, null);
                                AlarmUtility.scheduleNextAlarmForReminder(reminder, context.getApplicationContext(), ReminderReceiver.class, null);
                                reminderAlreadySet[j] = true;
                            }
                            // Stops at the first reminder with a matching guid, so a card is
                            // matched to at most one reminder.
                            break;
                        }
                        j++;
                    }
                }
            }

            // If several active cards meet the skip rule, the loop keeps only the last one found,
            // so at most one card is skipped per pass.
            GKAdherenceCard mandatoryToSkipCard = null;
            for (GKAdherenceCard card : activeAdherenceCards) {
                if (MidsReminderManager.shouldSkipCard(context, card)) {
                    mandatoryToSkipCard = card;
                }
                // Only cards with a name are checked for a pending hidden MIDS reminder.
                if (card.name != null) {
                    if (MidsReminderManager.isMidsHiddenCardPending(card)) {
                        cardsToHide.add(card);
                    }
                }
            }

            // The skipped card leaves the active list, moves to its reminder's next alarm time and
            // is saved, then a hidden reminder is created; if the save fails the hidden reminder
            // is not created, but the server update below still runs.
            if (mandatoryToSkipCard != null) {
                logger.d(Logging.Tags.MIDS, "Skipping MIDS insulin card : " + mandatoryToSkipCard.originalAlarm);
                activeAdherenceCards.remove(mandatoryToSkipCard);
                try {
                    Date newAlarm = getNextAlarmTimeForAdherenceCard(mandatoryToSkipCard, garvelinDatabaseHelper);
                    mandatoryToSkipCard.originalAlarm = DateUtil.formatDateAsISO8601String(newAlarm);
                    mandatoryToSkipCard.scheduledAlarm = mandatoryToSkipCard.originalAlarm;
                    garvelinDatabaseHelper.createOrUpdate(context, mandatoryToSkipCard);

                    MidsReminderManager.createHiddenReminder(context);
                } catch(SQLException e) {
                    e.printStackTrace();
                }
                updateCardStatus(context, mandatoryToSkipCard);
            }

            // Hidden cards are removed from the active list and their hidden reminder deleted by
            // the card's reminderGuid.
            if (cardsToHide.size() > 0) {
                for (GKAdherenceCard card: cardsToHide) {
                    activeAdherenceCards.remove(card);
                    MidsReminderManager.deleteHiddenReminder(context, card.reminderGuid);
                }
            }

            // Nothing is shown when the list is empty, when the test preference hides reminders,
            // or while a forced update is pending.
            if (activeAdherenceCards.size() > 0) {
                if (!MidsPrefs.Test.getHideReminderWhenRunningTest(context) && !GarvelinBaseActivity.hasForceUpdate()) {
                    // In the background a notification is posted. In the foreground an open
                    // AdherenceCardsActivity is refreshed in place with the cards; otherwise the
                    // activity is started and given them as an extra.
                    if (!AppStateUtil.sharedInstance().isAppInForeground()) {
                        ReminderReceiver.postNotification(context);
                    } else {
                        if (AdherenceCardsActivity.instance != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("adherenceCards", new ArrayList<>(activeAdherenceCards));
                            AdherenceCardsActivity.instance.refresh(bundle);
                        } else {
                            Intent intent = new Intent(context, AdherenceCardsActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because the context passed in may
                            // not be an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putParcelableArrayListExtra("adherenceCards", new ArrayList<>(activeAdherenceCards));
                            // The skin is read from the wrapped base context when that context is
                            // Skinnable, so the new activity can receive it.
                            if (context instanceof ContextWrapper) {
                                Context baseContext = ((ContextWrapper)context).getBaseContext();
                                if (baseContext instanceof Skinnable) {
                                    intent.putExtra("skin", ((Skinnable) baseContext).getSkin());
                                }
                            }
                            context.startActivity(intent);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when no cookie string is saved or a test is running. Otherwise it clears
     * notifications and fetches reminders, then cards, in sequence. Server updates are applied
     * only when both fetches succeed; after either fetch fails the local data is still refreshed.
     * completion runs after a successful card fetch (inside applyServerUpdates, before the
     * refresh) and after a failed card fetch, but not after a failed reminder fetch or an early
     * return.
     */
    public static void checkReminders(final Context context, final Runnable completion) {
        String savedCookiesString = AppPreferences.getCookiesString(context);
        if (savedCookiesString == null || MockUtil.isRunningTest()) {
            logger.d("Cookie is null, deferring sync...");
            return;
        }

        // Clear all notifications before checking reminders
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification of this app; the refresh that follows can post a new one if
        // cards are still active.
        notificationManager.cancelAll();

        // Captured once and shared by every callback in the chain below.
        final GarvelinDatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        new GKGetRemindersTask(context, new ApiListener<GKReminder[]>() {
            @Override
            public void onSuccess(final GKReminder[] reminders) {
                logger.i("Got " + reminders.length + " reminders");
                // The card fetch starts only inside the reminder success callback, so cards are
                // merged against reminders already fetched.
                new GKGetAdherenceCardsTask(context, new ApiListener<GKAdherenceCard[]>() {
                    @Override
                    public void onSuccess(GKAdherenceCard[] adherenceCards) {
                        logger.i("Got " + adherenceCards.length + " adherence cards");
                        // Runs synchronously, so the database is updated before
                        // refreshAdherenceCards reads it.
                        AdherenceCardsUtility.applyServerUpdates(context, databaseHelper, reminders, adherenceCards, completion);
                        refreshAdherenceCards(context, databaseHelper);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.e("Error fetching adherence cards: " + throwable);
                        refreshAdherenceCards(context, databaseHelper);
                        if (completion != null) {
                            completion.run();
                        }
                    }

                    @Override
                    public void onPreExecute() {

                    }
                }).execute();
            }

            @Override
            public void onPreExecute() {
                logger.i("Checking for reminders...");
            }

            @Override
            public void onError(Throwable throwable) {
                logger.e("Error fetching reminders: " + throwable);
                AdherenceCardsUtility.refreshAdherenceCards(context, databaseHelper);
            }
        }).execute();
    }

    /**
     * Thin wrapper kept package-level so the fetch callbacks and other package code share one
     * merge path.
     */
    static void applyServerUpdates(Context context, GarvelinDatabaseHelper garvelinDatabaseHelper, GKReminder[] reminders, GKAdherenceCard[] adherenceCards, Runnable completion) {
        // update the local database with the fetched reminders and adherence cards
        updateDatabase(context, garvelinDatabaseHelper, reminders, adherenceCards, completion);
    }

    /**
     * Loads the card's reminder by reminderGuid and returns that reminder's next alarm time as a
     * Date; a database failure is thrown to the caller.
     */
    public static Date getNextAlarmTimeForAdherenceCard(GKAdherenceCard adherenceCard, GarvelinDatabaseHelper garvelinDatabaseHelper) throws java.sql.SQLException {
        GKReminder reminder = garvelinDatabaseHelper.getReminderDao().queryForId(adherenceCard.reminderGuid);
        return AlarmUtility.getNextAlarmTimeForReminder(reminder).getTime();
    }

    /**
     * Pushes local changes made since the stored LROMT. Reminders not yet on the server are posted
     * and marked isOnServer when the post succeeds; reminders already on the server, plus those
     * the merge found newer locally, are put one by one; cards updated since then, plus newer
     * local cards, are put in one batch. Items just saved from the server are removed from both
     * put lists so they are not sent back. The LROMT read here is still the previous value,
     * because updateDatabase stores the new one only after this call returns.
     */
    private static void syncNewlyCreatedOrUpdatedLocalReminders(final Context context, final GarvelinDatabaseHelper garvelinDatabaseHelper, List<GKReminder> localNewReminders, List<GKReminder> savedReminders, List<GKAdherenceCard> localNewAdherenceCards, List<GKAdherenceCard> savedAdherenceCards) throws java.sql.SQLException {
        long lastUpdatedAt = DateUtil.getDateFromLROMTString(GetParamManager.lastUpdatedAt().get(context, GKReminder.class)).getTime();
        // Only reminders that are not on the server yet are posted here; the is_on_server true
        // ones are handled by the put loop below.
        List<GKReminder> localReminders = garvelinDatabaseHelper.getReminderDao().queryBuilder().where().gt("updatedAt", lastUpdatedAt).and().eq("is_on_server", false).query();
        for (final GKReminder reminder : localReminders) {
            GKRemindersManager.postReminder(context.getApplicationContext(), reminder, new ApiListener<String>() {
                @Override
                public void onSuccess(String result) {
                    logger.i("Reminder created successfully: " + reminder.guid);
                    // The flag is set only on success, so a failed post leaves the reminder to be
                    // posted again on a later sync.
                    reminder.isOnServer = true;
                    try {
                        garvelinDatabaseHelper.createOrUpdate(context, reminder);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    logger.e("Error while creating reminder: " + throwable);
                }

                @Override
                public void onPreExecute() {

                }
            });
        }

        List<GKReminder> queriedLocalNewRemindersToPut = garvelinDatabaseHelper.getReminderDao().queryBuilder().where().gt("updatedAt", lastUpdatedAt).and().eq("is_on_server", true).query();
        localNewReminders.addAll(queriedLocalNewRemindersToPut);
        // removeAll compares with equals, dropping any reminder equal to one just saved from the
        // server.
        localNewReminders.removeAll(savedReminders);
        for (final GKReminder reminder : localNewReminders) {
            new GKPutReminderTask(context, reminder, new ApiListener<String>() {
                @Override
                public void onSuccess(String result) {
                    logger.i("Reminder updated successfully: " + reminder.guid);
                }

                @Override
                public void onError(Throwable throwable) {
                    logger.e("Error while updating reminder: " + throwable);
                }

                @Override
                public void onPreExecute() {

                }
            }).execute();
        }

        // Unlike the reminder queries, this one has no is_on_server condition, so every card
        // changed since the LROMT is a candidate.
        List<GKAdherenceCard> queriedLocalNewAdherenceCardsToPut = garvelinDatabaseHelper.getAdherenceCardDao().queryBuilder().where().gt("updatedAt", lastUpdatedAt).query();
        localNewAdherenceCards.addAll(queriedLocalNewAdherenceCardsToPut);
        localNewAdherenceCards.removeAll(savedAdherenceCards);
        // All remaining cards go to the server in a single request.
        updateCardStatus(context, localNewAdherenceCards);
    }

    /**
     * Sends nothing for a null or empty list; otherwise one put task carries all cards and its
     * outcome is only logged.
     */
    private static void updateCardStatus(Context context, List<GKAdherenceCard> cards) {
        if (cards != null && cards.size() > 0) {
            new GKPutAdherenceCardsTask(context, cards, new ApiListener<String>() {
                @Override
                public void onSuccess(String result) {
                    logger.i("Cards successfully updated");
                }

                @Override
                public void onError(Throwable throwable) {
                    logger.e("Error: " + throwable);
                }

                @Override
                public void onPreExecute() {

                }
            }).execute();
        }
    }

    /**
     * Sends the status of a single card to the server.
     */
    public static void updateCardStatus(Context context, GKAdherenceCard card) {
        // Wraps the card in a one-element list so both overloads share the same request path.
        List<GKAdherenceCard> cards = new ArrayList<>();
        cards.add(card);
        updateCardStatus(context, cards);
    }

    /**
     * Fills in each card's medication reference from its medication guid.
     */
    private static List<GKAdherenceCard> updateCardsWithMedicationReferenceFromGuid(GarvelinDatabaseHelper garvelinDatabaseHelper, List<GKAdherenceCard> adherenceCards) {
        // Overwrites the reference on every card, unlike the later check in
        // checkAndDisplayAdherenceCards that fills only null references; the same list is modified
        // in place and returned.
        for (GKAdherenceCard card : adherenceCards) {
            String medicationGuid = card.medicationGuid;
            card.medicationReference = garvelinDatabaseHelper.getGKMedicationReferenceFromGuid(medicationGuid);
        }
        return adherenceCards;
    }

    /**
     * Merges server reminders and then cards with one rule per item: a deleted item with no local
     * row is ignored; a deleted item with a local row is marked for deletion and deleted; a local
     * row newer than the server copy is kept and queued for upload; otherwise the server values
     * are copied onto the local row and it is saved. newLROMT tracks the largest updatedAt seen,
     * skipped items included.
     */
    private static void updateDatabase(Context context, GarvelinDatabaseHelper garvelinDatabaseHelper, GKReminder[] reminders, GKAdherenceCard[] adherenceCards, Runnable completion) {
        // Start from the distant past and keep the latest updatedAt as the new LROMT
        long newLROMT = DateUtil.getDistantPastPlusOneDayTime();
        try {
            ArrayList<GKReminder> localNewReminders = new ArrayList<>();
            ArrayList<GKReminder> savedReminders = new ArrayList<>();
            for (GKReminder reminder : reminders) {
                // Example: reminders at updatedAt 100 and 250 and a card at 180 leave newLROMT at
                // 250, provided these exceed the starting value.
                if (reminder.updatedAt > newLROMT) {
                    newLROMT = reminder.updatedAt;
                }
                GKReminder localReminder = garvelinDatabaseHelper.getReminderDao().queryForId(reminder.guid);
                logger.d("Checking reminder: " + reminder.guid);
                if (localReminder == null) {
                    // if local reminder doesn't exist and the updated reminder is deleted, don't create an entry for that
                    if (reminder.softDeleted) {
                        continue;
                    }

                    logger.i("Creating new reminder");
                } else if (reminder.softDeleted) {
                    // if updated reminder is deleted, delete the corresponding entry in local db
                    AlarmUtility.cancelAlarm(context, localReminder.guid, ReminderReceiver.class, null);
                    // The reminder's alarm is cancelled just before this, so it no longer fires
                    // once the row is removed.
                    garvelinDatabaseHelper.markForDeletion(context, localReminder);
                    garvelinDatabaseHelper.deleteObject(localReminder);
                    reminder = localReminder;
                } else {
                    // if corresponding entry locally exists and is newer than the updated entry, skip
                    // for later sync
                    if (localReminder.updatedAt > reminder.updatedAt) {
                        logger.i("Local reminder is newer than sent reminder, skipping");
                        // Queued in localNewReminders so syncNewlyCreatedOrUpdatedLocalReminders
                        // puts the local version back to the server.
                        localNewReminders.add(localReminder);
                        continue;
                    } else {
                        logger.i("Updating existing remindfder");
                        ((GKObject)localReminder).copyFrom(reminder);
                    }
                    // From here on the local instance, now holding the server values, is the one
                    // saved instead of the server object.
                    reminder = localReminder;
                }
                garvelinDatabaseHelper.createOrUpdate(context, reminder, false);
                // savedReminders is later subtracted from the put list so these server values are
                // not echoed back.
                savedReminders.add(reminder);
            }

            ArrayList<GKAdherenceCard> newLocalAdherenceCards = new ArrayList<>();
            ArrayList<GKAdherenceCard> savedAdherenceCards = new ArrayList<>();
            // Same merge rule as for reminders, except that no alarm is cancelled for a deleted
            // card.
            for (GKAdherenceCard adherenceCard : adherenceCards) {
                if (adherenceCard.updatedAt > newLROMT) {
                    newLROMT = adherenceCard.updatedAt;
                }
                GKAdherenceCard localAdherenceCard = garvelinDatabaseHelper.getAdherenceCardDao().queryForId(adherenceCard.guid);
                logger.d("Checking adherence card: " + adherenceCard.guid);
                if (localAdherenceCard == null) {
                    if (adherenceCard.softDeleted) {
                        continue;
                    }

                    logger.i("Creating new adherence card");
                } else if (adherenceCard.softDeleted) {
                    garvelinDatabaseHelper.markForDeletion(context, localAdherenceCard);
                    garvelinDatabaseHelper.deleteObject(localAdherenceCard);
                    adherenceCard = localAdherenceCard;
                } else {
                    if (localAdherenceCard.updatedAt > adherenceCard.updatedAt) {
                        logger.i("Local card is newer than sent card, skipping");
                        newLocalAdherenceCards.add(localAdherenceCard);
                        continue;
                    } else {
                        logger.i("Updating existing card");
                        ((GKObject)localAdherenceCard).copyFrom(adherenceCard);
                    }
                    adherenceCard = localAdherenceCard;
                }
                garvelinDatabaseHelper.createOrUpdate(context, adherenceCard, false);
                savedAdherenceCards.add(adherenceCard);
            }

            // Runs after both merges so the saved lists are complete before they are subtracted
            // from the upload lists.
            syncNewlyCreatedOrUpdatedLocalReminders(context, garvelinDatabaseHelper, localNewReminders, savedReminders, newLocalAdherenceCards, savedAdherenceCards);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        // if anything was received, store the latest updatedAt as the new LROMT
        if (reminders.length > 0 || adherenceCards.length > 0) {
            Date newLROMTDate = new Date(newLROMT);
            // The marker is stored under the GKReminder key although it also covers cards, and
            // syncNewlyCreatedOrUpdatedLocalReminders reads it from that key.
            GetParamManager.lastUpdatedAt().put(context, GKReminder.class, DateUtil.getDateAsLROMTString(newLROMTDate));
            logger.i("LROMT updated: " + GetParamManager.lastUpdatedAt().getAsString(context, GKReminder.class));
        }

        // Runs whether or not the merge succeeded, after the marker is stored.
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Private so the class, which holds only static members, cannot be instantiated.
     */
    private AdherenceCardsUtility() {
        super();
    }
}
