/*
 * Checks that a patient who joined the program but has no stored plan counts as having
 * acknowledged the last plan expiration.
 */
package com.garvelin.mids.core

import android.content.Context
import com.garvelin.mids.MidsProgram
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MidsStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Unlike the program in the other tests, no plan is stored after joining.
     */
    private val program = MidsProgram(context).join()

    @After
    fun tearDown() = program.leave()

    @Test
    fun aPatientWithNoPlanHasNoPlanEndingLeftToAcknowledge() {
        assertTrue(MidsManager.sharedInstance().state.isLastPlanExpirationAcked(context))
    }
}
