/*
 * Copies every field of a summary statements model from one instance onto another by plain
 * assignment: the inherited patterns fields first, then detail, status, statusDetail and emoji.
 * Dates and strings are shared by reference rather than duplicated, so the target's Date objects
 * are the source's own.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKPatternsSummaryStatements_EasyCopyCopier implements Copier<GKPatternsSummaryStatements> {
  @Override
  public void copy(GKPatternsSummaryStatements from, GKPatternsSummaryStatements to) {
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
    to.detail = from.detail;
    to.status = from.status;
    to.statusDetail = from.statusDetail;
    to.emoji = from.emoji;
  }
}
