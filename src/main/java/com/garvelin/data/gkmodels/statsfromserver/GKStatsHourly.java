/*
 * Hourly variant of the shared stats model, mapped to the table gkstatshourly. It adds no fields
 * of its own, so its constructor passes the holder, day count, type and identifier straight to the
 * superclass.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcelable;

import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@DatabaseTable(
   tableName = "gkstatshourly"
)
@EasyParcel
public class GKStatsHourly extends GKHourlyMonthlyOverallStats {
   public static final String GK_HOURLY_STATS_LOCATION = "hourly";
   public static final String TABLE_NAME = "gkstatshourly";
   public static final Parcelable.Creator<GKStatsHourly> CREATOR = Parcelables.getCreator(GKStatsHourly.class);

   public GKStatsHourly() {
   }

   public GKStatsHourly(GKStatsHourly.GKStatsHourlyGson gson, int dayCount, String type, int identifier) {
      super(gson, dayCount, type, identifier);
   }

   /**
    * Declared as a non-static inner class, so creating an instance needs an enclosing
    * GKStatsHourly.
    */
   public class GKStatsHourlyGson extends GKHourlyMonthlyOverallStatsGson {
   }
}
