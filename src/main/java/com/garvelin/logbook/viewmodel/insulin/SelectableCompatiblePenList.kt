/*
 * Wraps the pen list in an @Immutable class so Compose can treat it as stable.
 */
package com.garvelin.logbook.viewmodel.insulin

import com.garvelin.library.ui.SelectableCompatiblePen
import androidx.compose.runtime.Immutable

@Immutable
data class SelectableCompatiblePenList(
    val items: List<SelectableCompatiblePen>,
)
