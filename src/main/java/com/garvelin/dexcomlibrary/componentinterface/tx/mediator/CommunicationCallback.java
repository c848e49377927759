/*
 * Receives connection results, Bluetooth radio state changes and coarse location permission
 * changes, plus periodic interval ticks inherited from IntervalListener.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.time.IntervalListener;
import com.garvelin.dexcomlibrary.model.enums.BluetoothRadioState;

public interface CommunicationCallback extends IntervalListener
{
	void evConnectionError( EvConnectionError errorEvent );
	void evConnectionSuccess( EvConnectionSuccess successEvent );
	void evBluetoothRadioChange( BluetoothRadioState state );
	void evCoarseLocationPermission( boolean accessEnabled );
}
