/*
 * Pins one sequence number to one instant, so the instant of any other sequence number can be
 * derived from the gap between them. GlucoseReading holds two of these, an anchor and a
 * calibration anchor.
 */
package app.insulin;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

public class SequenceAnchor implements Serializable {
    private int sequence;
    private Instant time;

    public SequenceAnchor(int sequence, Instant time) {
        this.sequence=sequence;
        this.time=time;
    }

    public int getSequence() {
        return sequence;
    }

    public Instant getTime() {
        return time;
    }

    /**
     * With an anchor of sequence 100 at time T, sequence 160 gives T plus 60 seconds and sequence
     * 40 gives T minus 60 seconds.
     */
    public Instant timeAtSequence(int sequence) {
        long deltaT=sequence-this.sequence; //sequence steps since the anchor, one second each.
        return time.plusSeconds(deltaT); //anchor time plus the delta = calculated time.
    }

    /**
     * For that same anchor this is T minus 100 seconds.
     */
    public Instant getBaseTime() {
        return timeAtSequence(0);
    }

    /**
     * Equal when the sequences match and the times lie at most one whole second apart: (5, T)
     * equals (5, T+1s) but not (5, T+2s) or (6, T); null or any other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof  SequenceAnchor) {
            SequenceAnchor comparable=(SequenceAnchor) o;
            long difference=Duration.between(time,comparable.getTime()).getSeconds();

            if(this.sequence==comparable.getSequence()&& Math.abs(difference)<=1) {
                return true;
            }
        }

        return false;
    }
}
