/*
 * Single-method callback that receives the set selection, a GKObject that may be null.
 */
package com.garvelin.logbook.adapter

import com.garvelin.data.gkmodels.GKObject

interface OnSelectionChangeListener {
    fun onSelectionSet(selection: GKObject?)
}
