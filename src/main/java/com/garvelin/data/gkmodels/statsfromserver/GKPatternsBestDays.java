/*
 * Stores server-computed best-days pattern results as an ORMLite row. The best-day list is kept in
 * one text column, bestDays, with each entry followed by DELIMITER. The constructor that takes a
 * Gson object flattens the list into that string. getJsonElement goes the other way: getGsonFields
 * splits the string back into a list, fills a fresh Gson object and serializes it. A null list
 * maps to a null column and back, and an entry that itself contains DELIMITER would come back as
 * two entries.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.content.Context;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKPatternsBestDays.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPatternsBestDays extends GKPatternsObjectFromServer {
  public static final Parcelable.Creator<GKPatternsBestDays> CREATOR = Parcelables.getCreator(GKPatternsBestDays.class);

  public static final String TABLE_NAME = "gkpatternsbestdays";
  public static final String GK_PATTERNS_BESTDAYS_NAME = "bestDays";
  public static final String GK_PATTERNS_BESTDAYS_STATS_LOCATION = "best_days";
  private static final String SUPERLATIVE_STATEMENT_NAME = "superlativeStatement";
  /**
   * Entries must not contain this sequence. It includes the regex metacharacters ^ and ., so
   * splitting has to quote it.
   */
  private static final String DELIMITER = "=^._.^=";

  @DatabaseField(columnName = GK_PATTERNS_BESTDAYS_NAME)
  public String bestDays;

  @DatabaseField(columnName = SUPERLATIVE_STATEMENT_NAME)
  public String superlativeStatement;

  public GKPatternsBestDays() {
    // ORM default constructor
  }

  /**
   * This returns null when the column is null, which lets the absence of best days survive the
   * round trip.
   */
  private List<String> getBestDays() {
    if (bestDays == null) {
      return null;
    }
    List<String> bestDaysList = new ArrayList<>();
    // With limit -1, split keeps the trailing empty piece after the final delimiter, and the loop
    // below drops exactly that piece. For example, "Mon=^._.^=Tue=^._.^=" splits into
    // ["Mon","Tue",""] and yields [Mon, Tue]. The empty string "" splits into [""] and yields an
    // empty list.
    String[] list = bestDays.split(Pattern.quote(DELIMITER), -1);
    for (int i = 0; i < list.length - 1; i++) {
      bestDaysList.add(list[i]);
    }
    return bestDaysList;
  }

  // Joins the entries into one string, each entry followed by DELIMITER
  private String listToDelimitedString(List<String> list) {
    final StringBuilder sb = new StringBuilder();
    for (String s : list) {
      sb.append(s).append(DELIMITER);
    }
    return sb.toString();
  }

  /**
   * The cast requires super.getGsonFields to return a GKPatternsBestDaysGson, or a
   * ClassCastException is thrown. The superclass fills the shared fields first, and this method
   * then adds the two best-days values.
   */
  protected GKPatternsBestDaysGson getGsonFields(Context context, GKPatternsBestDaysGson gkPatternsBestDaysGson) {
    GKPatternsBestDaysGson gsonFields = (GKPatternsBestDaysGson) super.getGsonFields(context, gkPatternsBestDaysGson);
    gsonFields.setBestDays(getBestDays());
    gsonFields.setSuperlativeStatement(superlativeStatement);
    return gsonFields;
  }

  // Serializes this object to JSON through its Gson model
  @Override
  public JsonElement getJsonElement(Context context) {
    GKPatternsBestDaysGson gkPatternsBestDaysGson = new GKPatternsBestDaysGson();
    getGsonFields(context, gkPatternsBestDaysGson);
    // The explicit GKPatternsBestDaysGson type makes Gson include the subclass fields when it
    // builds the tree.
    return new Gson().toJsonTree(gkPatternsBestDaysGson, GKPatternsBestDaysGson.class);
  }

  public GKPatternsBestDays(GKPatternsBestDaysGson gson) {
    super(gson);
    // For example, a list [Mon, Tue] is stored as "Mon=^._.^=Tue=^._.^=" and an empty list as "",
    // while a null list stays null.
    bestDays = gson.getBestDays() != null ? listToDelimitedString(gson.getBestDays()) : null;
    superlativeStatement = gson.getSuperlativeStatement();
  }

  /**
   * Gson fills these private fields through reflection. The private accessors can still be called
   * from the outer class because this class is nested in it.
   */
  public static class GKPatternsBestDaysGson extends GKPatternsObjectFromServer.GKPatternsObjectFromServerGson {

    private List<String> bestDays;
    private String superlativeStatement;

    private List<String> getBestDays() {
      return bestDays;
    }

    private String getSuperlativeStatement() {
      return superlativeStatement;
    }

    private void setBestDays(List<String> bestDays) {
      this.bestDays = bestDays;
    }

    private void setSuperlativeStatement(String superlativeStatement) {
      this.superlativeStatement = superlativeStatement;
    }
  }
}
