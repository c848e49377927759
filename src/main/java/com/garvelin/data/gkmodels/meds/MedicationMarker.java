/*
 * Empty abstract class; it serves only as a type to extend.
 */
package com.garvelin.data.gkmodels.meds;

public abstract class MedicationMarker {}
