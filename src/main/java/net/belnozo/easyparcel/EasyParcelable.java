package net.belnozo.easyparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable whose fields are written by the parceler registered for its class.
 */
public abstract class EasyParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Parcelables.writeToParcel(this, dest, flags);
    }
}
