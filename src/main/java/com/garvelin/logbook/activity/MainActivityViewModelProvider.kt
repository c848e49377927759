/*
 * Supplies the MainActivityViewModel scoped to the given owner, as a function object that can be
 * called lazily.
 */
package com.garvelin.logbook.activity

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.garvelin.logbook.viewmodel.MainActivityViewModel

class MainActivityViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val args: Array<Any?>
): () -> MainActivityViewModel {

    override fun invoke(): MainActivityViewModel {
        val viewModelFactory = MainActivityViewModelFactory(args)
        // ViewModelProvider returns the instance already in the owner's store when there is one,
        // so args only take effect on the first creation.
        return ViewModelProvider(owner, viewModelFactory)[MainActivityViewModel::class.java]
    }
}
