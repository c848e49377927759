/*
 * Models a Gson-deserialised list of client alerts. The JSON keys and alert-type strings are
 * constants in ClientAlert's companion, so the SerializedName annotations and the field names stay
 * in step.
 */
package com.garvelin.library.models

import com.google.gson.annotations.SerializedName

data class ClientAlerts(
    @SerializedName(ClientAlert.CLIENT_ALERTS)
    var clientAlerts: List<ClientAlert>
) {
    data class ClientAlert(
        @SerializedName(CLIENT_ALERT_GUID)
        var guid: String,
        @SerializedName(CLIENT_ALERT_TYPE)
        var alertType: AlertType,
        @SerializedName(CLIENT_ALERT_POPUP_TITLE)
        val popupTitle: String,
        @SerializedName(CLIENT_ALERT_POPUP_CONTENT)
        val popupContent: String,
        @SerializedName(CLIENT_ALERT_POPUP_CTA)
        val popupCta: String
    ) : Comparable<ClientAlert> {

        enum class AlertType {
            @SerializedName(ALERT_TYPE_ALERT)
            ALERT,

            /**
             * The JSON value force_update is read into FORCED_UPDATE.
             */
            @SerializedName(ALERT_TYPE_FORCE_UPDATE)
            FORCED_UPDATE
        }

        companion object {
            const val CLIENT_ALERTS = "clientAlerts"
            const val CLIENT_ALERT_GUID = "guid"
            const val CLIENT_ALERT_TYPE = "type"
            const val CLIENT_ALERT_POPUP_TITLE = "popupTitle"
            const val CLIENT_ALERT_POPUP_CONTENT = "popupContent"
            const val CLIENT_ALERT_POPUP_CTA = "popupCta"
            const val ALERT_TYPE_ALERT = "alert"
            const val ALERT_TYPE_FORCE_UPDATE = "force_update"
        }

        /**
         * Compares by alertType alone. FORCED_UPDATE sorts before ALERT, and two alerts of the
         * same type compare as 0. Sorting a list that holds ALERT, FORCED_UPDATE and ALERT
         * therefore moves the force-update alert to the front and keeps the two alerts in their
         * original order.
         */
        override fun compareTo(other: ClientAlert): Int {
            if (this.alertType == other.alertType) return 0
            return if (this.alertType == AlertType.FORCED_UPDATE) {
                -1
            } else {
                1
            }
        }
    }
}
