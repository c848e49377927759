/*
 * Copies every field of one GKPatternsTimeOfDay onto another by plain assignment, starting with
 * the inherited fields and ending with the time-of-day fields. Reference values such as the Date
 * fields end up shared, so changing a Date through the source also changes it on the target.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKPatternsTimeOfDay_EasyCopyCopier implements Copier<GKPatternsTimeOfDay> {
   @Override
   public void copy(GKPatternsTimeOfDay source, GKPatternsTimeOfDay target) {
      target.id = source.id;
      target.syncTimestamp = source.syncTimestamp;
      target.updatedAt = source.updatedAt;
      target.dataType = source.dataType;
      target.intervalStartDate = source.intervalStartDate;
      target.intervalEndDate = source.intervalEndDate;
      target.dateIntervalSpan = source.dateIntervalSpan;
      target.descriptiveStatement = source.descriptiveStatement;
      target.commentStatement = source.commentStatement;
      target.shortStatement = source.shortStatement;
      target.errorCode = source.errorCode;
      target.errorMessage = source.errorMessage;
      target.deepLink = source.deepLink;
      target.exceptionStatement = source.exceptionStatement;
      target.commentUrl = source.commentUrl;
      // The int fields rank, intervalStartTime and intervalEndTime are copied by value; the String
      // fields after them are shared references.
      target.rank = source.rank;
      target.intervalStartTime = source.intervalStartTime;
      target.intervalEndTime = source.intervalEndTime;
      target.rangeStart = source.rangeStart;
      target.rangeEnd = source.rangeEnd;
      target.detail = source.detail;
      target.bgType = source.bgType;
   }
}
