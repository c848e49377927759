/*
 * Property delegate that holds a nullable value and reads back null once more than
 * expirationPeriod milliseconds have passed since the last assignment.
 */
package com.garvelin.library.utilities.delegates

import kotlin.reflect.KProperty

class Expirable<T>(private val expirationPeriod: Long) {

    private var value: T? = null
    private var timestamp: Long = 0L

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {

            if (value == null) {
                return null
            }
            // The comparison is strict, so with a 1000 ms period a read exactly 1000 ms after the
            // set still returns the value.
            if (System.currentTimeMillis() - timestamp > expirationPeriod) {
                value = null
            }
            return value
        }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {

            this.value = value
            timestamp = System.currentTimeMillis()
        }
}
