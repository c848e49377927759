/*
 * Copies all fields of the shared patterns model from one instance to another by plain assignment,
 * overwriting every field of the target. Date fields are copied by reference, so both instances
 * then share the same Date objects, and a setTime on one shows in the other.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKPatternsObjectFromServer_EasyCopyCopier implements Copier<GKPatternsObjectFromServer> {
  @Override
  public void copy(GKPatternsObjectFromServer from, GKPatternsObjectFromServer to) {
    to.id = from.id;
    to.syncTimestamp = from.syncTimestamp;
    to.updatedAt = from.updatedAt;
    to.dataType = from.dataType;
    to.intervalStartDate = from.intervalStartDate;
    to.intervalEndDate = from.intervalEndDate;
    to.dateIntervalSpan = from.dateIntervalSpan;
    to.descriptiveStatement = from.descriptiveStatement;
    to.commentStatement = from.commentStatement;
    to.shortStatement = from.shortStatement;
    to.errorCode = from.errorCode;
    to.errorMessage = from.errorMessage;
    to.deepLink = from.deepLink;
    to.exceptionStatement = from.exceptionStatement;
    to.commentUrl = from.commentUrl;
  }
}
