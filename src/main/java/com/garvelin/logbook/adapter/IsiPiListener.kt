/*
 * Single-method callback that takes the clicked pi as a String.
 */
package com.garvelin.logbook.adapter

interface IsiPiListener {
    fun onPiClicked(pi: String)
}
