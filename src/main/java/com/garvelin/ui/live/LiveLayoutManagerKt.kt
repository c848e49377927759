/*
 * Creates a LiveLayoutManager for this owner by running the block on a Builder and then building
 * it.
 */
@file:JvmName("LiveLayoutManagerKt")

package com.garvelin.ui.live

import androidx.lifecycle.LifecycleOwner

fun <D, P> LifecycleOwner.manageLiveLayouts(block: LiveLayoutManager.Builder<D, P>.() -> Unit): LiveLayoutManager<D, P> {
    val builder = LiveLayoutManager.Builder<D, P>(this)
    builder.block()
    return builder.build()
}
