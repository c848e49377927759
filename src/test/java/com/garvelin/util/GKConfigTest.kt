/*
 * Checks that GKConfig derives the app type from applicationInfo.className, and that
 * ConversionUtil converts glucose values through its internal integer format.
 */
package com.garvelin.util

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GKConfigTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun appTypeFollowsTheApplicationClassName() {
        assertEquals(GKConfig.AppType.GARVELIN, GKConfig.getApp(context))
        // Changing the shared applicationInfo directly is enough, because getApp reads className
        // on each call.
        context.applicationInfo.className = "com.garvelin.cro.CroApplication"
        assertEquals(GKConfig.AppType.CRO, GKConfig.getApp(context))
        context.applicationInfo.className = "com.example.OtherApplication"
        assertEquals(GKConfig.AppType.NONE, GKConfig.getApp(context))
        assertFalse(GKConfig.isCro(context))
    }

    @Test
    fun glucoseUnitsConvertThroughTheInternalFormat() {
        val internal = ConversionUtil.mmolToInternal(5.5)
        // 5.5 mmol/L is stored as the integer 9909.
        assertEquals(9909, internal)
        assertEquals(5.5, ConversionUtil.internalToMmol(internal), 0.01)
        // The same 9909 reads as 99.09 mg/dL, which is the internal value divided by 100.
        assertEquals(99.09, ConversionUtil.internalToMgdl(internal), 0.001)
    }
}
