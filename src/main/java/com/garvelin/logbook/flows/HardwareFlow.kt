/*
 * Builds a flow that opens the USB type selection screen, then hands off to the shop flow, passing
 * source through unchanged.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.logbook.activity.sync.SelectUsbTypeActivity
import flow.Flow
import flow.flow

fun Context.hardwareFlow(source: FlowConstants.Source): Flow {
    return flow(this) {
        setOrigin("selectUsb")

        followedBy(marks("selectUsb", post(SelectUsbTypeActivity::class.java)), "shoppingCart")

        marks("shoppingCart", this@hardwareFlow.shopFlow(source))
    }
}
