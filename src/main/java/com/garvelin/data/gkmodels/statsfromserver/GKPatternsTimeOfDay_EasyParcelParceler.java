/*
 * Turns a GKPatternsTimeOfDay into an Android Parcel and rebuilds it, one field at a time, in a
 * single fixed order shared by both directions. The inherited fields come first, using the same
 * order and presence-flag scheme as the summary-statements parceler: a byte 1 or 0 before each
 * nullable Date or Integer. The seven fields of this class follow. The nested creator builds an
 * empty instance and passes it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatternsTimeOfDay_EasyParcelParceler implements Parceler<GKPatternsTimeOfDay> {
   /**
    * A single stateless creator instance, shared by every getCreator call.
    */
   private static final GKPatternsTimeOfDayCreator CREATOR = new GKPatternsTimeOfDayCreator();

   @Override
   public void writeToParcel(GKPatternsTimeOfDay day, Parcel parcel, int flags) {
      // The shared fields keep their order from id through commentUrl; readFromParcel must read
      // them in the same order for the bytes to line up.
      parcel.writeString(day.id);
      byte syncTimestampFlag;
      if(day.syncTimestamp != null) {
         syncTimestampFlag = 1;
      } else {
         syncTimestampFlag = 0;
      }

      // With a null syncTimestamp only the byte 0 is written, and no long follows.
      parcel.writeByte((byte)syncTimestampFlag);
      if(day.syncTimestamp != null) {
         parcel.writeLong(day.syncTimestamp.getTime());
      }

      byte updatedAtFlag;
      if(day.updatedAt != null) {
         updatedAtFlag = 1;
      } else {
         updatedAtFlag = 0;
      }

      parcel.writeByte((byte)updatedAtFlag);
      if(day.updatedAt != null) {
         parcel.writeLong(day.updatedAt.getTime());
      }

      parcel.writeString(day.dataType);
      byte intervalStartDateFlag;
      if(day.intervalStartDate != null) {
         intervalStartDateFlag = 1;
      } else {
         intervalStartDateFlag = 0;
      }

      parcel.writeByte((byte)intervalStartDateFlag);
      if(day.intervalStartDate != null) {
         parcel.writeLong(day.intervalStartDate.getTime());
      }

      byte intervalEndDateFlag;
      if(day.intervalEndDate != null) {
         intervalEndDateFlag = 1;
      } else {
         intervalEndDateFlag = 0;
      }

      parcel.writeByte((byte)intervalEndDateFlag);
      if(day.intervalEndDate != null) {
         parcel.writeLong(day.intervalEndDate.getTime());
      }

      byte dateIntervalSpanFlag;
      if(day.dateIntervalSpan != null) {
         dateIntervalSpanFlag = 1;
      } else {
         dateIntervalSpanFlag = 0;
      }

      parcel.writeByte((byte)dateIntervalSpanFlag);
      if(day.dateIntervalSpan != null) {
         // The Integer is written unboxed as an int, and the reader boxes it again with
         // Integer.valueOf.
         parcel.writeInt(day.dateIntervalSpan.intValue());
      }

      parcel.writeString(day.descriptiveStatement);
      parcel.writeString(day.commentStatement);
      parcel.writeString(day.shortStatement);
      byte errorCodeFlag;
      if(day.errorCode != null) {
         errorCodeFlag = 1;
      } else {
         errorCodeFlag = 0;
      }

      parcel.writeByte((byte)errorCodeFlag);
      if(day.errorCode != null) {
         parcel.writeInt(day.errorCode.intValue());
      }

      parcel.writeString(day.errorMessage);
      parcel.writeString(day.deepLink);
      parcel.writeString(day.exceptionStatement);
      parcel.writeString(day.commentUrl);
      // rank and the two interval times are primitive ints, so they are written directly with no
      // presence flag.
      parcel.writeInt(day.rank);
      parcel.writeInt(day.intervalStartTime);
      parcel.writeInt(day.intervalEndTime);
      parcel.writeString(day.rangeStart);
      parcel.writeString(day.rangeEnd);
      parcel.writeString(day.detail);
      // bgType is the last value written, matching the last read in readFromParcel.
      parcel.writeString(day.bgType);
   }

   @Override
   public void readFromParcel(GKPatternsTimeOfDay day, Parcel parcel) {
      day.id = parcel.readString();
      // Only a flag byte of exactly 1 makes the reader consume a long; otherwise the field becomes
      // null.
      if(parcel.readByte() == 1) {
         day.syncTimestamp = new Date(parcel.readLong());
      } else {
         day.syncTimestamp = null;
      }

      if(parcel.readByte() == 1) {
         day.updatedAt = new Date(parcel.readLong());
      } else {
         day.updatedAt = null;
      }

      day.dataType = parcel.readString();
      if(parcel.readByte() == 1) {
         day.intervalStartDate = new Date(parcel.readLong());
      } else {
         day.intervalStartDate = null;
      }

      if(parcel.readByte() == 1) {
         day.intervalEndDate = new Date(parcel.readLong());
      } else {
         day.intervalEndDate = null;
      }

      if(parcel.readByte() == 1) {
         day.dateIntervalSpan = Integer.valueOf(parcel.readInt());
      } else {
         day.dateIntervalSpan = null;
      }

      day.descriptiveStatement = parcel.readString();
      day.commentStatement = parcel.readString();
      day.shortStatement = parcel.readString();
      if(parcel.readByte() == 1) {
         day.errorCode = Integer.valueOf(parcel.readInt());
      } else {
         day.errorCode = null;
      }

      day.errorMessage = parcel.readString();
      day.deepLink = parcel.readString();
      day.exceptionStatement = parcel.readString();
      day.commentUrl = parcel.readString();
      // The three ints are read in the order they were written (rank, intervalStartTime,
      // intervalEndTime); swapping any two would silently exchange their values.
      day.rank = parcel.readInt();
      day.intervalStartTime = parcel.readInt();
      day.intervalEndTime = parcel.readInt();
      day.rangeStart = parcel.readString();
      day.rangeEnd = parcel.readString();
      day.detail = parcel.readString();
      day.bgType = parcel.readString();
   }

   @Override
   public Parcelable.Creator<GKPatternsTimeOfDay> getCreator() {
      return CREATOR;
   }

   private static class GKPatternsTimeOfDayCreator implements Parcelable.Creator<GKPatternsTimeOfDay> {
      private GKPatternsTimeOfDayCreator() {
      }

      @Override
      public GKPatternsTimeOfDay createFromParcel(Parcel parcel) {
         // Starts from the no-argument constructor, so every field value comes from the parcel.
         GKPatternsTimeOfDay day = new GKPatternsTimeOfDay();
         Parcelables.readFromParcel(day, parcel);
         return day;
      }

      @Override
      public GKPatternsTimeOfDay[] newArray(int size) {
         // Returns an array of the requested size with every slot null.
         return new GKPatternsTimeOfDay[size];
      }
   }
}
