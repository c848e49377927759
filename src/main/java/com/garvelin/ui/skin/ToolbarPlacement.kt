/*
 * Placement value a toolbar can carry as its tag to select its background.
 */
package com.garvelin.ui.skin

enum class ToolbarPlacement {
    WRAP
}
