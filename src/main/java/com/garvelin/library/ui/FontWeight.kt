/*
 * Lists six text styles as one set of choices: five weights from regular to extra bold, and
 * italic.
 */
package com.garvelin.library.ui

enum class FontWeight {
    REGULAR,
    MEDIUM,
    SEMIBOLD,
    BOLD,
    EXTRABOLD,
    ITALIC,
}
