/*
 * Holds an order's status, predicted delivery date, tracking numbers and links, and a dismissal
 * flag, stored as an ORMLite row in the "orders" table. The model can be parceled and converted to
 * and from a Gson wrapper. On the way out, toGson and getJsonElement fill a GKOrderGson through
 * getGsonFields, which first lets the parent copy its shared fields and then writes the date as an
 * ISO 8601 GMT string and the status as its lowercase value. On the way in, the wrapper
 * constructor reverses this and maps the status string back through OrderStatus.fromValue. The
 * companion constants serve as both JSON keys and column names, so the two stay in step.
 */
package com.garvelin.data.gkmodels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.util.DateUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyParcel
@EasyCopy
@DatabaseTable(tableName = GKOrder.TABLE_NAME)
class GKOrder : GKObject {

    /**
     * Defaults to ORDERED, so an order built without a status is written out as "ordered".
     */
    @JvmField
    @SerializedName(value = ORDER_STATUS)
    @DatabaseField(columnName = ORDER_STATUS)
    var orderStatus = OrderStatus.ORDERED

    /**
     * DATE_LONG stores the date as epoch milliseconds in one numeric column.
     */
    @JvmField
    @SerializedName(value = PREDICTED_DELIVERY_DATE)
    @DatabaseField(columnName = PREDICTED_DELIVERY_DATE, dataType = DataType.DATE_LONG)
    var predictedDeliveryDate: Date? = null

    /**
     * SERIALIZABLE keeps the whole array in one column through Java serialization instead of a
     * child table, and trackingLinks below is stored the same way.
     */
    @JvmField
    @SerializedName(value = TRACKING_NUMBERS)
    @DatabaseField(columnName = TRACKING_NUMBERS, dataType = DataType.SERIALIZABLE)
    var trackingNumbers: Array<String>? = null

    @JvmField
    @SerializedName(value = TRACKING_LINKS)
    @DatabaseField(columnName = TRACKING_LINKS, dataType = DataType.SERIALIZABLE)
    var trackingLinks: Array<String>? = null

    @JvmField
    @SerializedName(value = USER_DISMISSED)
    @DatabaseField(columnName = USER_DISMISSED)
    var userDismissed = false

    constructor()

    constructor(parcel: Parcel) : super(parcel)

    /**
     * Wire form of an order, with the status and date as strings. Because it is an inner class,
     * creating one needs a GKOrder instance.
     */
    inner class GKOrderGson : GKObject.GKObjectGson(), Gsonable<GKOrder> {

        var orderStatus = ""

        var predictedDeliveryDate: String? = null
        var trackingNumbers: Array<String>? = null
        var trackingLinks: Array<String>? = null
        var userDismissed = false
        // Always starts as "android", and the wrapper constructor never reads it back.
        var osType: String = OS_TYPE_VALUE
    }

    /**
     * Returns the same wrapper it was given, with the parent's fields filled before the order's
     * own fields.
     */
    private fun getGsonFields(context: Context, gson: GKOrderGson): GKOrderGson {
        super.getGsonFields(gson)
        gson.predictedDeliveryDate = DateUtil.formatDateAsISO8601GmtString(predictedDeliveryDate)
        gson.orderStatus = orderStatus.value
        gson.trackingNumbers = trackingNumbers
        gson.trackingLinks = trackingLinks
        gson.userDismissed = userDismissed
        return gson
    }

    override fun getJsonElement(context: Context): JsonElement {
        val jsonGson =  GKOrderGson()
        val gson = getGsonFields(context, jsonGson)

        val json = Gson().toJsonTree(gson, GKOrderGson::class.java)
        return json
    }

    override fun toGson(context: Context): com.garvelin.data.gkmodels.GKObject.GKObjectGson {
        return getGsonFields(context, GKOrderGson())
    }


    /**
     * fromGson fills the shared parent fields first. The status line throws
     * IllegalArgumentException for any string that is not a known value, including the wrapper's
     * default "".
     */
    constructor(wrapper: GKOrderGson) {
        fromGson(wrapper)
        predictedDeliveryDate = DateUtil.parseDateFromISO8601GmtString(wrapper.predictedDeliveryDate)
        orderStatus = OrderStatus.fromValue(wrapper.orderStatus)
        trackingNumbers = wrapper.trackingNumbers
        trackingLinks = wrapper.trackingLinks
        userDismissed = wrapper.userDismissed
    }

    companion object {
        const val TABLE_NAME = "orders"

        const val ORDER_STATUS = "orderStatus"
        const val PREDICTED_DELIVERY_DATE = "predictedDeliveryDate"
        const val TRACKING_NUMBERS = "trackingNumbers"
        const val TRACKING_LINKS = "trackingLinks"
        const val USER_DISMISSED = "userDismissed"

        const val OS_TYPE_VALUE = "android"

        /**
         * Parcelable creator that rebuilds an order through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GKOrder> = object : Parcelable.Creator<GKOrder> {
            override fun createFromParcel(source: Parcel): GKOrder {
                return GKOrder(source)
            }

            override fun newArray(size: Int): Array<GKOrder?> {
                return arrayOfNulls(size)
            }
        }
    }

    enum class OrderStatus (val value: String) {
        ORDERED("ordered"),
        SHIPPED("shipped"),
        DELIVERED("delivered");

        companion object {
            /**
             * Scans the three constants with an exact, case-sensitive match, so "shipped" gives
             * SHIPPED while "Shipped" throws.
             */
            fun fromValue(value: String): OrderStatus {
                for (l in values()) {
                    if (l.value == value) {
                        return l
                    }
                }

                throw IllegalArgumentException("Unable to infer OrderStatus for $value!")
            }
        }
    }
}
