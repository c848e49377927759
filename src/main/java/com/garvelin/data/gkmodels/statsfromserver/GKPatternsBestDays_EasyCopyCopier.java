/*
 * Copies a GKPatternsBestDays into another by assignment. It copies the fields inherited from
 * GKPatternsObjectFromServer first and then bestDays and superlativeStatement. bestDays is copied
 * as its stored delimited string, so the list form is rebuilt only when getBestDays splits it.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKPatternsBestDays_EasyCopyCopier implements Copier<GKPatternsBestDays> {
  public void copy(GKPatternsBestDays s, GKPatternsBestDays t) {
    t.id = s.id;
    t.syncTimestamp = s.syncTimestamp;
    t.updatedAt = s.updatedAt;
    t.dataType = s.dataType;
    t.intervalStartDate = s.intervalStartDate;
    t.intervalEndDate = s.intervalEndDate;
    t.dateIntervalSpan = s.dateIntervalSpan;
    t.descriptiveStatement = s.descriptiveStatement;
    t.commentStatement = s.commentStatement;
    t.shortStatement = s.shortStatement;
    t.errorCode = s.errorCode;
    t.errorMessage = s.errorMessage;
    t.deepLink = s.deepLink;
    t.exceptionStatement = s.exceptionStatement;
    t.commentUrl = s.commentUrl;
    t.bestDays = s.bestDays;
    t.superlativeStatement = s.superlativeStatement;
  }
}
