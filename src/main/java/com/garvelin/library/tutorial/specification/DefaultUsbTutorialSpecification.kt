package com.garvelin.library.tutorial.specification

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.gkTextOf

/**
 * Each label is a top-level val, so one lambda instance is reused wherever it is passed.
 */
private val lambda1: @Composable () -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.auto_meter_time_title),
    )
}

/**
 * The RowScope receiver lets these labels fill Row-based slots such as button content; lambda1 has
 * no receiver, so it fits any slot.
 */
private val lambda2: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.not_now),
    )
}

private val lambda3: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.set_time),
    )
}

private val lambda4: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.next),
    )
}

private val lambda5: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.done),
    )
}
