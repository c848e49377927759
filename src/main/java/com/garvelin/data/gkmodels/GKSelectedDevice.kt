/*
 * Records a chosen device by reference id, serial number and connection type, stored as an ORMLite
 * row in "selected_devices". The model can be parceled and converted to and from a Gson wrapper.
 * getGsonFields copies the parent's fields and then these, writing the connection type as its
 * lowercase string value, and the wrapper constructor maps that string back with
 * ConnectionType.fromValue. fromTransportType turns a TransportType into one of the connection
 * types stored here, and several transports share one type.
 */
package com.garvelin.data.gkmodels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.syncdevicetypes.TransportType
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyParcel
@EasyCopy
@DatabaseTable(tableName = GKSelectedDevice.TABLE_NAME)
class GKSelectedDevice : GKObject {
    /**
     * Non-null and starts as "NO_METER", the same value the wrapper class is initialised with.
     */
    @JvmField
    @SerializedName(value = REFERENCE_DEVICE_ID)
    @DatabaseField(columnName = REFERENCE_DEVICE_ID)
    var referenceDeviceId: String = "NO_METER"

    @JvmField
    @SerializedName(value = SERIAL_NUMBER)
    @DatabaseField(columnName = SERIAL_NUMBER)
    var serialNumber: String? = null

    /**
     * Nullable, and JSON carries it as the enum's value string rather than its constant name.
     */
    @JvmField
    @SerializedName(value = CONNECTION_TYPE)
    @DatabaseField(columnName = CONNECTION_TYPE)
    var connectionType: ConnectionType? = null

    constructor()

    constructor(parcel: Parcel) : super()

    /**
     * Wire form of a selected device, with the connection type held as a plain string.
     */
    inner class GKSelectedDeviceGson : GKObject.GKObjectGson(), Gsonable<GKSelectedDevice> {
        var serialNumber: String? = null
        var connectionType: String? = null

        var referenceDeviceId: String = "NO_METER"
    }

    private fun getGsonFields(context: Context, gson: GKSelectedDeviceGson): GKSelectedDeviceGson {
        super.getGsonFields(gson)
        gson.referenceDeviceId = referenceDeviceId
        gson.serialNumber = serialNumber
        // A null type stays null, and otherwise the enum's value is written, so MICRO_USB becomes
        // "micro_usb".
        gson.connectionType = connectionType?.value
        return gson
    }

    override fun getJsonElement(context: Context): JsonElement {
        val jsonGson = GKSelectedDeviceGson()
        val gson = getGsonFields(context, jsonGson)

        val json = Gson().toJsonTree(gson, GKSelectedDeviceGson::class.java)
        return json
    }

    override fun toGson(context: Context): GKObject.GKObjectGson {
        return getGsonFields(context, GKSelectedDeviceGson())
    }

    /**
     * The let skips fromValue when the string is null, so a missing type stays null. A non-null
     * string that matches no constant throws IllegalArgumentException.
     */
    constructor(wrapper: GKSelectedDeviceGson) {
        fromGson(wrapper)
        serialNumber = wrapper.serialNumber
        connectionType = wrapper.connectionType?.let { ConnectionType.fromValue(it) }
        referenceDeviceId = wrapper.referenceDeviceId
    }

    companion object {
        const val TABLE_NAME = "selected_devices"
        const val REFERENCE_DEVICE_ID = "referenceDeviceId"
        const val SERIAL_NUMBER = "serialNumber"
        const val CONNECTION_TYPE = "connectionType"

        /**
         * Parcelable creator that builds a device through the Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GKSelectedDevice> = object : Parcelable.Creator<GKSelectedDevice> {
            override fun createFromParcel(source: Parcel): GKSelectedDevice {
                return GKSelectedDevice(source)
            }

            override fun newArray(size: Int): Array<GKSelectedDevice?> {
                return arrayOfNulls(size)
            }
        }
    }

    enum class ConnectionType(val value: String) {
        CLOUD("cloud"),
        TEST_DEVICE("test_device"),
        SERIAL_3_5("serial_3_5mm"),
        SERIAL_2_5("serial_2_5mm"),
        INFRARED("infrared"),
        USB_A("usb_a"),
        MICRO_USB("micro_usb"),
        BLE("ble"),
        NFC_PLATE("nfc_plate"),
        HEALTHKIT("healthkit"),
        MICRO_TO_MINI("micro_to_mini"),
        MINI_USB("mini_usb"),
        STRIP_PORT("strip_port"),
        UPLOADER("uploader");

        companion object {
            @JvmStatic
            fun fromValue(value: String): ConnectionType {
                for (l in values()) {
                    if (l.value == value) {
                        return l
                    }
                }

                throw IllegalArgumentException("Unable to infer ConnectionType for $value!")
            }

            @JvmStatic
            fun fromTransportType(transportType: TransportType): ConnectionType {
                return when (transportType) {
                    TransportType.ACON_BLE, TransportType.BLUETOOTH -> BLE
                    TransportType.NFC_PLATE -> NFC_PLATE
                    TransportType.CLOUD -> CLOUD
                    TransportType.VALIDIC -> HEALTHKIT
                    TransportType.MICROCONTROLLER -> SERIAL_3_5
                    TransportType.VERIO_USB, TransportType.INSULET, TransportType.USB, TransportType.MEDTRONIC -> MICRO_USB
                    TransportType.AUDIO -> SERIAL_3_5
                    TransportType.UPLOADER -> UPLOADER
                }
            }
        }

    }
}
