/*
 * Declares the callback through which a selected device-list item is passed along.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context

import com.garvelin.logbook.adapter.DeviceListAdapter

interface DeviceListItemListener {
    fun onDeviceSelected(context: Context, it: DeviceListAdapter.DeviceItem)
}
