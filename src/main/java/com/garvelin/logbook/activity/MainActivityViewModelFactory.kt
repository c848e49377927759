/*
 * Ignores the requested class and always builds a MainActivityViewModel through FactoryRegistry,
 * spreading the stored args as its arguments.
 */
package com.garvelin.logbook.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.logbook.viewmodel.MainActivityViewModel
import flavor.FactoryRegistry

class MainActivityViewModelFactory(
    private val args : Array<Any?>
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: if a caller asks for any class other than MainActivityViewModel, it
     * fails when the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V {
        return FactoryRegistry.create(MainActivityViewModel::class.java, *args) as V
    }
}
