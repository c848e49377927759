package com.fensalor.event

sealed interface FensalorEngineEvent {
    val state: EngineState
    data class FensalorEngineState(override val state: EngineState) : FensalorEngineEvent
    /**
     * state defaults to ERROR, and fensalorEngineErrorOf relies on that default, so its events
     * always report EngineState.ERROR.
     */
    data class FensalorEngineError(
        override val state: EngineState = EngineState.ERROR,
        val engineErrorCode: EngineErrorCode
    ) : FensalorEngineEvent
}

internal fun fensalorEngineErrorOf(errorCode: EngineErrorCode): FensalorEngineEvent.FensalorEngineError {
    return FensalorEngineEvent.FensalorEngineError(
        engineErrorCode = errorCode
    )
}

internal fun fensalorEngineEventOf(engineState: EngineState): FensalorEngineEvent.FensalorEngineState {
    return FensalorEngineEvent.FensalorEngineState(engineState)
}
