package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.BloodGlucoseUnits

import java.sql.SQLException

import retrofit2.Retrofit

internal class GKUserServerSyncManager(retrofit: Retrofit, context: Context, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler) : ServerSyncManager<GKUser, GKUser.GKUserGson>(retrofit, context, null, GKUser::class.java, GKUser.GKUserGson::class.java, config, dataHandler) {

    companion object {
        private const val POST_ENROLLMENT_GRACE_PERIOD = 30000L // Thirty seconds
    }

    private var localUser: GKUser? = null

    /**
     * True once more than 30000 ms have passed since enrollment completed. For example, 10 s after
     * enrollment it is false, so server values are not copied onto the local user.
     */
    private val isNotInPostEnrollmentGracePeriod: Boolean
        get() = System.currentTimeMillis() - getDataHandler().getEnrollmentCompletedTimestamp() > POST_ENROLLMENT_GRACE_PERIOD

    private fun saveSpecialGKUserFields(user: GKUser) {
        user.isMinor?.let {
            getDataHandler().storeIsMinor(it)
        }

        user.guardianConsented?.let {
            getDataHandler().storeGuardianConsented(it)
        }

        user.guardianEmail?.let {
            getDataHandler().storeGuardianEmail(it)
        }
    }

    /**
     * If the local user has no meter unit preference yet, set it to the kiosk unit preference
     *
     * @return true if updated
     */
    private fun updateKioskMeterUnits(): Boolean {
        // Only a NOT_SET preference is replaced; an existing unit choice is kept.
        if (localUser?.preferences?.meterUnits == BloodGlucoseUnits.NOT_SET.value) {
            localUser?.preferences?.meterUnits = getDataHandler().getKioskUnitPreference().value // store the kiosk unit preference as its int value
            return true
        }
        return false
    }

    @Throws(SQLException::class)
    override fun getNewlyUpdatedObjects(): List<GKUser>? {
        // Registers on every call. localUser is only set when a response is processed, so before
        // that the list is empty.
        session?.addSecondPhaseManager(this) // register for a second upload phase
        return ArrayList<GKUser>().apply {
            localUser.takeIf { it?.updatedByClient == true }?.let { localUser ->
                add(localUser)
            }

        }
    }

    @Throws(Exception::class)
    override fun markUpdatedObjectsAsUploaded(list: List<GKUser>?) {
        // The meter-units flag is false because no unit change is made here.
        localUser?.let { it.updatedByClient = false }
        getDataHandler().storeLocalUser(localUser, false)
    }

    override suspend fun updateDatabaseWithResponseObjects(databaseHelper: GarvelinDatabaseHelper?, response: ServerSyncTask.BaseResponse<GKUser>): Boolean {
        val kiosk = getDataHandler().isKiosk()

        // Only the first result is used; a null or empty result list throws.
        val user = response.results!![0]
            localUser = getDataHandler().getLocalUser()
            if (localUser == null) {
                localUser = user // if user doesn't exist locally, store new
            } else if (kiosk && getDataHandler().isKioskNewUser()) { // kiosk and new kiosk user
                user.run { // copy local values onto the server user and make it newer
                    	diabetesType = localUser!!.diabetesType
                    	mrn = localUser!!.mrn
                    	phoneNumber = localUser!!.phoneNumber
                    	dateOfBirthGMT = localUser!!.dateOfBirthGMT
                    	// The extra millisecond makes the merged user newer than the server copy
                    	// by the updatedAt comparison.
                    	updatedAt += 1
                }
                localUser = user
            } else if (kiosk || localUser!!.updatedAt < user.updatedAt) { // kiosk or server user is newer
                if (isNotInPostEnrollmentGracePeriod) { // make sure not within grace period
                    logger.d("Updating existing $objectTypeName")
                    // Inside the grace period the local user is left unchanged but is still stored
                    // below.
                    localUser?.copyFrom(user)
                }
            } else { // local user is not older, so skip for now - also mark this user to be updated by client if newer, so it gets sent up in the next phase
                logger.d("Local $objectTypeName is newer than sent $objectTypeName, skipping")
                // Only a strictly newer local user is flagged; equal timestamps send nothing. This
                // path returns without storing the local user.
                localUser?.updatedByClient = localUser!!.updatedAt > user.updatedAt
                saveSpecialGKUserFields(user)
                return true
            }

            if (!kiosk) { // as long as not kiosk, update user
                saveSpecialGKUserFields(user)
                val hasUpdatedKioskMeterUnits = if (kiosk) updateKioskMeterUnits() else false
                getDataHandler().addValidicDevices(localUser)
                getDataHandler().storeLocalUser(localUser, hasUpdatedKioskMeterUnits)
                return true
            }
            // only reach this point in kiosk mode!

            val kioskUnits = getDataHandler().getKioskUnitPreference()
            // Kiosk checks in order: no kiosk units, user units unset, units equal; each stores
            // the user. Any other combination is a mismatch.
            if (kioskUnits == BloodGlucoseUnits.NOT_SET) { // no kiosk unit choice
                val hasUpdatedKioskMeterUnits = if (kiosk) updateKioskMeterUnits() else false
                getDataHandler().addValidicDevices(localUser)
                getDataHandler().storeLocalUser(localUser, hasUpdatedKioskMeterUnits)
                return true
            }
            // only reach this point in kiosk mode w/ kiosk unit choice

            val localPrefs = localUser?.preferences
            if (localPrefs?.meterUnits == BloodGlucoseUnits.NOT_SET.value) { // no user device preference set
                // Here updateKioskMeterUnits copies the kiosk units onto the user and returns
                // true.
                val hasUpdatedKioskMeterUnits = if (kiosk) updateKioskMeterUnits() else false
                getDataHandler().addValidicDevices(localUser)
                getDataHandler().storeLocalUser(localUser, hasUpdatedKioskMeterUnits)
                return true
            }
            // only reach this point in kiosk mode w/ kiosk unit choice and user device preference

            if (localPrefs?.meterUnits == kioskUnits.value) { // one more check: do kiosk unit choice and existing user device unit preference match?
                val hasUpdatedKioskMeterUnits = if (kiosk) updateKioskMeterUnits() else false
                getDataHandler().addValidicDevices(localUser)
                getDataHandler().storeLocalUser(localUser, hasUpdatedKioskMeterUnits)
                return true
            }

            // if we've reached this point, that means we have a unit mismatch and need to report an error
            publishProgress(ServerSyncListener.ProgressTag.GET_ERROR, ValidationException.unknown("Incompatible units"))
            // On a unit mismatch the local user is not stored.
            return false

    }

}
