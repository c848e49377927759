/*
 * Single-method callback that receives the changed header date as a String.
 */
package com.garvelin.logbook.adapter

interface OnHeaderDateChangeListener {
    fun onHeaderDateChange(headerDate: String)
}
