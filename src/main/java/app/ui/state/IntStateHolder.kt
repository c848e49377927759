/*
 * Wraps an Int as an IntValue in the state field; setValue replaces it, then calls onChange when
 * one is given.
 */
package app.ui.state

import g0.w1_2

class IntStateHolder(v: Int, private val onChange: ((Int) -> Unit)?): ValueHolder {
    private val state = w1_2.e(IntValue.of(v), null, 2, null)
    override fun getValue() = state.value.value()
    fun setValue(v: Int) { state.value = IntValue.of(v); onChange?.invoke(v) }
}
