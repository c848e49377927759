/*
 * Copies every field of one GKCareProgram into another, field by field, so the destination ends up
 * matching the source. Object fields such as the two dates, logger and status are assigned by
 * reference, so both instances then share those same objects.
 */
package com.garvelin.data.gkmodels.careprograms;

import net.belnozo.easycopy.Copier;

// @formatter:off

public class GKCareProgram_EasyCopyCopier implements Copier<GKCareProgram> {

    @Override
    public void copy(final GKCareProgram src, final GKCareProgram dst) {
        dst.guid = src.guid;
        dst.updatedAt = src.updatedAt;
        dst.softDeleted = src.softDeleted;
        dst.updatedByClient = src.updatedByClient;
        dst.syncTimestamp = src.syncTimestamp;
        dst.logger = src.logger;
        dst.status = src.status;
        dst.startedAt = src.startedAt;
        dst.endedAt = src.endedAt;
        dst.name = src.name;
        dst.patientUrl = src.patientUrl;
        dst.description = src.description;
        dst.nameUiDisplay = src.nameUiDisplay;
        dst.showToPatient = src.showToPatient;
    }
}

// @formatter:on
