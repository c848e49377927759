package com.garvelin.logbook.push

import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import messaging.FirebaseMessageHandler

class GarvelinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // First, let Braze process the message
        val isBrazeMessage = BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)

        // If it wasn't a Braze message, pass it to the app's handler
        if (!isBrazeMessage) {
            FirebaseMessageHandler.handleMessage(applicationContext, message)
        }
    }

    /**
     * Token refreshes always go to the app handler; Braze gets no separate token call here.
     */
    override fun onNewToken(token: String) {
        FirebaseMessageHandler.handleNewToken(applicationContext, token)
    }
}
