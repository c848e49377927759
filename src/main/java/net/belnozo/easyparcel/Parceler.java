package net.belnozo.easyparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads the fields of one class, in a fixed order. getCreator is null for abstract types.
 */
public interface Parceler<T> {
    void readFromParcel(T object, Parcel in);

    void writeToParcel(T object, Parcel out, int flags);

    Parcelable.Creator<T> getCreator();
}
