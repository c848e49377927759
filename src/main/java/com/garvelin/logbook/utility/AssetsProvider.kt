/*
 * Delegates the logo lookup to the AssetsUtil each implementer supplies.
 */
package com.garvelin.logbook.utility

import org.koin.core.component.KoinComponent

interface AssetsProvider : KoinComponent {
    val assetsUtil: AssetsUtil

    fun getLogoDrawable(): Int = assetsUtil.getLogoDrawable()
}
