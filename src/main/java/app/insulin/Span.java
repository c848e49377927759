/*
 * Holds a start and an end int and orders spans by end alone; GlucoseReading stores two, as offset
 * and marker.
 */
package app.insulin;

import java.io.Serializable;

public class Span implements Serializable, Comparable {
    private int start;
    private int end;

    public Span(int start, int end) {
        this.start=start;
        this.end=end;
    }

    public int endDifference(Span span) {
        return end-span.end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Subtracts the ends, so Span(0,10) against Span(3,4) gives 6; start is ignored, and a
     * non-Span argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return endDifference((Span) o);
    }

    /**
     * True only for an end of exactly 255.
     */
    public boolean isMaxEnd() {
        return end==255;
    }
}
