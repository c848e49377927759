/*
 * Copies the inherited sync fields and then the consent guid and the guardian's name and email
 * from source to target by plain assignment, so the logger object ends up shared.
 */
package com.garvelin.data.gkmodels.consents;

import net.belnozo.easycopy.Copier;

public class GKConsentGuardianData_EasyCopyCopier implements Copier<GKConsentGuardianData> {
    @Override public void copy(GKConsentGuardianData source, GKConsentGuardianData target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.consentGuid = source.consentGuid;
        target.firstName = source.firstName;
        target.lastName = source.lastName;
        target.email = source.email;
    }
}
