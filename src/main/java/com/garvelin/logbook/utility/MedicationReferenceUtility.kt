/*
 * Downloads the medication reference list, or parses a bundled mock response when running under
 * tests, and stores it in the local database. processMedications sorts the list with
 * BRAND_COMPARATOR. In one batch it then copies the generic name into any empty brand, clears
 * generic and upserts each row. Finally it marks the references as upgraded in AppPreferences.
 * Failures are only printed.
 */
package com.garvelin.logbook.utility

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.servertasks.GetMedicationReferenceTask
import com.garvelin.library.utilities.createRetrofitWithoutCookieJar
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.util.MockUtil
import com.google.gson.Gson
import java.sql.SQLException
import java.util.Arrays
import java.util.concurrent.Callable

object MedicationReferenceUtility {
    /**
     * Orders by display name: the brand when it is non-null and non-empty, otherwise the generic
     * name. For example, a med with brand "Zeta" sorts after one with an empty brand and generic
     * "Alpha". Generic must be non-null whenever the brand is missing or empty, or the !! throws.
     */
    private val BRAND_COMPARATOR = Comparator<GKMedicationReference> { med1, med2 ->
        val brand1 = med1.brand
        val brand2 = med2.brand
        when {
            brand1 == null && brand2 == null -> med1.generic!!.compareTo(med2.generic!!)

            // Takes med1's brand when it is non-empty.
            brand1 != null && !brand1.isEmpty() ->
                when {
                    brand2 != null && !brand2.isEmpty() -> brand1.compareTo(brand2)
                    else -> brand1.compareTo(med2.generic!!)
                }
            else -> med1.generic!!.compareTo(
                if (brand2 != null && !brand2.isEmpty()) brand2 else med2.generic!!
            )
        }
    }

    @JvmStatic
    fun loadMedicationReferences(context: Context) {
        if (MockUtil.isRunningTest()) {
            val refs = Gson().fromJson(
                MockObjects.getMedicationsResponseString(),
                Array<GKMedicationReference>::class.java
            )
            processMedications(context, refs!!)
        } else {
            GetMedicationReferenceTask(RetrofitUtil.createRetrofitWithoutCookieJar(context))
                .execute(object : ApiListener<Array<GKMedicationReference>>() {
                    override fun onPreExecute() {
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                    }

                    override fun onSuccess(meds: Array<GKMedicationReference>) {
                        processMedications(context, meds)
                    }
                })
        }
    }

    private fun processMedications(context: Context, medicationReferences: Array<GKMedicationReference>) {
        try {
            val dao = DatabaseHelper.getHelper(context).medicationReferenceDao
            // Sorting has to happen before generic is nulled below, since the comparator still
            // reads generic.
            Arrays.sort(medicationReferences, BRAND_COMPARATOR)
            // callBatchTasks runs all upserts as one batch; an exception inside it skips the
            // upgraded flag.
            dao.callBatchTasks(object : Callable<Void> {
                @Throws(SQLException::class)
                override fun call(): Void? {
                    for (medicationReference in medicationReferences) {
                        val brand = medicationReference.brand
                        if (brand == null || brand.isEmpty()) {
                            medicationReference.brand = medicationReference.generic
                        }
                        // After this step brand alone holds the display name, and rows written
                        // here carry no generic value.
                        medicationReference.generic = null
                        dao.createOrUpdate(medicationReference)
                    }
                    return null
                }
            })
            AppPreferences.setMedicationReferencesUpgraded(context, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun testBrandComparator(): Comparator<GKMedicationReference> = BRAND_COMPARATOR
}
