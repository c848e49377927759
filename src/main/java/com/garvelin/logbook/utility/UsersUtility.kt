package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.data.gkmodels.GKUser
import users.getGKUser

fun Context.getGKUserOrLogout(callback: (user: GKUser) -> Unit) {
  getGKUser()?.let { user ->
    callback.invoke(user)
  } ?: run { LogoutUtil.logOut(this) }
}
