package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.EditPenInsulinDoseDetailsActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.definition.Definition

/**
 * Defines the [EditPenInsulinDoseDetailsActivityViewModel] instance.
 */
internal val EditPenInsulinDoseDetailsActivityViewModelDefinition: Definition<EditPenInsulinDoseDetailsActivityViewModel> = {
    EditPenInsulinDoseDetailsActivityViewModel(
        app = androidApplication(),
        savedStateHandle = get(),
        databaseHelper = get(),
        repository = get(),
    )
}
