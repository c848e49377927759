/*
 * Serializable holder for a security mode and status flags, filled in through the nested Builder.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.io.Serializable;

/**
 * Definition of an object that contains device health information.
 */
public class DeviceState implements Serializable {
    private SecurityMode mode;
    private StatusFlags health;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DeviceState state;

        private Builder() {
            this.state = new DeviceState();
        }

        /**
         * Returns the state built so far and starts a fresh one, so later setter calls on this
         * builder cannot alter a state already returned. Any field not set stays null.
         */
        public DeviceState build() {
            DeviceState state1 = this.state;
            this.state = new DeviceState();
            return state1;
        }

        public Builder setMode(SecurityMode mode) {
            this.state.mode = mode;
            return this;
        }

        public Builder setHealth(StatusFlags health) {
            this.state.health = health;
            return this;
        }
    }
}
