package com.fensalor.ble

import android.bluetooth.BluetoothAdapter
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [BluetoothAdapter] from Koin, from the component's own scope if it has one, else from the root scope.
 */
internal class BluetoothAdapterProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> BluetoothAdapter {

    /**
     * The adapter is looked up again on every call and nothing is cached. The qualifier and
     * parameters are passed through unchanged, and either may be null.
     */
    override fun invoke(): BluetoothAdapter {
        return if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }.get<BluetoothAdapter>(qualifier, parameters)
    }
}
