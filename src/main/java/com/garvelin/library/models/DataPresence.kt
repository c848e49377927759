/*
 * Records which of nine kinds of data are present, one Boolean flag each, serialized by Gson under
 * names that match the property names. Two records merge through plus, which ORs the flags
 * pairwise, so merging can set a flag but never clear one. EMPTY has every flag false, so adding
 * it to any record returns that record's flags unchanged.
 */
package com.garvelin.library.models

import com.google.gson.annotations.SerializedName

data class DataPresence(
    @SerializedName("egvs")
    val egvs: Boolean,
    @SerializedName("readings")
    val readings: Boolean,
    @SerializedName("pumpReadings")
    val pumpReadings: Boolean,
    @SerializedName("normalBoluses")
    val normalBoluses: Boolean,
    @SerializedName("extendedBoluses")
    val extendedBoluses: Boolean,
    @SerializedName("insulins")
    val insulins: Boolean,
    @SerializedName("scheduledBasals")
    val scheduledBasals: Boolean,
    @SerializedName("suspendBasals")
    val suspendBasals: Boolean,
    @SerializedName("temporaryBasals")
    val temporaryBasals: Boolean
) {
    /**
     * Computed on each read, so it also holds when Gson fills the fields without the constructor;
     * true only when all nine flags are false, as in EMPTY.
     */
    val isEmpty
        get() = !egvs && !readings && !pumpReadings && !normalBoluses &&
            !extendedBoluses && !insulins && !scheduledBasals && !suspendBasals &&
            !temporaryBasals

    /**
     * ORs each flag with its counterpart, so the order of operands does not matter; for example,
     * egvs true with egvs false gives true, and a flag ends false only when both sides are false.
     */
    operator fun plus(other: DataPresence): DataPresence {
        return DataPresence(
            egvs = egvs || other.egvs,
            readings = readings || other.readings,
            pumpReadings = pumpReadings || other.pumpReadings,
            normalBoluses = normalBoluses || other.normalBoluses,
            extendedBoluses = extendedBoluses || other.extendedBoluses,
            insulins = insulins || other.insulins,
            scheduledBasals = scheduledBasals || other.scheduledBasals,
            suspendBasals = suspendBasals || other.suspendBasals,
            temporaryBasals = temporaryBasals || other.temporaryBasals
        )
    }

    companion object {
        /**
         * The identity for plus; DataPresenceBreakdown.plus uses it to fill in a day that only one
         * side holds.
         */
        internal val EMPTY =
            DataPresence(
                egvs = false,
                readings = false,
                pumpReadings = false,
                normalBoluses = false,
                extendedBoluses = false,
                insulins = false,
                scheduledBasals = false,
                suspendBasals = false,
                temporaryBasals = false
            )
    }
}
