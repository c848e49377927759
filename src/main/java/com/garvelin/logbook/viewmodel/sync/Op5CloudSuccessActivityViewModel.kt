/*
 * Supplies fixed content for a success screen: a logo drawable resource ID and three strings
 * resolved from resources through the held context, with no state or input.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import androidx.lifecycle.ViewModel
import com.garvelin.logbook.R
import org.koin.core.component.KoinComponent

class Op5CloudSuccessActivityViewModel(
    val context: Context,
) : ViewModel(),
    KoinComponent {
    fun getLogoDrawable(): Int = R.drawable.op5_cloud_logo_success

    fun getTitle(): String = context.getString(R.string.cloud_success_title)

    fun getText(): String = context.getString(R.string.omnipod_op5_success_text)

    fun getButtonText(): String = context.getString(R.string.done)
}
