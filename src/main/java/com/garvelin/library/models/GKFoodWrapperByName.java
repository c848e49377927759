/*
 * Wraps a food so that equals and hashCode depend only on its name, making foods with equal names
 * one key in hash-based collections.
 */
package com.garvelin.library.models;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.util.ObjectUtil;

public class GKFoodWrapperByName {

  GKFood mFood;

  public GKFoodWrapperByName(GKFood food) {
    mFood = food;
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
    GKFoodWrapperByName other = (GKFoodWrapperByName) obj;
    if (mFood == null) {
      return other.mFood == null;
    }
    String s1 = mFood.name;
    String s2 = other.mFood.name;
    // A null name matches only another null name, so two foods with no name are equal.
    if (s1 == null) {
      return s2 == null;
    }
    return s1.equals(s2);
  }

  @Override
  public int hashCode() {
    return ObjectUtil.hash(mFood.name);
  }

  public GKFood getFood() {
    return mFood;
  }
}
