/*
 * Copies every GKMeter field from src onto trg, base GKObject fields first. The copy is shallow:
 * reference fields such as logger and lastSyncTimestamp are shared, so mutating that Date through
 * one meter changes the other as well.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKMeter_EasyCopyCopier implements Copier<GKMeter> {

    public void copy(GKMeter src, GKMeter trg) {
        trg.guid = src.guid;
        trg.updatedAt = src.updatedAt;
        trg.softDeleted = src.softDeleted;
        trg.updatedByClient = src.updatedByClient;
        trg.syncTimestamp = src.syncTimestamp;
        trg.logger = src.logger;
        trg.name = src.name;
        trg.type = src.type;
        trg.serialNumber = src.serialNumber;
        trg.firstSyncTimeGMT = src.firstSyncTimeGMT;
        trg.nextReadingIndex = src.nextReadingIndex;
        trg.lastNextReadingIndex = src.lastNextReadingIndex;
        trg.model = src.model;
        trg.clientDeviceOffset = src.clientDeviceOffset;
        trg.lastSyncTimestamp = src.lastSyncTimestamp;
        trg.referenceDeviceId = src.referenceDeviceId;
        trg.activelyUploaded = src.activelyUploaded;
        trg.hidden = src.hidden;
    }
}
