/*
 * Parcels a TreatmentPlanChanges as six nested Parcelables in fixed order: titrationPeriod,
 * insulinType, currentDose, clinicianName, targetRangeMin, targetRangeMax. writeParcelable records
 * each value's class so that readParcelable can rebuild it through that class's CREATOR. It also
 * accepts null, so absent changes come back as null. The nested creator makes an empty instance
 * and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$TreatmentPlanChanges_EasyParcelParceler implements Parceler<GKPatientAdjustment.TreatmentPlanChanges> {
  private static final TreatmentPlanChangesCreator CREATOR = new TreatmentPlanChangesCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.TreatmentPlanChanges target,
      Parcel in) {
    // The class loader lets readParcelable find the nested change classes by name. The read order
    // must match writeToParcel exactly, since the parcel holds no field names.
    target.titrationPeriod = in.readParcelable(GKPatientAdjustment.IntPlanChange.class.getClassLoader());
    target.insulinType = in.readParcelable(GKPatientAdjustment.InsulinTypePlanChange.class.getClassLoader());
    target.currentDose = in.readParcelable(GKPatientAdjustment.IntPlanChange.class.getClassLoader());
    target.clinicianName = in.readParcelable(GKPatientAdjustment.StringPlanChange.class.getClassLoader());
    target.targetRangeMin = in.readParcelable(GKPatientAdjustment.IntPlanChange.class.getClassLoader());
    target.targetRangeMax = in.readParcelable(GKPatientAdjustment.IntPlanChange.class.getClassLoader());
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.TreatmentPlanChanges source,
      Parcel out, int flags) {
    // The flags from the caller are passed down unchanged to each nested value.
    out.writeParcelable(source.titrationPeriod,flags);
    out.writeParcelable(source.insulinType,flags);
    out.writeParcelable(source.currentDose,flags);
    out.writeParcelable(source.clinicianName,flags);
    out.writeParcelable(source.targetRangeMin,flags);
    out.writeParcelable(source.targetRangeMax,flags);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.TreatmentPlanChanges> getCreator() {
    return CREATOR;
  }

  private static class TreatmentPlanChangesCreator implements Parcelable.Creator<GKPatientAdjustment.TreatmentPlanChanges> {
    @Override
    public GKPatientAdjustment.TreatmentPlanChanges createFromParcel(Parcel in) {
      GKPatientAdjustment.TreatmentPlanChanges target = new GKPatientAdjustment.TreatmentPlanChanges();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.TreatmentPlanChanges[] newArray(int size) {
      return new GKPatientAdjustment.TreatmentPlanChanges[size];
    }
  }
}
