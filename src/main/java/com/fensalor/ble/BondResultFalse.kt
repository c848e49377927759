/*
 * Provides a bond step that never starts bonding and always reports false.
 */
package com.fensalor.ble

internal object BondResultFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
