package com.garvelin.logbook.activity

import com.garvelin.library.ui.SelectableCompatiblePen

class EditPenInsulinDoseIndexedItemContentTypeLambda(
    private val items: List<SelectableCompatiblePen>,
) : (Int) -> Any? {
    // Items carry no content type; the item is still looked up by its index.
    override fun invoke(index: Int): Any? {
        items[index]
        // Null gives all rows one shared type, so rows can reuse each other's compositions.
        return null
    }
}
