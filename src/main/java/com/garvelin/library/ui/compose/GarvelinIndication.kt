package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import s.y_2
import s.z_2

import u.k_2

import y0.c_2

@ExcludeFromJacocoGeneratedReport
internal object GarvelinIndication : y_2 {

    @Composable
    override fun rememberUpdatedInstance(interactionSource: k_2): z_2 {
        return NoIndicationInstance
    }

    /**
     * A single shared instance serves every interaction source, so nothing is remembered per
     * source.
     */
    private object NoIndicationInstance : z_2 {

        override fun c_2.drawIndication() {
            R0()
        }
    }
}
