/*
 * Records the wall-clock time when created through start and, on each mark, logs the time elapsed
 * since then under its tag as hours, minutes, seconds and milliseconds.
 */
package com.garvelin.util

class Stopwatch private constructor(private val tag: String) {

    private val startTime: Long = System.currentTimeMillis()

    fun mark(phaseName: String?) {
        // For example, 3,723,045 ms elapsed gives 3723 s with 45 ms left over, which is logged as
        // 01:02:03.045.
        val elapsedMillis = System.currentTimeMillis() - startTime
        val elapsedSeconds = elapsedMillis / 1000
        val millis = elapsedMillis - (1000 * elapsedSeconds)
        val hours = elapsedSeconds / 3600
        val minutes = elapsedSeconds % 3600 / 60
        val seconds = elapsedSeconds % 60
        logger.i(
            String.format(
                "%s - %s: %02d:%02d:%02d.%03d",
                tag, phaseName, hours, minutes, seconds, millis)
        )
    }

    companion object {

        private val logger = Logging.getLoggerForThisClass()

        fun start(tag: String): Stopwatch {
            return Stopwatch(tag)
        }
    }
}
