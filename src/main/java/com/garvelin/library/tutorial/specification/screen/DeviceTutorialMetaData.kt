/*
 * Holds the description and the text resources that the tutorial screens use for one device: its
 * sync, syncing and pair titles and its display name.
 */
package com.garvelin.library.tutorial.specification.screen

import com.garvelin.library.ui.compose.GarvelinTextResource

data class DeviceTutorialMetaData(
    val description: DeviceTutorialDescription,
    val syncTitle: GarvelinTextResource,
    val syncingTitle: GarvelinTextResource,
    val pairTitle: GarvelinTextResource,
    val displayName: GarvelinTextResource
)
