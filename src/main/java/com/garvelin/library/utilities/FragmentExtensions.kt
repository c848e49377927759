package com.garvelin.library.utilities

import androidx.fragment.app.Fragment

/**
 * Helper function for getting a reference to the listener in a represented Activity.
 *
 * This allows you to call getFromActivity<MyListener>() in any Fragment to receive a reference to
 * a listener in its represented activity. If it is not implemented, it will show a helpful message.
 */
inline fun <reified T> Fragment.getFromActivity(): T {
    return try {
        // Because T is reified, the cast is checked at runtime, so an activity of the wrong type
        // lands in the catch.
        this.activity as T
    } catch (cce: ClassCastException) {
        // The message names the host and the expected type.
        throw ClassCastException("$context must implement ${T::class.java}")
    }
}
