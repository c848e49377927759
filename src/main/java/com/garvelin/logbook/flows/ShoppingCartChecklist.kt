/*
 * Cart screen state; clickedButton may be null, and anything but CONTINUE takes the same branch.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface ShoppingCartChecklist : Checklist {
    val clickedButton: ShoppingButton?
    val hasSelection: Boolean
    val noHardwareRequired: Boolean
    val onlyValidicDevices: Boolean
    val requiresShop: Boolean

    enum class ShoppingButton {
        CONTINUE, ALREADY_HAVE_THESE
    }
}
