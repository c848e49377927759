/*
 * Backs a settings screen whose popup menus write the chosen glucose data source or meter units
 * into AppPreferences, then post the label for what was stored to LiveData that the view observes.
 * Meter unit changes go through the user's preference object, which is saved and synced to the
 * server in one call. Menu filters limit which popup items are offered, and the visibility helpers
 * return View constants the layout can use directly. Consent changes go through ConsentsManager;
 * one of them is first sent to the server and recorded locally only after that request succeeds.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.Country
import com.garvelin.data.util.isPrimeDetectionAllowed
import com.garvelin.library.servertasks.user.PutDexcomConsentTask
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import java.sql.SQLException
import app.preferences.AppPreferences

open class SettingsFragmentViewModel(protected val context: Context) : ViewModel() {

    /**
     * Only the menu listener below sets this; the view gets the read-only LiveData beside it.
     */
    private val _dataSourceTitle: MutableLiveData<String> = MutableLiveData()
    val dataSourceTitle: LiveData<String> = _dataSourceTitle

    private val _meterUnitsTitle: MutableLiveData<String> = MutableLiveData()
    val meterUnitsTitle: LiveData<String> = _meterUnitsTitle

    /**
     * These strings are what gets stored in preferences, and getStringForDataSource matches the
     * same literals when it reads them back, so the two lists must change together.
     */
    private fun getDataSourceForMenuItem(item: MenuItem): String {
        return when (item.itemId) {
            R.id.cgm -> "cgm"
            R.id.bg -> "bg"
            else -> "not_specified"
        }
    }

    /**
     * Any item id not listed maps to NOT_SET rather than failing.
     */
    private fun getMeterUnitsForMenuItem(item: MenuItem): BloodGlucoseUnits {
        return when (item.itemId) {
            R.id.mgdl -> BloodGlucoseUnits.MGDL
            R.id.mmol -> BloodGlucoseUnits.MMOL
            else -> BloodGlucoseUnits.NOT_SET
        }
    }

    /**
     * The label is read back from preferences after the write, so it shows what was actually
     * stored; returning true marks the click as handled.
     */
    val dataSourceOnMenuItemClickListener: PopupMenu.OnMenuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
        context?.apply { AppPreferences.setGlucoseDataSource(this, getDataSourceForMenuItem(item)) }
        _dataSourceTitle.setValue(getStringForDataSource())
        true
    }

    val meterUnitsOnMenuItemClickListener: PopupMenu.OnMenuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
        context?.apply {
            // Read-modify-write: only the units field of the current preference object changes,
            // and the whole object is then saved and synced.
            val gkPreferences = AppPreferences.getGKPreferences(this)
            gkPreferences.meterUnits = getMeterUnitsForMenuItem(item).value
            AppPreferences.setGKPreferencesAndServerSync(this, gkPreferences)
        }
        _meterUnitsTitle.setValue(getStringForMeterUnits())
        true
    }

    /**
     * Counts non-soft-deleted CGM rows whose model is one of the listed names; a SQLException is
     * printed and reported as false.
     */
    private fun isDexcomSynced(): Boolean {
        try {
            val cgm = DatabaseHelper.getHelper(context).cgmDao.queryBuilder().where().eq("softDeleted", false).query()
            cgm?.apply {
                val dexcomCgm = this.filter { it.model == "G4" || it.model == "RO-433" || it.model == "G5" || it.model == "G5 Touchscreen Receiver" || it.model == "G6 Touchscreen Receiver" }
                if (dexcomCgm.count() > 0) return true
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * A null filter means every menu item is shown; the meter units filter uses the same
     * convention.
     */
    fun getDataSourceMenuItemFilter(): ((item: MenuItem) -> Boolean)? {
        return null
    }

    // Where the country doesn't allow changing units, only its default units are matched
    fun getMeterUnitsMenuItemFilter(): ((item: MenuItem) -> Boolean)? {
        // A missing user or country gives null, which is passed to Country unchanged.
        val countryOfResidence = AppPreferences.getGKUser(context)?.countryOfResidence
        if (!Country.supportsChangingBloodGlucoseUnits(countryOfResidence)) {
            val availableUnits = Country.defaultBloodGlucoseUnits(countryOfResidence)
            // For example, if the default is MMOL, only the mmol item passes and the mgdl item is
            // filtered out.
            return { item: MenuItem -> (getMeterUnitsForMenuItem(item) == availableUnits) }
        }
        return null
    }

    fun getDataSourceMenuResId() = R.menu.data_source_popup

    fun getMeterUnitsMenuResId() = R.menu.meter_units_popup

    /**
     * Stored values other than the two known ones fall back to the not_specified label, and
     * orEmpty turns a null result into an empty string.
     */
    fun getStringForDataSource(): String {
        return context?.let { context ->
            when (AppPreferences.getGlucoseDataSource(context)) {
                "cgm" -> context.getString(R.string.cgm)
                "bg" -> context.getString(R.string.bg)
                else -> context.getString(R.string.not_specified)
            }
        }.orEmpty()
    }

    fun getStringForMeterUnits(): String {
        return context?.let { context ->
            when (AppPreferences.getGKUser(context).preferences.meterUnits) {
                BloodGlucoseUnits.MGDL.value -> context.getString(R.string.mg_dl)
                BloodGlucoseUnits.MMOL.value -> context.getString(R.string.mmol)
                else -> context.getString(R.string.not_specified)
            }
        }.orEmpty()
    }

    /**
     * Sends "agree" or "disagree" to the server; the local consent is updated only in onSuccess,
     * so on error it keeps its old value and the error is only printed.
     */
    fun onDexcomConsentValueChange(shareData: Boolean) {
        val task = PutDexcomConsentTask(RetrofitUtil.createRetrofit(context))
        task.execute(object : ApiListener<Void?>() {
            override fun onSuccess(s: Void?) {
                ConsentsManager.consentTo(GKConsent.AgreementType.DEXCOM, shareData)
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onPreExecute() {}

        }, if (shareData) "agree" else "disagree")
    }

    /**
     * Unlike the consent above, this one is recorded locally with no server request.
     */
    fun onNovoConsentValueChange(value: Boolean) {
        ConsentsManager.consentTo(GKConsent.AgreementType.NOVO_MIDS, value)
    }

    fun shouldShowPrimeDetection(): Int {
        return if (AppPreferences.getGKUser(context).isPrimeDetectionAllowed()) View.VISIBLE else View.GONE
    }

    /**
     * Open so a subclass can change it, while the non-open variant below returns a fixed value.
     */
    open fun showActivationContainer(): Int {
        return View.VISIBLE
    }

    fun showActivationContainerGarvelin(): Int {
        return View.GONE
    }

    open fun showShareDateWithC4C(): Int {
        return View.VISIBLE
    }

    /**
     * Visible only once the agreement recorded by onNovoConsentValueChange has been consented to.
     */
    fun showShareDateWithC4CGarvelin(): Int {
        val user = AppPreferences.getGKUser(context)
        return if (ConsentsManager.hasConsentedTo(GKConsent.AgreementType.NOVO_MIDS)) View.VISIBLE else View.GONE
    }
}
