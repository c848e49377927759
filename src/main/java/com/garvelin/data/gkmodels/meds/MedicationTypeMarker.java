/*
 * Abstract and empty; it can only be extended, not instantiated.
 */
package com.garvelin.data.gkmodels.meds;

public abstract class MedicationTypeMarker {}
