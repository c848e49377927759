/*
 * Picks the entry node for the Op5 connection flow from the stored user's connection state,
 * returning a node name that the flow opens.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import app.preferences.AppPreferences
import flow.EntryNodeProvider
import flow.Flow

class Op5ConnectionRelay(
    private val destination: String,
    private val ignoreConnectionStatus: Boolean
) : EntryNodeProvider {
    override fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String {
        val user = AppPreferences.getGKUser(context)

        // An already connected user goes straight to the success screen
        return when {
            // The override wins even for a connected user.
            ignoreConnectionStatus -> destination
            // Only true counts, so false or null falls through to destination.
            user.insuletOp5Connected == true -> "op5CloudSuccess"
            else -> destination
        }
    }
}
