/*
 * Holds two raw lists and a ParsedPacket, assembled through the nested Builder. Only the second
 * list has a getter.
 */
package com.priveren.ddcs.lillydevice.insulin;

import com.priveren.ddcs.lillydevice.common.ParsedPacket;

import java.util.List;

public class InsulinProfile {
    private List firstList;
    private List secondList;
    private ParsedPacket serviceUuidHolder;

    public static Builder builder() {
        return new Builder();
    }

    public List getSecondList() {
        return this.secondList;
    }

    public static class Builder {
        private InsulinProfile insulinProfile;

        /**
         * Returns the builder's own instance without replacing it, so every build call on one
         * builder returns the same object. Setters called after build still modify that returned
         * profile. The method is package-private.
         */
        InsulinProfile build() {
            return this.insulinProfile;
        }

        public Builder setFirstList(List firstList) {
            this.insulinProfile.firstList = firstList;
            return this;
        }

        public Builder setSecondList(List secondList) {
            this.insulinProfile.secondList = secondList;
            return this;
        }

        public Builder setServiceUuidHolder(ParsedPacket serviceUuidHolder) {
            this.insulinProfile.serviceUuidHolder = serviceUuidHolder;
            return this;
        }

        private Builder() {
            this.insulinProfile = new InsulinProfile();
        }
    }
}
