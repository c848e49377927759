/*
 * Concrete patterns model holding summary statements, stored in its own ORMLite table and
 * exportable as JSON. On top of the base fields it adds detail, status, statusDetail and emoji.
 * The constructor reads these from a GKPatternsSummaryStatementsGson, and getGsonFields writes
 * them back after first letting the base class fill the shared fields. getJsonElement builds a
 * fresh holder, fills it and converts it with Gson. The nested enums give the string values of
 * status, detail and emoji, along with sort ranks for status and detail.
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
@EasyParcel
@DatabaseTable(tableName = GKPatternsSummaryStatements.TABLE_NAME)
public class GKPatternsSummaryStatements extends
        GKPatternsObjectFromServer {
    public static final String GK_PATTERNS_SUMMARY_STATEMENTS_LOCATION =
            "summary_statements";

    public static final String GK_PATTERNS_SUMMARY_STATEMENTS_NAME =
            "summaryStatements";

    // DB Constants
    public static final String EMOJI_FIELD_NAME = "emoji";

    //JSON Fields
    private static final String
            DETAIL_NAME = "detail",
            STATUS_NAME = "status",
            STATUS_DETAIL_NAME = "statusDetail";

    public static final String TABLE_NAME = "GKPatternsSummaryStatements";

    /**
     * These four subtype columns are all nullable, unlike several base columns.
     */
    @DatabaseField(columnName = DETAIL_NAME)
    public String detail;

    @DatabaseField(columnName = STATUS_NAME)
    public String status;

    @DatabaseField(columnName = STATUS_DETAIL_NAME)
    public String statusDetail;

    @DatabaseField(columnName = EMOJI_FIELD_NAME)
    public String emoji;

    public static final Parcelable.Creator<GKPatternsSummaryStatements> CREATOR = Parcelables.getCreator(GKPatternsSummaryStatements.class);

    /**
     * The holder fields are private and reached only through static accessors. Gson still reads
     * and writes private fields by reflection, so they appear in the JSON under their field names.
     */
    public static class GKPatternsSummaryStatementsGson extends GKPatternsObjectFromServerGson {
        private String detail;
        private String status;
        private String statusDetail;
        private String emoji;

        @SuppressWarnings("unused")
        static String getDetail(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson) {
            return gkPatternsSummaryStatementsGson.detail;
        }

        @SuppressWarnings("unused")
        static void setDetail(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson,
                              String detail) {
            gkPatternsSummaryStatementsGson.detail = detail;
        }

        @SuppressWarnings("unused")
        static String getStatus(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson) {
            return gkPatternsSummaryStatementsGson.status;
        }

        @SuppressWarnings("unused")
        static void setStatus(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson,
                                String status) {
            gkPatternsSummaryStatementsGson.status = status;
        }

        @SuppressWarnings("unused")
        static String getStatusDetail(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson) {
            return gkPatternsSummaryStatementsGson.statusDetail;
        }

        @SuppressWarnings("unused")
        static void setStatusDetail(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson,
                                        String statusDetail) {
            gkPatternsSummaryStatementsGson.statusDetail = statusDetail;
        }

        @SuppressWarnings("unused")
        static String getEmoji(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson) {
            return gkPatternsSummaryStatementsGson.emoji;
        }

        @SuppressWarnings("unused")
        static void setEmoji(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson,
                                           String emoji) {
            gkPatternsSummaryStatementsGson.emoji = emoji;
        }
    }

    /**
     * Overloads rather than overrides the base getGsonFields, because the parameter type differs.
     * Callers get this version only when they pass a GKPatternsSummaryStatementsGson.
     */
    protected GKPatternsSummaryStatementsGson getGsonFields(Context context,
                                                            GKPatternsSummaryStatementsGson
                                                                    gkPatternsSummaryStatementsGson) {
        // The cast cannot fail, because the base method returns the very holder it was passed.
        gkPatternsSummaryStatementsGson = (GKPatternsSummaryStatementsGson) super.getGsonFields(context,
                gkPatternsSummaryStatementsGson);

        // DB fields.
        GKPatternsSummaryStatementsGson.setDetail(gkPatternsSummaryStatementsGson, this.detail);
        GKPatternsSummaryStatementsGson.setStatus(gkPatternsSummaryStatementsGson, this.status);
        GKPatternsSummaryStatementsGson.setStatusDetail(gkPatternsSummaryStatementsGson,
                this.statusDetail);
        GKPatternsSummaryStatementsGson.setEmoji(gkPatternsSummaryStatementsGson,
                this.emoji);

        return gkPatternsSummaryStatementsGson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // Creates a new holder on every call, so repeated calls share no state. Fields the holder
        // leaves null are dropped from the tree, since Gson omits nulls by default.
        GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson =
                new GKPatternsSummaryStatementsGson();
        this.getGsonFields(context, gkPatternsSummaryStatementsGson);
        return new Gson().toJsonTree(gkPatternsSummaryStatementsGson, GKPatternsSummaryStatementsGson.class);
    }

    /**
     * The base constructor runs first and parses the shared fields. This one then copies the four
     * subtype strings as they are, with no check against the enum values.
     */
    public GKPatternsSummaryStatements(GKPatternsSummaryStatementsGson gkPatternsSummaryStatementsGson){
        super(gkPatternsSummaryStatementsGson);
        this.detail = GKPatternsSummaryStatementsGson.getDetail(gkPatternsSummaryStatementsGson);
        this.status = GKPatternsSummaryStatementsGson.getStatus(gkPatternsSummaryStatementsGson);
        this.statusDetail =
                GKPatternsSummaryStatementsGson.getStatusDetail(gkPatternsSummaryStatementsGson);
        this.emoji = GKPatternsSummaryStatementsGson.getEmoji(gkPatternsSummaryStatementsGson);
    }

    /**
     * Empty instance for ORMLite to fill from a row.
     */
    public GKPatternsSummaryStatements(){ super(); }

    /**
     * Status strings with sort ranks. toString returns the wire form, so IMPROVING prints as
     * improving, not IMPROVING.
     */
    public enum SummaryStatementsStatus {
        SIGNIFICANT_IMPROVEMENT("significant_improvement"),
        IMPROVING("improving"),
        REGRESSING("regressing"),
        NO_CHANGE("no_change"),
        CHANGE_NA("change_NA");

        private final String mName;

        SummaryStatementsStatus(String s) { mName = s; }
        public String toString() { return this.mName; }

        /**
         * Ranks a status string for sorting.
         * @param statsStatus the status string
         * @return 5 for significant improvement, 4 for regressing, 3 for improving, 2 for no change, 1 otherwise.
         */
        public static int getComparisonValue(String statsStatus) {
            // statsStatus must be non-null, since equals is called on it. Matching is exact and
            // case-sensitive, and the ranks do not follow declaration order: regressing outranks
            // improving. For example, change_NA and any unknown string such as Improving both fall
            // to 1.
            if (statsStatus.equals(SIGNIFICANT_IMPROVEMENT.toString())) { return 5; }
            else if (statsStatus.equals(REGRESSING.toString())) { return 4; }
            else if (statsStatus.equals(IMPROVING.toString())) { return 3; }
            else if (statsStatus.equals(NO_CHANGE.toString())) { return 2; }
            else { return 1; }
        }
    }

    /**
     * Detail strings. As with status, toString gives the lower-case wire value, such as in_range.
     */
    public enum SummaryStatementsDetail {
        HYPO("hypo"),
        HYPER("hyper"),
        IN_RANGE("in_range"),
        MEAN("mean");

        private final String mName;

        SummaryStatementsDetail(String s) { mName = s; }
        public String toString() { return this.mName; }

        /**
         * Ranks a detail string for sorting.
         * @param statsDetail the detail string
         * @return 4 for hyper, 3 for hypo, 2 for in range, 1 otherwise.
         */
        public static int getComparisonValue(String statsDetail) {
            // statsDetail must be non-null. mean has no branch of its own and ranks 1 along with
            // unknown strings, so MEAN's own string mean yields 1.
            if (statsDetail.equals(HYPER.toString())) { return 4; }
            else if (statsDetail.equals(HYPO.toString())) { return 3; }
            else if (statsDetail.equals(IN_RANGE.toString())) { return 2; }
            else { return 1; }
        }
    }

    /**
     * Emoji strings. Unlike the other two enums, they have no sort rank.
     */
    public enum SummaryStatementsEmoji {
        GOOD("good"),
        GREAT("great"),
        BAD("bad"),
        NEUTRAL("neutral");

        private final String mName;

        SummaryStatementsEmoji(String s) { mName = s; }
        public String toString() { return this.mName; }
    }
}
