/*
 * Copies each field listed here from one GKInsulinPen to another by plain assignment. Mutable
 * references such as the three Date fields and logger are therefore shared, not cloned, and a
 * later change to one of those Dates shows through both objects. Primitive and string values
 * behave as independent copies.
 */
package com.garvelin.data.gkmodels.pens;

import net.belnozo.easycopy.Copier;

@SuppressWarnings("unchecked")
public class GKInsulinPen_EasyCopyCopier implements Copier<GKInsulinPen> {
    @Override
    public void copy(GKInsulinPen src, GKInsulinPen dst) {
        dst.guid = src.guid;
        dst.updatedAt = src.updatedAt;
        dst.softDeleted = src.softDeleted;
        dst.updatedByClient = src.updatedByClient;
        dst.syncTimestamp = src.syncTimestamp;
        dst.logger = src.logger;
        dst.referenceDeviceId_ = src.referenceDeviceId_;
        dst.nextIndex = src.nextIndex;
        dst.serialNumber_ = src.serialNumber_;
        dst.userId = src.userId;
        dst.clientDeviceOffset = src.clientDeviceOffset;
        dst.firstSyncDate = src.firstSyncDate;
        dst.lastSyncTimestamp_ = src.lastSyncTimestamp_;
        dst.recalledTimestamp = src.recalledTimestamp;
        dst.activelyUploaded = src.activelyUploaded;
        dst.cloudConnection = src.cloudConnection;
        dst.supportedDataTypes = src.supportedDataTypes;
        dst.lastReadRecord = src.lastReadRecord;
        dst.deviceVersion = src.deviceVersion;
        dst.hidden = src.hidden;
    }
}
