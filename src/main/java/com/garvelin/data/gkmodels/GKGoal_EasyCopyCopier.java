package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

/**
 * This is a generated Copier implementation of the model.
 * It is based on the @EasyCopy annotation in the model class,
 * and it'll be picked up by the EasyCopy solution on the model.
 */
public class GKGoal_EasyCopyCopier implements Copier<GKGoal> {
    /**
     * Shallow copy: fields are assigned by reference, so dest shares mutable objects such as
     * logger with src.
     */
    @Override
    public void copy(GKGoal src, GKGoal dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.type = src.type;
        dest.status = src.status;
    }
}
