/*
 * Round-trips GKTreatmentPlan through its JSON form and Gson's GKTreatmentPlanGson. It checks
 * which fields survive the trip and that a plan without an end date still produces JSON.
 */
package com.garvelin.mids.gkmodel

import android.content.Context
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GKTreatmentPlanTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A minimal started plan; each test adds only the fields it checks.
     */
    private fun plan() = GKTreatmentPlan().apply {
        guid = "plan-1"
        status = GKTreatmentPlan.Status.STARTED
        timestampUtc = Date()
    }

    /**
     * getJsonElement builds the JSON, Gson parses it into the Gson class, and the GKTreatmentPlan
     * constructor builds the copy. A field survives only if each of these three steps carries it.
     */
    private fun reparsed(plan: GKTreatmentPlan) =
        GKTreatmentPlan(Gson().fromJson(plan.getJsonElement(context), GKTreatmentPlan.GKTreatmentPlanGson::class.java))

    @Test
    fun aPlansJsonKeepsItsProviderGroupSiteAndWhoChangedItsStatus() {
        val plan = plan().apply {
            providerGroupSite = "Titration Clinic"
            statusChangedBy = GKTreatmentPlan.StatusChangedBy.PROFESSIONAL
            endDate = Date()
        }

        val copy = reparsed(plan)

        assertEquals("Titration Clinic", copy.providerGroupSite)
        assertEquals(GKTreatmentPlan.StatusChangedBy.PROFESSIONAL, copy.statusChangedBy)
    }

    @Test
    fun aPlanWithNoEndDateMakesItsJson() {
        // A null endDate must not make the JSON step throw, and it comes back null.
        assertEquals(null, reparsed(plan()).endDate)
    }
}
