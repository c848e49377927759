/*
 * Copies every field of one GKReminder onto another by plain assignment, inherited sync fields
 * included, so the logger object ends up shared between the two reminders.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKReminder_EasyCopyCopier implements Copier<GKReminder> {

    @Override
    public void copy(GKReminder from, GKReminder to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        to.daysOfWeek = from.daysOfWeek;
        to.minutesFromMidnight = from.minutesFromMidnight;
        to.enabled = from.enabled;
        to.isOnServer = from.isOnServer;
    }
}
