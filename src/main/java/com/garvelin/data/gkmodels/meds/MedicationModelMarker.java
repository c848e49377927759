/*
 * Abstract class declaring nothing; subclasses gain no behaviour from it.
 */
package com.garvelin.data.gkmodels.meds;

public abstract class MedicationModelMarker {}
