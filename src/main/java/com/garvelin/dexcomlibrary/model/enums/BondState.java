package com.garvelin.dexcomlibrary.model.enums;

public enum BondState {

    /**
     * Unknown is distinct from BondNone, which means no active relationship.
     */
    Unknown,

    // No active relationship.
    BondNone,

    // Bonding in progress.
    Bonding,

    // The transmitter relationship is bonded.
    Bonded

}
