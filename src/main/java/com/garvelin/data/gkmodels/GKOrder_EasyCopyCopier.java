/*
 * Copies the base and order fields of one GKOrder to another by plain assignment. The
 * trackingNumbers and trackingLinks arrays and predictedDeliveryDate are shared, not cloned, so
 * changing an element through one object shows in the other.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKOrder_EasyCopyCopier implements Copier<GKOrder> {
    @Override
    public void copy(GKOrder source, GKOrder target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.predictedDeliveryDate = source.predictedDeliveryDate;
        target.orderStatus = source.orderStatus;
        target.trackingNumbers = source.trackingNumbers;
        target.trackingLinks = source.trackingLinks;
        target.userDismissed = source.userDismissed;
    }
}
