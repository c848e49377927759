/*
 * Lets any area's feature enum report its configuration key string.
 */
package com.garvelin.config

interface FeatureEnum {
    fun stringValue(): String
}
