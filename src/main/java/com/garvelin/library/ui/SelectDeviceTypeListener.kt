/*
 * Callbacks from SelectDeviceTypeDialog: the picked device type, or a cancel.
 */
package com.garvelin.library.ui

import com.garvelin.library.utilities.SelectedDeviceType

interface SelectDeviceTypeListener {
    fun onTypeSelected(type: SelectedDeviceType)
    fun cancel()
}
