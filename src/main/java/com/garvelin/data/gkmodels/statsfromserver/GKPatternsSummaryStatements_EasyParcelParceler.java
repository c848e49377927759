/*
 * Turns a GKPatternsSummaryStatements into an Android Parcel and rebuilds it, one field at a time,
 * in a single fixed order that writeToParcel and readFromParcel must share exactly. Each nullable
 * Date or Integer field is written as a one-byte presence flag (1 present, 0 null), and its value
 * follows only when the flag is 1. Strings go through writeString and readString, which carry null
 * on their own. The nested creator, handed out by getCreator, makes an empty instance and passes
 * it with the parcel to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatternsSummaryStatements_EasyParcelParceler implements Parceler<GKPatternsSummaryStatements> {
   /**
    * A single stateless creator instance, built once and returned by every getCreator call.
    */
   private static final GKPatternsSummaryStatementsCreator CREATOR = new GKPatternsSummaryStatementsCreator();

   @Override
   public void writeToParcel(GKPatternsSummaryStatements statements, Parcel parcel, int flags) {
      // id goes first, and readFromParcel reads it first too; moving any write here without moving
      // the matching read makes every later field read misaligned bytes.
      parcel.writeString(statements.id);
      byte syncTimestampFlag;
      if(statements.syncTimestamp != null) {
         syncTimestampFlag = 1;
      } else {
         syncTimestampFlag = 0;
      }

      // With a null syncTimestamp only the byte 0 is written and no long follows, so the reader
      // must check this flag before it reads a value.
      parcel.writeByte((byte)syncTimestampFlag);
      if(statements.syncTimestamp != null) {
         // The Date is stored as epoch milliseconds from getTime, and the reader rebuilds it with
         // new Date(long).
         parcel.writeLong(statements.syncTimestamp.getTime());
      }

      byte updatedAtFlag;
      if(statements.updatedAt != null) {
         updatedAtFlag = 1;
      } else {
         updatedAtFlag = 0;
      }

      parcel.writeByte((byte)updatedAtFlag);
      if(statements.updatedAt != null) {
         parcel.writeLong(statements.updatedAt.getTime());
      }

      parcel.writeString(statements.dataType);
      byte intervalStartDateFlag;
      if(statements.intervalStartDate != null) {
         intervalStartDateFlag = 1;
      } else {
         intervalStartDateFlag = 0;
      }

      parcel.writeByte((byte)intervalStartDateFlag);
      if(statements.intervalStartDate != null) {
         parcel.writeLong(statements.intervalStartDate.getTime());
      }

      byte intervalEndDateFlag;
      if(statements.intervalEndDate != null) {
         intervalEndDateFlag = 1;
      } else {
         intervalEndDateFlag = 0;
      }

      parcel.writeByte((byte)intervalEndDateFlag);
      if(statements.intervalEndDate != null) {
         parcel.writeLong(statements.intervalEndDate.getTime());
      }

      byte dateIntervalSpanFlag;
      if(statements.dateIntervalSpan != null) {
         dateIntervalSpanFlag = 1;
      } else {
         dateIntervalSpanFlag = 0;
      }

      parcel.writeByte((byte)dateIntervalSpanFlag);
      if(statements.dateIntervalSpan != null) {
         // The Integer is unboxed to a plain int here, and the reader wraps it again with
         // Integer.valueOf.
         parcel.writeInt(statements.dateIntervalSpan.intValue());
      }

      parcel.writeString(statements.descriptiveStatement);
      parcel.writeString(statements.commentStatement);
      parcel.writeString(statements.shortStatement);
      byte errorCodeFlag;
      if(statements.errorCode != null) {
         errorCodeFlag = 1;
      } else {
         errorCodeFlag = 0;
      }

      parcel.writeByte((byte)errorCodeFlag);
      if(statements.errorCode != null) {
         parcel.writeInt(statements.errorCode.intValue());
      }

      parcel.writeString(statements.errorMessage);
      parcel.writeString(statements.deepLink);
      parcel.writeString(statements.exceptionStatement);
      parcel.writeString(statements.commentUrl);
      parcel.writeString(statements.detail);
      parcel.writeString(statements.status);
      parcel.writeString(statements.statusDetail);
      // emoji is the last value written, and readFromParcel stops after reading the same field.
      parcel.writeString(statements.emoji);
   }

   @Override
   public void readFromParcel(GKPatternsSummaryStatements statements, Parcel parcel) {
      statements.id = parcel.readString();
      // Only a byte equal to 1 counts as present; any other byte sets the field to null and leaves
      // the next long unread.
      if(parcel.readByte() == 1) {
         statements.syncTimestamp = new Date(parcel.readLong());
      } else {
         statements.syncTimestamp = null;
      }

      if(parcel.readByte() == 1) {
         statements.updatedAt = new Date(parcel.readLong());
      } else {
         statements.updatedAt = null;
      }

      statements.dataType = parcel.readString();
      if(parcel.readByte() == 1) {
         statements.intervalStartDate = new Date(parcel.readLong());
      } else {
         statements.intervalStartDate = null;
      }

      if(parcel.readByte() == 1) {
         statements.intervalEndDate = new Date(parcel.readLong());
      } else {
         statements.intervalEndDate = null;
      }

      if(parcel.readByte() == 1) {
         statements.dateIntervalSpan = Integer.valueOf(parcel.readInt());
      } else {
         statements.dateIntervalSpan = null;
      }

      statements.descriptiveStatement = parcel.readString();
      statements.commentStatement = parcel.readString();
      statements.shortStatement = parcel.readString();
      if(parcel.readByte() == 1) {
         statements.errorCode = Integer.valueOf(parcel.readInt());
      } else {
         statements.errorCode = null;
      }

      statements.errorMessage = parcel.readString();
      statements.deepLink = parcel.readString();
      statements.exceptionStatement = parcel.readString();
      statements.commentUrl = parcel.readString();
      statements.detail = parcel.readString();
      statements.status = parcel.readString();
      statements.statusDetail = parcel.readString();
      statements.emoji = parcel.readString();
   }

   @Override
   public Parcelable.Creator<GKPatternsSummaryStatements> getCreator() {
      return CREATOR;
   }

   private static class GKPatternsSummaryStatementsCreator implements Parcelable.Creator<GKPatternsSummaryStatements> {
      private GKPatternsSummaryStatementsCreator() {
      }

      @Override
      public GKPatternsSummaryStatements createFromParcel(Parcel parcel) {
         // Starts from the no-argument constructor, so every field value comes from the parcel and
         // none from constructor logic.
         GKPatternsSummaryStatements statements = new GKPatternsSummaryStatements();
         Parcelables.readFromParcel(statements, parcel);
         return statements;
      }

      @Override
      public GKPatternsSummaryStatements[] newArray(int size) {
         // Returns an array of the requested size with every slot null, as Parcelable.Creator
         // expects for typed arrays.
         return new GKPatternsSummaryStatements[size];
      }
   }
}
