/*
 * Helpers that gate code on whether a Skinnable's skin is a RedesignSkin; a null skin counts as
 * not redesign.
 */
package com.garvelin.ui.utils

import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.ui.skin.RedesignSkin

fun <T> Skinnable.runIfRedesign(block: () -> T): T? =
    if (isRedesign) block.invoke() else null

fun <T> Skinnable.runUnlessRedesign(block: () -> T?): T? = if (!isRedesign) block.invoke() else null

val Skinnable.isRedesign: Boolean
    get() = skin is RedesignSkin

val Skinnable.isNotRedesign
    get() = !isRedesign
