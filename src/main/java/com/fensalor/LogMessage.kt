/*
 * Models log entries as four data classes, each holding message text and an optional throwable
 * that defaults to null.
 */
package com.fensalor

/**
 * Being sealed lets a when over LogMessage cover all four kinds without an else branch.
 */
sealed interface LogMessage{
    val message:String
    val throwable:Throwable?

    data class Error(
        override val message: String,
        override val throwable: Throwable? = null
    ): LogMessage

    data class Information(
        override val message: String,
        override val throwable: Throwable? = null
    ): LogMessage

    data class Debug(
        override val message: String,
        override val throwable: Throwable? = null
    ): LogMessage

    data class Warning(
        override val message: String,
        override val throwable: Throwable? = null
    ): LogMessage
}
