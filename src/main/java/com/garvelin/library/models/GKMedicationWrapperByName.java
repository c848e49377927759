/*
 * Wraps a medication so that equality and hashing follow only its name, letting hash-based
 * collections treat medications with the same name as one key.
 */
package com.garvelin.library.models;

import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.util.ObjectUtil;

public class GKMedicationWrapperByName {

  GKMedication mMedication;

  public GKMedicationWrapperByName(GKMedication medication) {
    mMedication = medication;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    GKMedicationWrapperByName other = (GKMedicationWrapperByName) obj;
    // A null medication equals only another null one, and a present one never equals a null one;
    // after that the names are compared, with null matching null.
    if (mMedication == null) {
      return other.mMedication == null;
    }
    if (other.mMedication == null) {
      return false;
    }
    String s1 = mMedication.name;
    String s2 = other.mMedication.name;
    if (s1 == null) {
      return s2 == null;
    }
    return s1.equals(s2);
  }

  @Override
  public int hashCode() {
    return mMedication == null ? 0 : ObjectUtil.hash(mMedication.name);
  }

  public GKMedication getMedication() {
    return mMedication;
  }
}
