/*
 * Copies every card field, including those inherited from GKObject, from source into an existing
 * destination by assignment. The copy is shallow: medicationReference and logger end up as the
 * same objects in both cards, so a change made through either card shows in the other.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKAdherenceCard_EasyCopyCopier implements Copier<GKAdherenceCard> {

    @Override
    public void copy(GKAdherenceCard source, GKAdherenceCard dest) {
        dest.guid = source.guid;
        dest.updatedAt = source.updatedAt;
        dest.softDeleted = source.softDeleted;
        dest.updatedByClient = source.updatedByClient;
        dest.syncTimestamp = source.syncTimestamp;
        dest.logger = source.logger;
        dest.reminderGuid = source.reminderGuid;
        dest.type = source.type;
        dest.text = source.text;
        dest.medicationType = source.medicationType;
        dest.name = source.name;
        dest.medicationGuid = source.medicationGuid;
        dest.quantity = source.quantity;
        dest.originalAlarm = source.originalAlarm;
        dest.scheduledAlarm = source.scheduledAlarm;
        dest.medicationReference = source.medicationReference;
        dest.manuallyEnteredText = source.manuallyEnteredText;
    }
}
