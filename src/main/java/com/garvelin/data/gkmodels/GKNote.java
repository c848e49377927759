/*
 * Models a note event stored in the notes table. It adds free-text comments, a bit mask of chosen
 * stock notes, an optional meter and a manual-entry flag to the inherited event fields. toGson and
 * getJsonElement both fill a GKNoteGson through getGsonFields, which first lets the superclass
 * copy the shared fields. The GKNoteGson constructor reverses this and resolves the meter through
 * a cache. getNoteText builds display text from the comments and the mask using a string-array
 * resource.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.strings.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKNote.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKNote extends GKEvent {

    public static final String TABLE_NAME = "notes";
    public static final String COMMENTS_FIELD_NAME = "comments";
    public static final String STOCK_NOTES_FIELD_NAME = "stock_notes";
    public static final Parcelable.Creator<GKNote> CREATOR = Parcelables.getCreator(GKNote.class);

    private static final String COMMENTS_JSON_NAME = "value";
    private static final String STOCK_NOTES_JSON_NAME = "stockNotes";

    @DatabaseField(columnName = COMMENTS_FIELD_NAME, canBeNull = false)
    public String comments;
    @DatabaseField(columnName = STOCK_NOTES_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Long stockNotes;
    @DatabaseField(columnName = "meterGuid", foreign = true, canBeNull = true)
    public GKMeter meter;
    @DatabaseField(columnName = "manuallyEnteredText", defaultValue = "false", canBeNull = false)
    public boolean manuallyEnteredText;

    /**
     * Sets comments and stockNotes to non-null defaults because both columns are declared
     * canBeNull = false.
     */
    public GKNote() {
        super();
        comments = "";
        stockNotes = 0L;
    }

    private GKNoteGson getGsonFields(Context context, GKNoteGson gson) {
        super.getGsonFields(gson);
        gson.comments = comments;
        gson.stockNotes = stockNotes;
        // Without a meter, meterGuid stays null, and Gson with default settings leaves null fields
        // out of the output.
        if (meter != null) {
            gson.meterGuid = meter.guid;
        }
        gson.manuallyEnteredText = manuallyEnteredText;
        return gson;
    }

    /**
     * Returns the text after the first "|". An input with no "|" splits into a one-element array,
     * so index 1 throws ArrayIndexOutOfBoundsException.
     */
    public static String getParsedStockNoteCommentText(String in){
        return in.split("\\|", 2)[1];
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKNoteGson gson = new GKNoteGson();
        getGsonFields(context, gson);
        return new Gson().toJsonTree(gson, GKNoteGson.class);
    }

    /**
     * Puts comments first, then each stock note whose bit is set, separated by ", ". For example,
     * comments "Late" with mask 6 (bits 1 and 2) gives "Late, " followed by the texts of the
     * second and third array entries.
     */
    public String getNoteText(Context context) {
        StringBuilder noteTextBuilder = new StringBuilder();
        int commaNum = 0;
        if(comments.length() != 0) { // Add comments at the beginning
            noteTextBuilder.append(comments);
            commaNum++;
        }

        // This local array shadows the stockNotes field, which is why the mask is read below as
        // this.stockNotes.
        String[] stockNotes = context.getResources().getStringArray(R.array.note_comments);
        int i = 0;
        for (String stockNote : stockNotes) {
            // Only the part after the first "|" of each entry is shown in the text.
            String[] vals = stockNote.split("\\|", 2);
            // Bit i selects the i-th array entry. Java takes a long shift distance modulo 64, so
            // entries past index 63 would reuse earlier bits.
            if ((this.stockNotes & (1L << i)) != 0) {
                if(commaNum > 0) {
                    noteTextBuilder.append(", ").append(vals[1]);
                }
                else {
                    noteTextBuilder.append(vals[1]);
                }
                commaNum++;
            }
            i++;
        }
        return noteTextBuilder.toString();
    }

    @Override
    public GKNoteGson toGson(Context context) {
        return getGsonFields(context, new GKNoteGson());
    }

    public class GKNoteGson extends GKEventGson implements Gsonable<GKNote> {

        @SerializedName(COMMENTS_JSON_NAME)
        public String comments;
        @SerializedName(STOCK_NOTES_JSON_NAME)
        public float stockNotes;
        @SerializedName("meterGuid")
        public String meterGuid;
        @SerializedName("manuallyEnteredText")
        public boolean manuallyEnteredText;

    }

    public GKNote(GKNoteGson gson, GKMeterForeignKeyUpdateCache meterCache) {
        super.fromGson(gson);
        // Null comments become "" so the non-null comments column rule still holds.
        if (gson.comments == null) {
            comments = "";
        } else {
            comments = gson.comments;
        }
        // The JSON carries the mask as a float, and the cast drops any fractional part.
        stockNotes = (long) gson.stockNotes;
        // Without a meterGuid the meter stays null; otherwise it is looked up through the meter
        // cache.
        if (gson.meterGuid != null) {
            meter = meterCache.getForGuid(gson.meterGuid);
        }
        this.manuallyEnteredText = gson.manuallyEnteredText;
    }
}
