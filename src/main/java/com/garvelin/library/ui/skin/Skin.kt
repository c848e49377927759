/*
 * Declares a serializable skin that applies itself to a target, given a sealed context that wraps
 * either an AppCompatActivity or any other Context.
 */
package com.garvelin.library.ui.skin

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

interface Skin : Serializable {
     fun applyTo(skinContext: SkinContext, target: Any)

     sealed class SkinContext(open val context: Context) {
        data class ActivityContext(val activity: AppCompatActivity): SkinContext(activity)

        data class UnknownContext(override val context: Context): SkinContext(context)
    }
}
