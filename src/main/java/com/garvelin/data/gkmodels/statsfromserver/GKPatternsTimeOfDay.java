/*
 * Models one time-of-day pattern entry from the server, stored in the ORMLite table
 * gkpatternstimeofday and converted to and from a Gson holder. The constructor that takes a
 * GKPatternsTimeOfDayGson lets the superclass read the shared fields first, then copies rank, the
 * two interval times, the range bounds, detail and bgType. getJsonElement runs the other way: it
 * fills a fresh holder through getGsonFields and serializes it with Gson. The holder keeps its
 * fields private and exposes them only through static accessors. TimeOfDayBgType maps its two
 * constants to lowercase strings.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.content.Context;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@DatabaseTable(
   tableName = "gkpatternstimeofday"
)
@EasyParcel
public class GKPatternsTimeOfDay extends GKPatternsObjectFromServer {
   /**
    * The private constants repeat the literal columnName values used in the annotations below, so
    * renaming a column means changing both places.
    */
   private static final String BG_TYPE_NAME = "bgType";
   private static final String DETAIL_NAME = "detail";
   public static final String GK_PATTERNS_RANK = "rank";
   public static final String GK_PATTERNS_TIME_OF_DAY_LOCATION = "time_of_days";
   public static final String GK_PATTERNS_TIME_OF_DAY_NAME = "timeOfDays";
   private static final String INTERVAL_END_TIME_NAME = "intervalEndTime";
   private static final String INTERVAL_START_TIME_NAME = "intervalStartTime";
   private static final String RANGE_END_NAME = "rangeEnd";
   private static final String RANGE_START_NAME = "rangeStart";
   public static final String TABLE_NAME = "gkpatternstimeofday";
   /**
    * Android reads a public static CREATOR field when it rebuilds an object from a parcel; this
    * one is obtained from Parcelables for this class.
    */
   public static final Parcelable.Creator<GKPatternsTimeOfDay> CREATOR = Parcelables.getCreator(GKPatternsTimeOfDay.class);
   @DatabaseField(
      columnName = "bgType"
   )
   public String bgType;
   @DatabaseField(
      columnName = "detail"
   )
   public String detail;
   /**
    * Being primitive ints, intervalEndTime, intervalStartTime and rank default to 0, so a stored 0
    * can't be told apart from a value that was never set.
    */
   @DatabaseField(
      columnName = "intervalEndTime"
   )
   public int intervalEndTime;
   @DatabaseField(
      columnName = "intervalStartTime"
   )
   public int intervalStartTime;
   @DatabaseField(
      columnName = "rangeEnd"
   )
   public String rangeEnd;
   @DatabaseField(
      columnName = "rangeStart"
   )
   public String rangeStart;
   @DatabaseField(
      columnName = "rank"
   )
   public int rank;

   /**
    * Calls the superclass first, so the inherited fields land in the same holder before the seven
    * fields of this class are added. The cast assumes the superclass returns a
    * GKPatternsTimeOfDayGson, which holds when it hands back the holder it was given. The filled
    * holder is returned.
    */
   protected GKPatternsTimeOfDay.GKPatternsTimeOfDayGson getGsonFields(Context context, GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
      gson = (GKPatternsTimeOfDay.GKPatternsTimeOfDayGson)super.getGsonFields(context, gson);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setRank(gson, this.rank);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setIntervalStartTime(gson, this.intervalStartTime);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setIntervalEndTime(gson, this.intervalEndTime);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setRangeStart(gson, this.rangeStart);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setRangeEnd(gson, this.rangeEnd);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setDetail(gson, this.detail);
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.setBgType(gson, this.bgType);
      return gson;
   }

   @Override
   public JsonElement getJsonElement(Context context) {
      GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson = new GKPatternsTimeOfDay.GKPatternsTimeOfDayGson();
      // The return value is ignored because getGsonFields fills the holder in place.
      this.getGsonFields(context, gson);
      // Passing the holder class tells Gson which declared fields to serialize, including the ones
      // inherited from the superclass holder.
      return (new Gson()).toJsonTree(gson, GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.class);
   }

   /**
    * An empty constructor is required by ORMLite, and the parcel creator uses it to build the
    * instance it then fills.
    */
   public GKPatternsTimeOfDay() {
   }

   public GKPatternsTimeOfDay(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
      // The superclass reads its shared fields from the holder before this class copies its own
      // seven.
      super(gson);
      this.rank = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getRank(gson);
      this.intervalStartTime = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getIntervalStartTime(gson);
      this.intervalEndTime = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getIntervalEndTime(gson);
      this.rangeStart = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getRangeStart(gson);
      this.rangeEnd = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getRangeEnd(gson);
      this.detail = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getDetail(gson);
      this.bgType = GKPatternsTimeOfDay.GKPatternsTimeOfDayGson.getBgType(gson);
   }

   /**
    * Gson reads and writes these private fields by reflection, so their names become the JSON
    * keys. The package-private static accessors below let the outer class move values in and out
    * without public getters.
    */
   public static class GKPatternsTimeOfDayGson extends GKPatternsObjectFromServer.GKPatternsObjectFromServerGson {
      private String bgType;
      private String detail;
      private int intervalEndTime;
      private int intervalStartTime;
      private String rangeEnd;
      private String rangeStart;
      private int rank;

      static String getBgType(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.bgType;
      }

      static String getDetail(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.detail;
      }

      static int getIntervalEndTime(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.intervalEndTime;
      }

      static int getIntervalStartTime(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.intervalStartTime;
      }

      static String getRangeEnd(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.rangeEnd;
      }

      static String getRangeStart(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.rangeStart;
      }

      static int getRank(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson) {
         return gson.rank;
      }

      static void setBgType(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, String bgType) {
         gson.bgType = bgType;
      }

      static void setDetail(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, String detail) {
         gson.detail = detail;
      }

      static void setIntervalEndTime(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, int intervalEndTime) {
         gson.intervalEndTime = intervalEndTime;
      }

      static void setIntervalStartTime(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, int intervalStartTime) {
         gson.intervalStartTime = intervalStartTime;
      }

      static void setRangeEnd(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, String rangeEnd) {
         gson.rangeEnd = rangeEnd;
      }

      static void setRangeStart(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, String rangeStart) {
         gson.rangeStart = rangeStart;
      }

      static void setRank(GKPatternsTimeOfDay.GKPatternsTimeOfDayGson gson, int rank) {
         gson.rank = rank;
      }
   }

   /**
    * Its toString returns the lowercase text ("hypo" or "hyper"), while name() still returns HYPO
    * or HYPER. The bgType field is held as a plain String.
    */
   public static enum TimeOfDayBgType {
      HYPO("hypo"),
      HYPER("hyper");

      private final String name;

      private TimeOfDayBgType(String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return this.name;
      }
   }
}
