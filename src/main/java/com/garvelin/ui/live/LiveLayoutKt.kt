/*
 * Builds a LiveLayout by running the configuration block on a Builder bound to this Context.
 */
@file:JvmName("LiveLayoutKt")

package com.garvelin.ui.live

import android.content.Context
import android.view.View

fun <D, P, L: View, V: View, E: View> Context.liveLayout(block: LiveLayout.Builder<D, P, L, V, E>.() -> Unit): LiveLayout<D, P> {
    val builder = LiveLayout.Builder<D, P, L, V, E>(this)
    builder.block()
    return builder.build()
}
