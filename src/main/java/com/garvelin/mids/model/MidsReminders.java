/*
 * Looks up the reminders linked to the Check FBG and Inject LAI adherence cards, using each card's
 * reminder id, and can report whether either reminder is missing.
 */
package com.garvelin.mids.model;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKReminder;

import java.sql.SQLException;

public class MidsReminders {
    private GKReminder mCheckFbgReminder;
    private GKReminder mInjectLaiReminder;

    private MidsReminders() {
    }

    /**
     * The database is queried only when both cards exist; otherwise both reminders stay null. Each
     * lookup matches the card's reminderGuid against _id and skips soft-deleted rows. On a
     * SQLException the stack trace is printed and whatever loaded before the failure is kept, so
     * one reminder may be set while the other is not.
     */
    public static MidsReminders getInstance(MidsAdherenceCards cards) {
        MidsReminders reminders = new MidsReminders();
        if (!cards.hasNullCards()) {
            try {
                GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(cards.getContext());
                reminders.mCheckFbgReminder = helper
                        .getReminderDao()
                        .queryBuilder()
                        .where()
                        .eq("_id", cards.getCheckFbgCard().reminderGuid)
                        .and()
                        .eq("softDeleted", false)
                        .queryForFirst();
                reminders.mInjectLaiReminder = helper
                        .getReminderDao()
                        .queryBuilder()
                        .where()
                        .eq("_id", cards.getInjectLaiCard().reminderGuid)
                        .and()
                        .eq("softDeleted", false)
                        .queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return reminders;
    }

    public GKReminder getCheckFbgCReminder() {
        return mCheckFbgReminder;
    }

    public GKReminder getInjectLaiReminder() {
        return mInjectLaiReminder;
    }

    /**
     * Returns true when either reminder is missing, which includes the case where the cards
     * themselves were missing.
     */
    public boolean hasNullReminders() {
        return mCheckFbgReminder == null || mInjectLaiReminder == null;
    }
}
