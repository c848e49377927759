/*
 * Derives a list item key by passing an index and the item found there to the caller's key
 * function.
 */
package com.garvelin.logbook.activity

import com.garvelin.library.ui.SelectableCompatiblePen

class EditPenInsulinDoseIndexedItemKeyLambda(
    private val key: (Int, SelectableCompatiblePen) -> Any,
    private val items: List<SelectableCompatiblePen>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
