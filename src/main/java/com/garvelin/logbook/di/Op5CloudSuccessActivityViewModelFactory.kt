package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.Op5CloudSuccessActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory class responsible for creating instances of [Op5CloudSuccessActivityViewModel].
 * This factory is used by the dependency injection framework (Koin) to construct the ViewModel
 * when it is requested within the Koin context.
 *
 * @see Op5CloudSuccessActivityViewModel
 */
internal object Op5CloudSuccessActivityViewModelFactory :
    Function2<Scope, ParametersHolder, Op5CloudSuccessActivityViewModel> {
    /**
     * Constructs an instance of [Op5CloudSuccessActivityViewModel].
     *
     * @param scope The current Koin [Scope], representing the scope in which the ViewModel is created.
     *              It is used here to extract the Android context needed by the ViewModel.
     * @param parameters Any additional parameters required to construct the ViewModel, though in this
     *                   case, the parameters are unused and can be ignored.
     * @return A new instance of [Op5CloudSuccessActivityViewModel] initialized with the Android context.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): Op5CloudSuccessActivityViewModel {
        // androidContext() throws if Koin start-up registered no Android context, so a missing
        // context fails here at creation time rather than inside the view model. Values the caller
        // places in the parameters holder are not read.
        return Op5CloudSuccessActivityViewModel(
            scope.androidContext()
        )
    }
}
