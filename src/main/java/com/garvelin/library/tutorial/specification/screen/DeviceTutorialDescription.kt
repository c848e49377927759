/*
 * Holds the image and text resources a device tutorial shows: manual and sync pairing
 * instructions, plus help for sync errors and for devices not found.
 */
package com.garvelin.library.tutorial.specification.screen

import com.garvelin.library.ui.compose.GarvelinImageResource
import com.garvelin.library.ui.compose.GarvelinTextResource

data class DeviceTutorialDescription(
    val image: GarvelinImageResource,
    val manualPairInstruction: GarvelinTextResource,
    val syncPairInstruction: GarvelinTextResource,
    val syncErrorHelp: GarvelinTextResource,
    val deviceNotFoundErrorHelp: GarvelinTextResource,
)
