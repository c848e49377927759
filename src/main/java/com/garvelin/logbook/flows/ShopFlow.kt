/*
 * Builds a shopping flow that starts at the cart, whose checklist (button pressed, hardware needs,
 * selection) picks the next step: get started, shop, confirm information, main screen, or ending
 * the flow. The source decides where the flow finishes early instead of moving on. Get started and
 * confirm information are nested flows, and shop continues to get started.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ShopActivity
import com.garvelin.logbook.activity.ShoppingCartActivity
import com.garvelin.logbook.utility.IcpaUtility
import flow.FlowCoordinator
import flow.Flow
import flow.flow

private const val SHOPPING_CART: String = "shoppingCart"
private const val GET_STARTED: String = "getStarted"
private const val SHOP: String = "shop"
private const val CONFIRM_INFORMATION: String = "confirmInformation"
private const val MAIN: String = "mainActivity"


/**
 * Marks forwarded extras as coming from the cart; the cart's skin is added alongside.
 */
private fun fromShoppingCart() = Bundle().apply {
    putBoolean("from_shopping_cart", true)
}

fun Context.shopFlow(source: FlowConstants.Source): Flow = flow(this) {
    setOrigin(SHOPPING_CART)

    SHOPPING_CART.marks(post(ShoppingCartActivity::class.java) {
        putBoolean("rquest_hardware_flow_from_sync", true)
    }).followedBy { f, a ->
        val bundle =
            fromShoppingCart().apply {
                putSerializable("skin", a.skin)
            }
        f.putExtras(bundle)
        // The next step depends on the pressed button and on the selected hardware
        when (a.clickedButton) {
            ShoppingCartChecklist.ShoppingButton.CONTINUE -> {
                if (a.noHardwareRequired) {
                    // Outside onboarding, a cart needing no hardware with onlyValidicDevices set
                    // ends the flow; returning null gives no next node.
                    if (a.onlyValidicDevices && source != FlowConstants.Source.ONBOARDING) {
                        FlowCoordinator.finish()
                        null
                    } else {
                        GET_STARTED
                    }
                } else if (a.hasSelection) {
                    if (a.requiresShop) {
                        SHOP
                    } else {
                        // A selection that needs no shop goes straight to confirmation, carrying
                        // the checked device names.
                        f.putExtras(Bundle().apply {
                            putStringArray("deviceType", a.checkedDeviceNames)
                        })
                        CONFIRM_INFORMATION
                    }
                } else {
                    // CONTINUE with hardware needed but nothing selected falls back to the main
                    // screen.
                    MAIN
                }
            }
            else -> {
                // Any other button, or none: for example ALREADY_HAVE_THESE with
                // noHardwareRequired true and onlyValidicDevices false reaches GET_STARTED;
                // otherwise main, except from sync, where the flow finishes.
                if (!a.noHardwareRequired || a.onlyValidicDevices) {
                    if (source != FlowConstants.Source.SYNC) MAIN else {
                        FlowCoordinator.finish()
                        null
                    }
                } else {
                    GET_STARTED
                }
            }
        }
    }
    GET_STARTED.marks(GetStartedFlow(this@shopFlow, source, null))

    CONFIRM_INFORMATION.marks(confirmInformationFlow(source))

    SHOP.marks(post(ShopActivity::class.java) {
        // Shop extras are taken from the cart activity's shopBundle.
        withExtras { it: ShoppingCartActivity -> it.shopBundle }
    }).followedBy { _, _ ->
        if (source != FlowConstants.Source.SYNC) {
            GET_STARTED
        } else {
            FlowCoordinator.finish()
            null
        }
    }

    MAIN.marks(post(MainActivity::class.java) {
        // Main opens as a new task; the first-start flag is true only for onboarding.
        asNewTask()
        putBoolean("bundle_first_start_after_enrollment",
            source == FlowConstants.Source.ONBOARDING)
        putBoolean("bundle_requires_welcome_kit",
            IcpaUtility.hardwareRequiresWelcomeKit(this@shopFlow))
    })
}
