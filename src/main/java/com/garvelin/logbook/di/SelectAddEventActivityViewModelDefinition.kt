package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.SelectAddEventActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.definition.Definition

/**
 * Defines the [SelectAddEventActivityViewModel] instance.
 */
internal val SelectAddEventActivityViewModelDefinition: Definition<SelectAddEventActivityViewModel> = {
    SelectAddEventActivityViewModel(
        app = androidApplication(),
    )
}
