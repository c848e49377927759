/*
 * Assigns each field listed here from src to dst, so reference fields such as timestamp, logger
 * and errorCode end up shared by both objects rather than duplicated. dst must be non-null.
 */
package com.garvelin.data.gkmodels.pens;

import net.belnozo.easycopy.Copier;

@SuppressWarnings("unchecked")
public class GKInsulinPenAlarm_EasyCopyCopier implements Copier<GKInsulinPenAlarm> {
    @Override
    public void copy(GKInsulinPenAlarm src, GKInsulinPenAlarm dst) {
        dst.guid = src.guid;
        dst.updatedAt = src.updatedAt;
        dst.softDeleted = src.softDeleted;
        dst.updatedByClient = src.updatedByClient;
        dst.syncTimestamp = src.syncTimestamp;
        dst.logger = src.logger;
        dst.alarmId = src.alarmId;
        dst.type = src.type;
        dst.timestamp = src.timestamp;
        dst.insulinPenGuid = src.insulinPenGuid;
        dst.externalId = src.externalId;
        dst.errorCode = src.errorCode;
    }
}
