/*
 * Member-less abstract class, meaningful only as a supertype for others.
 */
package com.garvelin.data.gkmodels.meds;

public abstract class MedicationRecordMarker {}
