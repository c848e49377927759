/*
 * Names four battery-drain conditions, each paired with a camel-case key string that getDrainEvent
 * returns.
 */
package com.priveren.ddcs.lillydevice.insulin;

public enum DrainEvent {
    REPEATED_BUTTON_PRESSES("repeatedButtonPresses"),
    LONG_BUTTON_PRESSES("longButtonPresses"),
    TOO_MANY_MANUAL_SYNCS("tooManyManualSyncs"),
    TOO_MANY_PAIRING_REQUESTS("tooManyPairingRequests");
    private String drainEvent;
    DrainEvent(String drainEvent){
        this.drainEvent = drainEvent;
    }
    public String getDrainEvent(){
        return this.drainEvent;
    }
}
