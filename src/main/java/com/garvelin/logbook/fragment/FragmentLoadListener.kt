/*
 * A Setter stores one listener, or null to clear it, and the listener is told when loading
 * completes.
 */
package com.garvelin.logbook.fragment

interface FragmentLoadListener {

    interface Setter {
        fun setFragmentLoadListener(listener: FragmentLoadListener?)
    }

    fun onLoadCompleted(fragment: Setter?)
}
