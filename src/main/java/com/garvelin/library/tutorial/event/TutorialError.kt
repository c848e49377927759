package com.garvelin.library.tutorial.event

sealed interface TutorialError {
    data object DeviceError : TutorialError
    data object ServerSyncError : TutorialError
    data object GenericError : TutorialError
    data object DeviceNotFound : TutorialError
}
