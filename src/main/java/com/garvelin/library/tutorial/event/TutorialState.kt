package com.garvelin.library.tutorial.event

/**
 * The stage of the device tutorial; each specification draws one screen per stage.
 */
sealed interface TutorialState {
    data object Instructions : TutorialState
    data class Searching(val state: TutorialSearchState) : TutorialState
    data class Syncing(val percentProgress: Int) : TutorialState
    data object Success : TutorialState
    data object SyncTime : TutorialState
    data class Error(val error: TutorialError) : TutorialState
}
