/*
 * Immutable model of a care program, carrying its GKCareProgram status and whether the patient
 * sees it.
 */
package com.garvelin.logbook.model

import com.garvelin.data.gkmodels.careprograms.GKCareProgram

data class CareProgram(
    val title: String,
    val description: String,
    val url: String,
    val status: GKCareProgram.CareProgramStatus,
    val showToPatient: Boolean
)
