/*
 * Abstract Parcelable base with no fields of its own. Its CREATOR is obtained from Parcelables,
 * and its parcel constructor fills the instance in place through Parcelables.readFromParcel. The
 * nested Gson type is an empty abstract base as well.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
public abstract class GKNonSsv2Object extends EasyParcelable {

  ///////////////////////////////////////////////////////////////////////////
  // Parcelable
  ///////////////////////////////////////////////////////////////////////////
  public static final Parcelable.Creator<GKNonSsv2Object> CREATOR = Parcelables.getCreator(GKNonSsv2Object.class);

  protected GKNonSsv2Object() {
  }

  /**
   * Subclasses call this with the incoming parcel so that fields are read into the object being
   * built.
   */
  protected GKNonSsv2Object(Parcel source) {
    Parcelables.readFromParcel(this, source);
  }

  public static abstract class GKNonSsv2ObjectGson {
  }
}
