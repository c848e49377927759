/*
 * Routes an item to a per-type hook chosen by its runtime type; concrete skins implement every
 * hook and supply menuId. applyTo checks the types in order, so the first match wins, and an item
 * of no listed type is left untouched.
 */
package com.garvelin.ui.skin

import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.widget.Toolbar

import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.ui.views.EditTextWithTitleArea
import com.garvelin.ui.views.SpeechViewSkinner
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout

abstract class GarvelinSkin : Skin {

    /**
     * Menu resource id that each concrete skin supplies; nothing in this class reads it.
     */
    abstract val menuId: Int

    /**
     * skinCtx is passed only to the checkbox, toolbar, menu item and edit text hooks; the other
     * hooks get the item alone.
     */
    override fun applyTo(skinCtx: Skin.SkinContext, item: Any) {

        when (item) {
            is GarvelinTextView -> {
                skinGarvelinTextView(item)
            }

            is Button -> when (item) {
                is CheckBox -> {
                    skinCheckbox(skinCtx, item)
                }

                is GarvelinButton -> {
                    skinGarvelinButton(item)
                }
            }

            is Toolbar -> {
                skinToolbar(skinCtx, item)
            }

            is MenuItem -> {
                skinMenuItem(skinCtx, item)
            }

            is EditTextWithTitleArea -> {
                skinEditTextWithTitleArea(skinCtx, item)
            }

            is SpeechViewSkinner -> {
                skinSpeechView(item)
            }
            is TabLayout -> {
                skinTabLayout(item)
            }
            is LinearProgressIndicator -> {
                skinLinearProgressIndicator(item)
            }
        }
    }

    abstract fun skinGarvelinTextView(textView: GarvelinTextView)

    abstract fun skinCheckbox(skinCtx: Skin.SkinContext, checkBox: CheckBox)

    abstract fun skinGarvelinButton(button: GarvelinButton)

    abstract fun skinToolbar(skinCtx: Skin.SkinContext, toolbar: Toolbar)

    abstract fun skinMenuItem(skinCtx: Skin.SkinContext, menuItem: MenuItem)

    abstract fun skinEditTextWithTitleArea(
        skinCtx: Skin.SkinContext,
        editText: EditTextWithTitleArea,
    )

    abstract fun skinSpeechView(speechView: SpeechViewSkinner)

    abstract fun skinTabLayout(tabLayout: TabLayout)

    /**
     * Receives the LinearProgressIndicator matched in applyTo, under the parameter name tabLayout.
     */
    abstract fun skinLinearProgressIndicator(tabLayout: LinearProgressIndicator)
}
