/*
 * Picture source for a goal card: a drawable resource id or an image URL.
 */
package com.garvelin.ui.views.goals

sealed class GoalIllustration {
    data class LocalDrawable(val res: Int): GoalIllustration()
    data class Url(val url: String): GoalIllustration()
}
