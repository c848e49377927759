/*
 * Marks objects that hold an optional Skin and expose their child objects as a list.
 */
package com.garvelin.library.ui.skin

interface Skinnable {
     var skin: Skin?

     fun getSkinnableChildren(): List<Any>
}
