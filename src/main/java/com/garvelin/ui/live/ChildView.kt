/*
 * Property delegate that ties one child of a ViewGroup to a property: setting it removes the
 * previous view and adds the new one.
 */
package com.garvelin.ui.live

import android.view.View
import android.view.ViewGroup
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ChildView<R: ViewGroup, T: View> : ReadWriteProperty<R,  T?> {

    private var field: T? = null

    override operator fun getValue(thisRef: R, property: KProperty<*>): T? {
        return field
    }

    override operator fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        field?.let {
            thisRef.removeView(it)
        }

        value?.let {
            thisRef.addView(it)
        }

        // Setting null only removes the old view; setting the same view again removes it and
        // appends it as the last child.
        field = value
    }
}
