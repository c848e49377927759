/*
 * Page count or range with plural-aware text: PageRange(1) gives "1 page", PageRange(3) gives "3
 * pages", and PageRange(2, 5) gives "2 - 5 pages".
 */
package com.garvelin.data.models

class PageRange(val lo: Int, val hi: Int) {

    constructor(pages: Int) : this(pages, pages)

    override fun toString(): String {
        return when {
            lo == 1 && hi == 1 -> "1 page"
            lo == hi -> "$lo pages"
            else -> String.format("%d - %d pages", lo, hi)
        }
    }
}
