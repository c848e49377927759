/*
 * Returns logo 0 unless a subclass overrides getLogoDrawable. A separate, non-overridable method
 * gives the fixed logo resource.
 */
package com.garvelin.logbook.utility

import com.garvelin.logbook.R

open class AssetsUtil {
    open fun getLogoDrawable(): Int {
        return 0
    }

    fun getLogoDrawableGarvelin(): Int {
        return R.drawable.logo
    }
}
