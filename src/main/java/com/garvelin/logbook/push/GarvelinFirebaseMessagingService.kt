package com.garvelin.logbook.push

import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.fcm.AirshipFirebaseIntegration

class GarvelinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // First, let Braze process the message
        val isBrazeMessage = BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)

        // If it wasn't a Braze message, pass it to Airship
        if (!isBrazeMessage) {
            AirshipFirebaseIntegration.processMessageSync(applicationContext, message)
        }
    }

    /**
     * Token refreshes always go to Airship; Braze gets no separate token call here.
     */
    override fun onNewToken(token: String) {
        AirshipFirebaseIntegration.processNewToken(applicationContext, token)
    }
}
