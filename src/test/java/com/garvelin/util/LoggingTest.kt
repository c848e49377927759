/*
 * Checks the diagnostics log file across a full lifecycle: initialize, log in the default mode,
 * switch to FULL, shut down, then read the file back. Each step's effect is judged only from the
 * file text afterwards. tearDown shuts diagnostics down and sets ALWAYS_ON again, so the FULL mode
 * chosen here does not carry over to other tests.
 */
package com.garvelin.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Logging.shutdownDiagnostics()
        Logging.setDiagnosticsMode(context, Logging.DiagnosticsMode.ALWAYS_ON)
    }

    @Test
    fun diagnosticsFileKeepsVerboseOnlyInFullMode() {
        Logging.initializeDiagnostics(context)
        val logger = Logging.getLoggerForThisClass()
        // This verbose line is written before FULL mode is on, and the file must not contain it.
        logger.v(Logging.Tags.METER, "dropped")
        // The error is written as "E/LoggingTest: failed", with the exception's class and message
        // on the next line.
        logger.e("failed", IllegalStateException("boom"))
        Logging.setDiagnosticsMode(context, Logging.DiagnosticsMode.FULL)
        assertTrue(logger.isLoggable(Logging.Tags.ALGORITHM, android.util.Log.VERBOSE))
        logger.v(Logging.Tags.METER, "kept")
        Logging.shutdownDiagnostics()
        // Logged after shutdownDiagnostics, so this line must not reach the file.
        logger.i("after shutdown")

        val text = File(Logging.getDiagnosticsFilePath()).readText()
        assertTrue(text.contains("E/LoggingTest: failed\njava.lang.IllegalStateException: boom"))
        // A tagged line puts the tag name in brackets before the message.
        assertTrue(text.contains("V/LoggingTest: [METER] kept"))
        assertFalse(text.contains("dropped"))
        assertFalse(text.contains("after shutdown"))
        assertEquals(1, Logging.DiagnosticsMode.FULL.value)
    }
}
