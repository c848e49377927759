/*
 * Pairs a reading time in epoch milliseconds with a BG value and converts the pair between a
 * device reading, its JSON form, a Parcel and Java serialisation. Both fields are boxed, so either
 * can be null, and the JSON and Parcel conversions carry that null through. toGson and the
 * ReadingTimestampPairGson constructor are inverses over a timestamp string that DateUtil formats
 * and parses. writeToParcel and the Parcel constructor are inverses over two positional values.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.util.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

/**
 * One reading of a hypo event: its time (epoch milliseconds, GMT) and its BG value (internal unit).
 * Stored Java-serialised inside the hypo row; sent as ReadingTimestampPairGson.
 */
public class ReadingTimestampPair implements Parcelable, Serializable {

    /**
     * Keeps pairs that were already stored by Java serialisation readable. Changing this number
     * makes those stored bytes fail to deserialise.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Oldest first.
     */
    public static final Comparator<ReadingTimestampPair> READING_TIMESTAMP_COMPARATOR =
            (a, b) -> Long.compare(a.timestampGMT, b.timestampGMT);

    public static final Parcelable.Creator<ReadingTimestampPair> CREATOR = new Parcelable.Creator<ReadingTimestampPair>() {
        @Override
        public ReadingTimestampPair createFromParcel(Parcel parcel) {
            return new ReadingTimestampPair(parcel);
        }

        @Override
        public ReadingTimestampPair[] newArray(int size) {
            return new ReadingTimestampPair[size];
        }
    };

    public Long timestampGMT;
    public Integer bg;

    public ReadingTimestampPair(GKReadingEntry reading) {
        timestampGMT = reading.getTimestamp().getTime();
        bg = reading.getBgValue();
    }

    public ReadingTimestampPair(ReadingTimestampPairGson gson) {
        Date timestamp = DateUtil.parseDateFromISO8601GmtString(gson.timestamp);
        // When DateUtil gives null, timestampGMT stays null instead of failing on getTime().
        timestampGMT = timestamp != null ? timestamp.getTime() : null;
        bg = gson.bg;
    }

    public ReadingTimestampPair(Parcel parcel) {
        // Reads the two values in the order writeToParcel wrote them. readValue returns null for a
        // value that was written as null.
        timestampGMT = (Long) parcel.readValue(Long.class.getClassLoader());
        bg = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    public ReadingTimestampPairGson toGson() {
        ReadingTimestampPairGson gson = new ReadingTimestampPairGson();
        // A null time stays null in the JSON instead of being formatted.
        gson.timestamp = timestampGMT != null ? DateUtil.formatDateAsISO8601GmtString(new Date(timestampGMT)) : null;
        gson.bg = bg;
        return gson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(timestampGMT);
        dest.writeValue(bg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReadingTimestampPair)) return false;
        ReadingTimestampPair other = (ReadingTimestampPair) o;
        // The comparison handles nulls: two pairs that both have a null time and equal bg are
        // equal. hashCode uses the same two fields, so pairs behave consistently as set members
        // and map keys.
        return Objects.equals(timestampGMT, other.timestampGMT) && Objects.equals(bg, other.bg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestampGMT, bg);
    }

    public static class ReadingTimestampPairGson {
        @SerializedName("timestamp")
        public String timestamp;
        @SerializedName("bg")
        public Integer bg;
    }
}
