package com.garvelin.library.tutorial.specification.screen

import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview

/**
 * Previews a screen on a small and a large phone.
 */
@Preview(name = "small phone", device = Devices.NEXUS_5, showBackground = true)
@Preview(name = "large phone", device = Devices.PIXEL_4_XL, showBackground = true)
annotation class DevicesPreviews
