/*
 * Passes the stored user to the callback, or logs out when no user is stored.
 */
package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.data.gkmodels.GKUser
import app.preferences.AppPreferences

fun Context.getGKUserOrLogout(callback: (user: GKUser) -> Unit) {
  AppPreferences.getGKUser(this)?.let { user ->
    callback.invoke(user)
  } ?: run { LogoutUtil.logOut(this) }
}
