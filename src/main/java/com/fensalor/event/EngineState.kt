/*
 * Names the three states the engine can report.
 */
package com.fensalor.event

enum class EngineState {
    STARTED,
    STOPPED,
    ERROR,
}
