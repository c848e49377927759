/*
 * Builds a GlareImageView that fills a FrameLayout parent and shows the given drawable resource.
 * The glare is not started here.
 */
@file:JvmName("GlareImageViewKt")

package com.garvelin.library.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

fun loadingGlareImageView(context: Context, imageResId: Int) = GlareImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    imageView.apply {
        // FIT_XY stretches the drawable to the view's bounds and ignores its aspect ratio.
        scaleType = ImageView.ScaleType.FIT_XY
        setImageResource(imageResId)
    }
}
