/*
 * Callback contract with one argument-free method that asks the implementer to change orientation.
 */
package com.garvelin.logbook.utility

interface RequestOrientationChangeListener {
    fun changeOrientation()
}
