/*
 * Builds the inbound Novo welcome greeting by putting the stored user's first name into a string
 * resource.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context

import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.logbook.R

class WelcomeInboundNovoActivityViewModel(val context: Context) : ViewModel() {

  fun getWelcomeText(): String? {
    return context.getString(
        R.string.welcome_inbound_novo_firstname, AppPreferences.getGKUser(context).firstName)
  }
}
