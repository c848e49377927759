/*
 * Postal address value object with six nullable string fields, made Parcelable through the
 * EasyParcel base class and Serializable for Java serialization. Equality and hashing both use all
 * six fields, so two separate instances holding the same text compare equal and hash alike.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
public class GKAddress extends EasyParcelable implements Serializable {
    public String line1;
    public String line2;
    public String city;
    public String state;
    public String zipcode;
    public String country;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a plain GKAddress, even
        // when every field matches.
        if (getClass() != obj.getClass())
            return false;
        GKAddress other = (GKAddress) obj;
        return  Objects.equals(line1, other.line1) &&
                Objects.equals(line2, other.line2) &&
                Objects.equals(city, other.city) &&
                Objects.equals(state, other.state) &&
                Objects.equals(zipcode, other.zipcode) &&
                Objects.equals(country, other.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(line1, line2, city, state, zipcode, country);
    }

    public static final Parcelable.Creator<GKAddress> CREATOR = Parcelables.getCreator(GKAddress.class);
}
