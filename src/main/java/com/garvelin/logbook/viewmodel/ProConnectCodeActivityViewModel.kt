/*
 * Keeps a provider connection code typed into an EditText in a StateFlow and reports through
 * canProceed whether it may be submitted. setUp clears the code when the launching intent carries
 * a proconnectError exception. The same code is then passed on via getCodeBundle.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.preferences.AppPreferences
import com.garvelin.ui.views.bindWith
import flow.FlowCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class ProConnectCodeActivityViewModel(private val app: Application) : AndroidViewModel(app) {
    private val _code = MutableStateFlow("")
    var exception: Exception? = null

    fun setUp(intent: Intent?) {
        val ex = intent?.getSerializableExtra("proconnectError")

        // A missing extra, or one that is not an Exception, leaves exception null, and in that
        // case the code and FlowCoordinator.bundle are not touched.
        exception = ex as? Exception

        if (exception != null) {
            _code.value = ""
            // The error key is removed from the shared bundle so it is not picked up again later.
            FlowCoordinator.bundle?.remove("proconnectError")
        }
    }

    fun bindCodeInput(view: EditText) {
        // The binding coroutine is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            view.bindWith(_code)
        }
    }

    fun getCodeBundle() = Bundle().apply { putString("proconnectCode", _code.value) }

    // A code may be used when it is not empty and not already linked to a provider group site.
    val canProceed = flow<Boolean> {
        // This is a cold flow: each collector starts its own collection, receives the current code
        // first, then gets one emission per distinct new value.
        _code.collect {
            val codeIsValid = it.isNotEmpty() &&
                AppPreferences.getProviderGroupSites(app).none { site ->
                    site.authCode == _code.value
                }

            emit(codeIsValid)
        }
    }
}
