/*
 * Lists add-event features, each tied to the string key used to convert it to and from text.
 */
package com.garvelin.config

enum class AddEventFeature(val value: String) : FeatureEnum {
    ADD_A1C("addA1c"),
    ADD_BLOOD_PRESSURE("addBloodPressure"),
    ADD_EXERCISE("addExercise"),
    ADD_FOOD("addFood"),
    ADD_INSULIN("addInsulin"),
    ADD_MEDICATION("addMedication"),
    ADD_NOTES("addNotes"),
    ADD_WEIGHT("addWeight");

    override fun stringValue(): String {
        return this.value
    }

    companion object: FeatureEnumCompanion<AddEventFeature> {
        override fun fromString(s: String): AddEventFeature? {
            // Matching is exact and case-sensitive. An unknown string returns null.
            return values().firstOrNull { it.value == s }
        }
    }
}
