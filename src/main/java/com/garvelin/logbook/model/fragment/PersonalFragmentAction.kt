/*
 * Sealed set of UI actions, each a separate subtype: a payload-free warning, an Intent to launch,
 * and new date-of-birth, diabetes-type or gender values to display.
 */
package com.garvelin.logbook.model.fragment

import android.content.Intent
import com.garvelin.data.gkmodels.GKUser
import java.util.Date

sealed class PersonalFragmentAction {
    object ShowDobAdultToMinorWarning : PersonalFragmentAction()
    data class ShowMinorToAdultTermsActivity(val intent: Intent) : PersonalFragmentAction()
    data class UpdateDobViews(val dob: Date) : PersonalFragmentAction()
    data class UpdateDiabetesType(val diabetesType: GKUser.DiabetesType) : PersonalFragmentAction()
    data class UpdateGender(val userGender: GKUser.Gender) : PersonalFragmentAction()
}
