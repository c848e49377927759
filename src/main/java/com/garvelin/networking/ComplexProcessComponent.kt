/*
 * Describes one step of a multi-step process, identified by tag and weighted by participation
 * value.
 */
package com.garvelin.networking

interface ComplexProcessComponent {
    val tag: String?
    val participationValue: Double

    companion object {
        const val PARTICIPATION_VALUE_LOW = 0.1
        const val PARTICIPATION_VALUE_NORMAL = 0.5
        const val PARTICIPATION_VALUE_HIGH = 0.9
    }
}
