/*
 * Copies the inherited sync fields and then the agreement type, choice and timestamp from source
 * to target by plain assignment, so the logger and choice objects are shared.
 */
package com.garvelin.data.gkmodels.consents;

import net.belnozo.easycopy.Copier;

public class GKConsent_EasyCopyCopier implements Copier<GKConsent> {
    @Override public void copy(GKConsent source, GKConsent target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.agreementType = source.agreementType;
        target.choice = source.choice;
        target.timestamp = source.timestamp;
    }
}
