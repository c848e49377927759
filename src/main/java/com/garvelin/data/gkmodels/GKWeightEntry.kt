/*
 * An entry whose weight can be read in any requested unit.
 */
package com.garvelin.data.gkmodels

interface GKWeightEntry : GKEntry {
    fun getValueForUnits(units: GKUser.WeightUnits): Float
}
