/*
 * Gathers positions from SnappablePoints sources into a sorted list without duplicates and snaps
 * any location to the nearest stored one. While the public initialized flag is true,
 * addSnapLocations does nothing; clear empties the list and resets the flag.
 */
package com.garvelin.library.ui.graphs

import kotlin.math.abs

class SnappablePointHelper {
    private var snapLocations: ArrayList<Float>
    var initialized: Boolean = false

    fun addSnapLocations(snappable: SnappablePoints) {
        if (initialized) {
            return
        }
        snapLocations.addAll(snappable.snappablePoints)
        if (snapLocations.isNotEmpty()) {
            snapLocations = ArrayList<Float>(snapLocations.distinct())
        }
        snapLocations.sort()
    }

    fun clear() {
        snapLocations.clear()
        initialized = false
    }

    fun getClosestPoint(location: Float): Float {
        if (snapLocations.isEmpty()) {
            return location
        }

        // The list is sorted and ties keep the first match, so points 10 and 20 with location 15
        // return 10.
        val closestPoint =
            snapLocations.minWithOrNull(Comparator<Float> { t1, t2 ->
                abs(t1 - location).compareTo(abs(t2 - location))
            })

        return closestPoint!!.toFloat()
    }

    val rightMostPoint: Float
        get() = if (snapLocations.isEmpty()) 0F else snapLocations[snapLocations.size - 1]

    init {
        snapLocations = ArrayList()
    }

    interface SnappablePoints {
        val snappablePoints: List<Float>
    }
}
