/*
 * Models a goal that ORMLite stores in the goals table, that is exchanged as JSON through the
 * GKGoalGson wrapper, and that is passed between Android components as a Parcelable. toGson and
 * getJsonElement fill a fresh wrapper with the base fields plus the string values of type and
 * status. The wrapper constructor reverses this, mapping the strings back through fromValue.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR routes parcels to that constructor.
 */
package com.garvelin.data.gkmodels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.util.Logging
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy

@EasyCopy
@DatabaseTable(tableName = GKGoal.TABLE_NAME)
class GKGoal : GKObject {
    /**
     * Defaults to UNKNOWN until it is set from a wrapper, a parcel or by a caller.
     */
    @JvmField
    @SerializedName(GKGoal.TYPE)
    @DatabaseField(columnName = GKGoal.TYPE)
    var type = GoalType.UNKNOWN

    /**
     * Defaults to PENDING, and the wrapper constructor keeps that default when the JSON has no
     * status.
     */
    @JvmField
    @SerializedName(GKGoal.STATUS)
    @DatabaseField(columnName = GKGoal.STATUS)
    var status = GoalStatus.PENDING

    constructor() : super()

    /**
     * Fills the inherited fields through the superclass first, then stores the enums as their wire
     * strings, so status COMPLETED becomes "completed".
     */
    private fun getGsonFields(context: Context, gson: GKGoalGson): GKGoalGson {
        super.getGsonFields(gson)
        gson.setType(type.getValue())
        gson.setStatus(status.getValue())
        return gson
    }

    override fun getJsonElement(context: Context): JsonElement {
        val gson = GKGoalGson()
        getGsonFields(context, gson)
        // The wrapper class is passed explicitly so Gson serializes the wrapper's declared fields
        // rather than the goal entity itself.
        val jsonObj = Gson().toJsonTree(gson, GKGoalGson::class.java)
        return jsonObj
    }

    override fun toGson(context: Context): GKObjectGson {
        val gson = GKGoalGson()
        return getGsonFields(context, gson)
    }

    // Field order must match the Parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(guid)
        parcel.writeLong(updatedAt)
        // Booleans go out as one byte, 1 or 0, and the Parcel constructor treats only 1 as true.
        parcel.writeByte((if (softDeleted) 1 else 0).toByte())
        parcel.writeByte((if (updatedByClient) 1 else 0).toByte())
        parcel.writeString(syncTimestamp)
        parcel.writeSerializable(logger)
        // Both enums are written as Serializable objects, and the Parcel constructor casts them
        // back to their enum types.
        parcel.writeSerializable(type)
        parcel.writeSerializable(status)
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, because a Parcel has no
     * field names and any mismatch shifts every later read.
     */
    constructor(parcel: Parcel) : super() {
        guid = parcel.readString()
        updatedAt = parcel.readLong()
        softDeleted = parcel.readByte().toInt() == 1
        updatedByClient = parcel.readByte().toInt() == 1
        syncTimestamp = parcel.readString()
        logger = parcel.readSerializable() as Logging?
        type = parcel.readSerializable() as GoalType
        status = parcel.readSerializable() as GoalStatus
    }

    /**
     * A null type or status string keeps the default UNKNOWN or PENDING. An unrecognised string
     * makes fromValue throw NoSuchElementException, so construction fails.
     */
    constructor(wrapper: GKGoalGson) : super() {
        super.fromGson(wrapper)
        val typeStr = wrapper.getType()
        if (typeStr != null) {
            type = GoalType.fromValue(typeStr)
        }
        val statusStr = wrapper.getStatus()
        if (statusStr != null) {
            status = GoalStatus.fromValue(statusStr)
        }
    }

    /**
     * Maps each status to the lowercase string used in JSON.
     */
    enum class GoalStatus(value: String) {
        PENDING("pending"),
        COMPLETED("completed"),
        ARCHIVED("archived");

        private val value: String

        init {
            this.value = value
        }

        fun getValue(): String {
            return value
        }

