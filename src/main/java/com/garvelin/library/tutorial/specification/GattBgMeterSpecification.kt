package com.garvelin.library.tutorial.specification

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinLoadingDots
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf

private val lambda1: @Composable () -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.background_sync),
    )
}

/**
 * RowScope receivers fit these labels to Row-based slots such as button content.
 */
private val lambda2: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.done),
    )
}

private val lambda3: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.device_busy_syncing),
    )
}

private val lambda4: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.manual_sync),
    )
}

/**
 * This shows the same text as lambda4, but it is a separate object, so either can change without
 * affecting the other.
 */
private val lambda5: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.manual_sync),
    )
}

private val lambda6: @Composable () -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.background_sync),
    )
}

private val lambda7: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.done),
    )
}

/**
 * The BoxScope receiver is what makes align(Alignment.Center) available here. The empty spread
 * passes no format arguments, and alignCenter centres the warning text.
 */
private val lambda8: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize().align(Alignment.Center),
        verticalArrangement = Arrangement.Top,
        content = {
            GarvelinText(
                value = gkTextOf(
                    id = R.string.generic_ble_background_syncing_battery_warning,
                    formatArgs = *emptyArray(),
                    alignCenter = true
                ),
                color = GarvelinTheme.getColorTheme().secondaryText,
            )
        }
    )
}

/**
 * The 20.dp spacer puts a gap above the loading dots, and fillMaxWidth gives CenterHorizontally
 * the full width to centre them in.
 */
private val lambda9: @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Spacer(modifier = Modifier.height(20.dp))
            GarvelinLoadingDots()
        }
    )
}

private val lambda10: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.next),
    )
}

private val lambda11: @Composable RowScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.next),
    )
}

private val lambda12: @Composable () -> Unit = {
    GarvelinText(
        value = gkTextOf(id = R.string.searching),
    )
}

/**
 * The AnimatedVisibilityScope receiver means this can only run as content of an AnimatedVisibility
 * block.
 */
private val lambda13: @Composable AnimatedVisibilityScope.() -> Unit = {
    GarvelinText(
        value = gkTextOf(
            id = R.string.pair_notification_warning,
            formatArgs = *emptyArray()
        ),
        color = GarvelinTheme.getColorTheme().secondaryText,
        style = GarvelinTheme.getTypography().headlineSmall,
    )
}

/**
 * All three callbacks are empty lambdas, so any action they would report does nothing here.
 */
private val lambda14: @Composable () -> Unit = {
    BackgroundSync(
        true,
        { },
        { },
        { }
    )
}
