/*
 * Abstract class with no members, usable only as a base type.
 */
package com.garvelin.data.gkmodels.meds;

public abstract class MedicationEntryMarker {}
