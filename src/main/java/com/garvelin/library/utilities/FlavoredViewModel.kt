package com.garvelin.library.utilities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import flavor.FactoryRegistry

/**
 * Lazily provides a view model of type [T] whose instance is built by the flavor's factory registry
 * from the given constructor arguments.
 */
inline fun <reified T : ViewModel> ViewModelStoreOwner.flavoredViewModel(vararg args: Any?) = lazy {
    // The provider is scoped to this owner, so the factory runs only when no T is stored yet;
    // later calls return the stored instance and ignore args.
    ViewModelProvider(this, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V {
            // The requested modelClass is ignored; the registry always builds T, hence the
            // unchecked cast.
            return FactoryRegistry.get(T::class.java, *args) as V
        }
    }).get(T::class.java)
}