        companion object {
            @JvmStatic
            fun fromValue(value: String): GoalStatus {
                // A linear, case-sensitive scan: "archived" returns ARCHIVED, while "Archived"
                // matches nothing and throws.
                for (status in values()) {
                    if (status.getValue() == value) return status
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }
    }

    enum class GoalType(value: String) {
        SYNC_BLOOD_GLUCOSE_DEVICE("sync_glucose_device"),
        TRACK_YOUR_INSULIN("sync_insulin_device"),
        ADD_FOOD("add_food"),
        ADD_FITNESS_DEVICE("add_fitness_device"),
        ADD_APPLE_HEALTH("add_apple_health"),
        COMPLETE_PATIENT_PROFILE("complete_patient_profile"),
        ADD_CLINIC_CONNECTION("add_clinic_connection"),
        ALL_GOALS_COMPLETED("all_goals_completed"),
        /**
         * These two values are camelCase, unlike the snake_case values above, so incoming JSON
         * must match them exactly for fromValue to succeed.
         */
        SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE("syncExistingGlucoseDevice"),
        TRACK_YOUR_EXISTING_INSULIN("trackYourExistingInsulin"),
        UNKNOWN("");

        private val value: String

        init {
            this.value = value
        }

        fun getValue(): String {
            return value
        }

        /**
         * True only for the two EXISTING members; every other type, including UNKNOWN, gives
         * false.
         */
        val isExisting: Boolean
            get() = this == SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE || this == TRACK_YOUR_EXISTING_INSULIN

        companion object {
            @JvmStatic
            fun fromValue(value: String): GoalType {
                for (type in values()) {
                    if (type.getValue() == value) return type
                }
                throw NoSuchElementException("Array contains no element matching the predicate.")
            }
        }
    }

    enum class GoalSyncType {
        SYNC_GLUCOSE_DEVICE,
        SYNC_INSULIN_DEVICE;

        /**
         * Picks one of four goal types from the device kind and the flag. For example,
         * SYNC_INSULIN_DEVICE with isExisting true gives TRACK_YOUR_EXISTING_INSULIN, whose
         * isExisting is also true.
         */
        fun toGoalType(isExisting: Boolean): GoalType {
            return when (this) {
                SYNC_GLUCOSE_DEVICE -> if (isExisting) GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE else GoalType.SYNC_BLOOD_GLUCOSE_DEVICE
                SYNC_INSULIN_DEVICE -> if (isExisting) GoalType.TRACK_YOUR_EXISTING_INSULIN else GoalType.TRACK_YOUR_INSULIN
            }
        }
    }

    /**
     * toString returns the wire value, so string templates print "auto_complete" rather than
     * AUTO_COMPLETE.
     */
    enum class GoalCompletionSource(value: String) {
        GOAL("goal"), MIGRATION("migration"), AUTO_COMPLETE("auto_complete");

        private val value: String

        init {
            this.value = value
        }

        fun getValue(): String {
            return value
        }

        override fun toString(): String {
            return value
        }
    }

    /**
     * Being an inner class, it can only be created from a GKGoal instance. It keeps type and
     * status as raw strings, which stay null when absent.
     */
    inner class GKGoalGson : GKObjectGson(), Gsonable<GKGoal> {
        private var type: String? = null

        private var status: String? = null

        fun getType(): String? {
            return type
        }

        fun setType(type: String?) {
            this.type = type
        }

        fun getStatus(): String? {
            return status
        }

        fun setStatus(status: String?) {
            this.status = status
        }
    }

    companion object {
        const val TABLE_NAME = "goals"
        const val TYPE = "type"
        const val STATUS = "status"

        /*
     * Static creator to recreate a goal object from a parcel
     */
        @JvmField
        val CREATOR: Parcelable.Creator<GKGoal> = object : Parcelable.Creator<GKGoal> {
            override fun createFromParcel(source: Parcel): GKGoal {
                return GKGoal(source)
            }

            override fun newArray(size: Int): Array<GKGoal?> {
                return arrayOfNulls(size)
            }
        }
    }
}
