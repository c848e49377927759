/*
 * Base for each connection phase. start begins the phase, BLE events arrive through the callback
 * methods, and isComplete reports when the phase has reached its end step.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

abstract class ConnectStrategy {
    
    public abstract boolean isComplete();
    
    public abstract void start(BleAdapter adapter);
    
    /**
     * Every callback does nothing by default, so a subclass overrides only the events its phase
     * reacts to. DisconnectStrategy, for example, handles writes and nothing else.
     */
    public void onServicesDiscovered(BleAdapter adapter, int status) { }
    
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] payload, int status) { }
    
    public void onCharacteristicChangedEnabled(BleAdapter adapter, Handle handle, int status) {}
    
    public void onCharacteristicChangedDisabled(BleAdapter adapter, Handle handle, int status) { }
    
    public void onCharacteristicRead(BleAdapter adapter, Handle handle, byte[] payload, int status) { }
    
    public void onCharacteristicChanged(BleAdapter adapter, Handle handle, byte[] payload) { }
    
    public void onBonded(BleAdapter adapter) { }
}
