/*
 * Selectable tutorial screens; the enum holds one value, INSTRUCTIONS.
 */
package com.garvelin.library.tutorial

enum class TutorialSelectedScreen {
    INSTRUCTIONS;
}
