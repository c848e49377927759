/*
 * Shows the patient research information screen with a back button, passing isRedesign as false
 * for the toolbar title. The screen closes itself when the OK button is tapped, and unlike the
 * other screens here it never calls readAndApplySkin.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.View
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle

class PatientResearchInfoActivity: LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_patient_research)
        setUpToolbarTitle(R.string.join_garvelin_patient_research, showBackButton = true, isRedesign = false)
        findViewById<GarvelinButton>(R.id.btnOk).setOnClickListener { finish() }
    }

}
