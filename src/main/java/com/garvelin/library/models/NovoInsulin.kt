/*
 * Pairs an insulin guid with an Int resId; data-class equality compares both fields.
 */
package com.garvelin.library.models

data class NovoInsulin(val guid: String, val resId: Int)
