package com.garvelin.library.utilities

import android.content.res.Resources
import android.view.View

val View.widthOrDisplayWidthIfGone: Int
    get() {
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        // A width of 0 also occurs before the first layout pass. In both cases the whole display
        // width in pixels is returned.
        return when (width) {
            0 -> {
                displayWidth // Just go with whole screen if we're gone
            }
            else -> {
                width
            }
        }
    }
