/*
 * Coordinates the server tasks for reminders and their adherence cards, so a caller makes one call
 * per operation. Cards are tied to a reminder through the "reminder_guid" column. The caller's
 * listener gets onPreExecute from the reminder task, and errors from the card tasks are forwarded
 * to that same listener's onError. A caller can therefore receive several onError calls, or an
 * onError after onSuccess.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.networking.ApiListener;
import com.garvelin.util.Logging;

import java.sql.SQLException;
import java.util.List;

/**
 * Offers method to interact with {@link GKReminder} and
 * {@link GKAdherenceCard} objects.
 */
public class GKRemindersManager {

    /**
     * Shared by the static methods and handed to the anonymous card listeners through getLogger.
     */
    private static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Not instantiable; every operation is a static method.
     */
    private GKRemindersManager() {}

    /**
     * First marks the reminder and each card with its guid for deletion in the local database, and
     * starts a delete task per card. Then it always starts the reminder delete task, even when the
     * database step threw SQLException, which is only logged.
     */
    public static void deleteReminder(final Context context, final GKReminder reminderToDelete, GarvelinDatabaseHelper helper, final ApiListener<String> apiListener) {
        try {
            helper.markForDeletion(context, reminderToDelete);
            // We also have to soft delete adherence cards associated with this reminder
            List<GKAdherenceCard> relatedGKAdherenceCards = helper.getAdherenceCardDao().queryBuilder().
                    where().eq("reminder_guid", reminderToDelete.guid).query();
            // A null or empty query result only logs a message; the reminder delete below still
            // runs.
            if(relatedGKAdherenceCards != null && relatedGKAdherenceCards.size() > 0) {
                for(final GKAdherenceCard card : relatedGKAdherenceCards) {
                    helper.markForDeletion(context, card);
                    // Card deletes are not awaited: the reminder delete starts without waiting for
                    // them, a card success only logs, and a card failure reaches the caller's
                    // onError.
                    new GKDeleteAdherenceCardTask(context, card, new ApiListener<String>() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onSuccess(String result) {
                            getLogger().d("Successfully softDeleted card: "+card.guid);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            apiListener.onError(throwable);
                        }
                    }).execute();
                }
            } else {
                logger.i("There were no adherence cards associated with "+ reminderToDelete.guid);
            }
        } catch (SQLException e) {
            logger.e(Logging.Tags.NONE, "Error deleting reminder", e);
        }

        // Its three callbacks pass straight through to the caller, so the caller's onSuccess
        // reflects only the reminder delete.
        new GKDeleteReminderTask(context, reminderToDelete, new ApiListener<String>() {
            @Override
            public void onPreExecute() {
                apiListener.onPreExecute();
            }

            @Override
            public void onSuccess(String result) {
                apiListener.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable) {
                apiListener.onError(throwable);
            }
        }).execute();
    }


    /**
     * Posts the reminder first. Only after that succeeds are its cards read from the local
     * database by reminder_guid and posted as one batch, and the caller's onSuccess fires with the
     * reminder result only once the card post also succeeds. A failed reminder post skips the
     * cards entirely.
     */
    public static void postReminder(final Context context, final GKReminder reminderToSync, final ApiListener<String> apiListener) {
        new GKPostReminderTask(context, reminderToSync, new ApiListener<String>() {
            @Override
            public void onPreExecute() {
                apiListener.onPreExecute();
            }

            @Override
            public void onSuccess(final String result) {
                try {
                    // No helper is passed in here, so the helper comes from
                    // DatabaseHelper.getHelper(context), unlike deleteReminder.
                    List<GKAdherenceCard> relatedGKAdherenceCards = DatabaseHelper.getHelper(context).getAdherenceCardDao().queryBuilder().
                            where().eq("reminder_guid", reminderToSync.guid).query();
                    // The card task's onPreExecute is left empty, so the caller sees onPreExecute
                    // only once, from the reminder task.
                    new GKPostAdherenceCardsTask(context).execute(new ApiListener<Void>() {
                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onSuccess(Void result2) {
                            apiListener.onSuccess(result);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            apiListener.onError(throwable);
                        }
                    }, relatedGKAdherenceCards);
                } catch (SQLException e) {
                    // On SQLException the error is printed and passed to apiListener's
                    // onError.
                    e.printStackTrace();
                    apiListener.onError(e);
                }

            }

            @Override
            public void onError(Throwable throwable) {
                apiListener.onError(throwable);
            }
        }).execute();
    }
    /**
     * Starts every task at once with no ordering between them: a delete per card in
     * cardsToSoftDelete, one batch post, one batch put and the reminder put. Only the reminder put
     * drives onPreExecute and onSuccess. A null list throws NullPointerException at its loop or
     * size check before any later task starts.
     */
    public static void updateReminder(Context context, GKReminder reminderToUpdate, List<GKAdherenceCard> cardsToSoftDelete,
                                      List<GKAdherenceCard> cardsToPost, List<GKAdherenceCard> cardsToUpdate, final ApiListener<String> apiListener) {
        for(GKAdherenceCard card : cardsToSoftDelete) {
            new GKDeleteAdherenceCardTask(context, card, new ApiListener<String>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onSuccess(String result) {
                    getLogger().d("Old adherence card softDeleted");
                }

                @Override
                public void onError(Throwable throwable) {
                    apiListener.onError(throwable);
                }
            }).execute();
        }
        // An empty list skips its task, so no empty batch request is sent.
        if(cardsToPost.size() > 0) {
            new GKPostAdherenceCardsTask(context).execute(new ApiListener<Void>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onSuccess(Void result) {
                    getLogger().d("Posted new adherence cards");
                }

                @Override
                public void onError(Throwable throwable) {
                    apiListener.onError(throwable);
                }
            }, cardsToPost);
        }
        if(cardsToUpdate.size() > 0) {
            new GKPutAdherenceCardsTask(context, cardsToUpdate, new ApiListener<String>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onSuccess(String result) {
                    getLogger().d("Updated adherence cards");
                }

                @Override
                public void onError(Throwable throwable) {
                    apiListener.onError(throwable);
                }
            }).execute();
        }
        new GKPutReminderTask(context, reminderToUpdate, new ApiListener<String>() {
            @Override
            public void onPreExecute() {
                apiListener.onPreExecute();
            }

            @Override
            public void onSuccess(String result) {
                apiListener.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable) {
                apiListener.onError(throwable);
            }
        }).execute();
    }

    /**
     * Gives the anonymous card listeners the class-wide logger.
     */
    static Logging getLogger(){
        return logger;
    }
}
