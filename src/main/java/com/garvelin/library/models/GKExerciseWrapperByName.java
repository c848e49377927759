/*
 * Wraps an exercise so that equality and hashing use only its name, letting hash-based sets and
 * maps treat exercises with the same name as one key.
 */
package com.garvelin.library.models;

import com.garvelin.data.gkmodels.GKExercise;
import com.garvelin.util.ObjectUtil;

public class GKExerciseWrapperByName {

  GKExercise exercise;

  public GKExerciseWrapperByName(GKExercise exercise) {
    this.exercise = exercise;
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
    GKExerciseWrapperByName other = (GKExerciseWrapperByName) obj;
    // Two wrappers with null exercises are equal; otherwise the names are compared, and two null
    // names also count as equal.
    if (exercise == null) {
      if (other.exercise != null) {
        return false;
      }
    } else {
      String s1 = exercise.name;
      String s2 = other.exercise.name;
      if (s1 != null) {
        return s1.equals(s2);
      }
      if (s2 != null) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    return ObjectUtil.hash(exercise.name);
  }

  public GKExercise getExercise() {
    return exercise;
  }
}
