/*
 * Tracks the current ConnectionState and accepts a change only if the pair (current, next) is in a
 * fixed set built in the constructor. The first change from the unset state is accepted without
 * checking. Asking for the current state again changes nothing and returns false, and any other
 * unlisted pair throws.
 */
package com.priveren.ddcs.lillydevice.common;

import static com.priveren.ddcs.lillydevice.common.ConnectionState.AUTHENTICATING;
import static com.priveren.ddcs.lillydevice.common.ConnectionState.CONNECTED;
import static com.priveren.ddcs.lillydevice.common.ConnectionState.CONNECTING;
import static com.priveren.ddcs.lillydevice.common.ConnectionState.DISCONNECTED;
import static com.priveren.ddcs.lillydevice.common.ConnectionState.DISCONNECTING;
import static com.priveren.ddcs.lillydevice.common.ConnectionState.SCANNING;

import androidx.core.util.Pair;

import java.util.HashSet;
import java.util.Set;

public class ConnectionStateMachine {

    /**
     * Holds the 23 allowed (from, to) pairs. Lookup with a fresh Pair works because androidx Pair
     * compares both elements with equals.
     */
    private Set transitions = new HashSet(23);
    private ConnectionState state;

    /**
     * Example: CONNECTED may only go to DISCONNECTED or DISCONNECTING, and CANCELLED is reachable
     * only from AUTHENTICATING.
     */
    ConnectionStateMachine() {
        // any state to any state transition must be added here
        transitions.add(new Pair(DISCONNECTED, CONNECTED));
        transitions.add(new Pair(DISCONNECTED, CONNECTING));
        transitions.add(new Pair(DISCONNECTED, AUTHENTICATING));
        transitions.add(new Pair(DISCONNECTED, SCANNING));

        transitions.add(new Pair(CONNECTING, DISCONNECTING));
        transitions.add(new Pair(CONNECTING, DISCONNECTED));
        transitions.add(new Pair(CONNECTING, CONNECTED));
        transitions.add(new Pair(CONNECTING, AUTHENTICATING));

        transitions.add(new Pair(AUTHENTICATING, DISCONNECTING));
        transitions.add(new Pair(AUTHENTICATING, DISCONNECTED));
        transitions.add(new Pair(AUTHENTICATING, CONNECTING));
        transitions.add(new Pair(AUTHENTICATING, CONNECTED));

        transitions.add(new Pair(CONNECTED, DISCONNECTED));
        transitions.add(new Pair(CONNECTED, DISCONNECTING));

        transitions.add(new Pair(DISCONNECTING, DISCONNECTED));
        transitions.add(new Pair(DISCONNECTING, SCANNING));

        transitions.add(new Pair(SCANNING, DISCONNECTED));
        transitions.add(new Pair(SCANNING, CONNECTING));
        transitions.add(new Pair(SCANNING, AUTHENTICATING));

        transitions.add(new Pair(AUTHENTICATING, ConnectionState.CANCELLED));
        transitions.add(new Pair(ConnectionState.CANCELLED, DISCONNECTED));
        transitions.add(new Pair(ConnectionState.CANCELLED, AUTHENTICATING));
        transitions.add(new Pair(ConnectionState.CANCELLED, SCANNING));
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Returns true when the state changed. Example: from CONNECTED, asking for CONNECTED returns
     * false, DISCONNECTED returns true, and SCANNING throws IllegalStateException naming both
     * descriptions.
     */
    boolean transitionTo(ConnectionState state) {
        // With no state yet, the requested state is taken without consulting the set.
        if (this.state == null) {
            this.state = state;
            return true;
        }

        if (state.equals(this.state)) {
            return false;
        }

        if (!transitions.contains(new Pair(this.state, state))) {
            throw new IllegalStateException("state transition not allowed: " + this.state.getDescription() + " to " + state.getDescription());
        }

        this.state = state;
        return true;
    }
}
