/*
 * Keeps the state in a MutableStateFlow and exposes it only as a read-only StateFlow, so
 * subclasses change it through reducers alone. setState applies a plain reducer atomically, and
 * launchSetState runs a suspending reducer inside a coroutine of the given scope.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A view model that holds one view state; each change reduces the current state to the next.
 */
abstract class AndroidReduxViewModel<S>(application: Application, initialState: S) :
    AndroidViewModel(application) {

    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<S> = _state.asStateFlow()

    protected fun setState(reducer: S.() -> S) {
        _state.update { it.reducer() }
    }

    protected fun launchSetState(scope: CoroutineScope, reducer: suspend S.() -> S): Job =
        scope.launch {
            // If the state changes while the reducer is suspended, compareAndSet fails and the
            // reducer runs again on the newer state. Reducers must therefore give the right result
            // when run more than once.
            while (true) {
                val current = _state.value
                val next = current.reducer()
                if (_state.compareAndSet(current, next)) break
            }
        }
}
