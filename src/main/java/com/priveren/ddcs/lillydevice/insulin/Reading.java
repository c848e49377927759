/*
 * Serializable record of one device reading: a sequence number, a sequence anchor, a sample span,
 * start and end instants, a label, a count and flags. The nested Builder assembles it and resets
 * after each build.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.io.Serializable;
import java.time.Instant;

import app.insulin.SequenceAnchor;
import app.insulin.Span;

/**
 * Data model for representing a device reading dataset.
 **/
public class Reading implements Serializable {

    private int sequenceNumber;  // sequence number
    /**
     * The Builder has no setter for this field, so readings made through it report the fallback
     * anchor from getStatus.
     */
    private SequenceAnchor status;
    private Span sample;
    private Instant startTime;
    private Instant endTime;
    private String label;
    private int count;
    private int flags;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the sequence anchor, or an anchor at the epoch if none is set.
     *
     * @return A sequence status object.
     */
    public SequenceAnchor getStatus() {
        // Never returns null. When no anchor is set, a new anchor with value 0 and time
        // Instant.EPOCH is created on each call.
        if (status != null) {
            return status;
        } else {
            return new SequenceAnchor(0, Instant.EPOCH);
        }
    }

    public Span getSample() {
        return this.sample;
    }

    public String getLabel() {
        return this.label;
    }

    public int getCount() {
        return this.count;
    }

    public Instant getEndTime() {
        return this.endTime;
    }

    public Instant getStartTime() {
        return this.startTime;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public static class Builder {
        private Reading reading;

        private Builder() {
            this.reading = new Reading();
        }

        public Builder setSample(Span sample) {
            reading.sample = sample;
            return this;
        }

        /**
         * Returns the reading built so far and swaps in a blank one, so the builder can be reused.
         * Later setters do not alter a reading already returned. Unset ints stay 0, and unset
         * instants, label and sample stay null.
         */
        public Reading build() {
            Reading rd = this.reading;
            reading = new Reading();
            return rd;
        }

        public Builder setLabel(String label) {
            reading.label = label;
            return this;
        }

        public Builder setCount(int count) {
            reading.count = count;
            return this;
        }

        public Builder setEndTime(Instant endTime) {
            reading.endTime = endTime;
            return this;
        }

        public Builder setSequenceNumber(int num) {
            reading.sequenceNumber = num;
            return this;
        }

        public Builder setStartTime(Instant startTime) {
            reading.startTime = startTime;
            return this;
        }

        public Builder setFlags(int flags) {
            reading.flags = flags;
            return this;
        }
    }

}
