/*
 * A serializable reading record that can only be made through its nested Builder, which writes
 * straight into a private instance and hands it out on build(). getMeasurement, getRate and
 * getCalibratedValue recompute their result from the matching raw int through convert, which
 * scales by bits 7 and 8 of the WideFlags status and, for bit 8, by the dose's secondary
 * medication. Because convert reads status, status must be set before any of those three getters
 * run and before the reading is passed to copyFrom. getAnchor never returns null, falling back to
 * a sequence-0 anchor at the epoch.
 */
package app.insulin;

import app.source.ReadingSource;

import java.io.Serializable;
import java.time.Instant;

public class GlucoseReading implements Serializable {
    private int sequence;

    private boolean valid;
    /**
     * May stay null; getAnchor substitutes a default when it is.
     */
    private SequenceAnchor anchor;
    private Span offset;

    private boolean flagged;

    private int rawRate;
    /**
     * withRate writes this field, but getRate replaces it with convert(rawRate) before returning,
     * so getRate returns the builder's value only when the two agree.
     */
    private float rate;

    /**
     * Like rate, overwritten by getMeasurement with convert(rawMeasurement) on each call;
     * calibratedValue works the same way from rawValue.
     */
    private float measurement;
    private int rawMeasurement;

    private int rawValue;
    private int trendIndex;

    private float calibratedValue;

    /**
     * May be null; withSequenceNumber checks it and convert reads its secondary medication's
     * multiplier.
     */
    private InsulinDose dose;
    private SequenceAnchor calibrationAnchor;
    private Span marker;
    private String note;
    private WideFlags status;
    private Instant trendTime;
    private Instant timestamp;

    private String transmitterId;

    private String sensorId;

    private ByteFlags flags;

    private ReadingSource source;

    /**
     * Private, so instances come only from Builder.
     */
    private GlucoseReading() {
        //hidden
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isValid() {
        return valid;
    }

    public SequenceAnchor getCalibrationAnchor() {
        return calibrationAnchor;
    }

    public Span getMarker() {
        return marker;
    }

    public String getNote() {
        return note;
    }

    public InsulinDose getDose() {
        return dose;
    }

    public float getMeasurement() {
        measurement=convert(getRawMeasurement());
        return measurement;
    }

    public WideFlags getStatus() {
        return status;
    }

    public float getRate() {
        rate=convert(getRawRate());
        return rate;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public ByteFlags getFlags() {
        return flags;
    }

    public String getSensorId() {
        return sensorId;
    }

    public int getRawMeasurement() {
        return rawMeasurement;
    }

    public int getRawRate() {
        return rawRate;
    }

    public int getRawValue() {
        return rawValue;
    }

    public String getTransmitterId() {
        return transmitterId;
    }

    public float getCalibratedValue() {
        calibratedValue=convert(getRawValue());
        return calibratedValue;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public int getTrendIndex() {
        return trendIndex;
    }

    public Instant getTrendTime() {
        return trendTime;
    }

    public ReadingSource getSource() {
        return source;
    }

    public int getSequenceNumber() {
        return sequence;
    }

    /**
     * Bit 7 wins over bit 8: with bit 7 set, raw 7 gives 3.5; with only bit 8 set, raw 7 is
     * multiplied by the secondary medication's dialUnitsMultiplier, giving 3.5 for
     * HUMALOG_U100_LUXURA_HD and 7 for LANTUS. A missing dose or secondary medication, or neither
     * bit, returns the raw value as a float, and a null status throws NullPointerException.
     */
    public float convert(int rawValue) {
        if(status.isBit7()) {
            return (float) (rawValue*0.5);
        } else if (status.isBit8()) {
            if(dose == null||dose.getSecondaryMedication() == null) {
                return rawValue;
            }
            return rawValue*dose.getSecondaryMedication().dialUnitsMultiplier();
        }
        return rawValue;
    }

    /**
     * Returns a fresh SequenceAnchor(0, Instant.EPOCH) on each call when none was set, so callers,
     * copyFrom included, never get null here.
     */
    public SequenceAnchor getAnchor() {
        if(anchor != null) {
            return anchor;
        }
        return new SequenceAnchor(0, Instant.EPOCH);
    }

    public Span getOffset() {
        return offset;
    }

    /**
     * Chained setters write directly into one pending GlucoseReading; call order matters only for
     * withSequenceNumber, which checks against any dose already set.
     */
    public static class Builder {
        private GlucoseReading reading;

        private Builder() {
            reading = new GlucoseReading();
        }

        public Builder withAnchor(SequenceAnchor anchor) {
            reading.anchor=anchor;
            return this;
        }

        public Builder withOffset(Span offset) {
            reading.offset=offset;
            return this;
        }

        public Builder withValid(boolean valid) {
            reading.valid=valid;
            return this;
        }

        /**
         * Hands out the pending instance and starts a blank one, so later calls on this builder
         * leave the returned reading untouched and the builder can be reused.
         */
        public GlucoseReading build() {
            GlucoseReading modified=reading;
            reading = new GlucoseReading();
            return modified;
        }

        public Builder withCalibrationAnchor(SequenceAnchor calibrationAnchor) {
            reading.calibrationAnchor=calibrationAnchor;
            return this;
        }

        public Builder withMarker(Span marker) {
            reading.marker=marker;
            return this;
        }

        public Builder withNote(String note) {
            reading.note=note;
            return this;
        }

        public Builder withDose(InsulinDose dose) {
            reading.dose=dose;
            return this;
        }

        public Builder withStatus(WideFlags status) {
            reading.status=status;
            return this;
        }

        public Builder withRate(float rate) {
            reading.rate=rate;
            return this;
        }

        public Builder withFlagged(boolean flagged) {
            reading.flagged=flagged;
            return this;
        }

        public Builder withFlags(ByteFlags flags) {
            reading.flags=flags;
            return this;
        }

        /**
         * Copies every field except valid, flagged and source, which keep whatever this builder
         * already holds; anchor, offset, flags, dose, status and the other objects are shared by
         * reference. rate, calibratedValue and measurement come through the source's converting
         * getters, so glucose must have a non-null status, and the sequence is written directly,
         * without the dose check in withSequenceNumber.
         */
        public Builder copyFrom(GlucoseReading glucose) {
            reading.sequence=glucose.getSequenceNumber();
            reading.transmitterId=glucose.getTransmitterId();
            reading.sensorId=glucose.getSensorId();
            reading.note=glucose.getNote();

            reading.anchor=glucose.getAnchor();
            reading.offset=glucose.getOffset();
            reading.rawRate=glucose.getRawRate();
            reading.rate=glucose.getRate();

            reading.rawValue=glucose.getRawValue();
            reading.calibratedValue=glucose.getCalibratedValue();

            reading.rawMeasurement=glucose.getRawMeasurement();
            reading.measurement=glucose.getMeasurement();

            reading.calibrationAnchor=glucose.getCalibrationAnchor();
            reading.marker=glucose.getMarker();
            reading.flags=glucose.getFlags();

            reading.dose=glucose.getDose();

            reading.status=glucose.getStatus();
            reading.trendTime=glucose.getTrendTime();
            reading.timestamp=glucose.getTimestamp();
            reading.trendIndex=glucose.getTrendIndex();
            return this;
        }

        public Builder withSensorId(String id) {
            reading.sensorId=id;
            return this;
        }

        public Builder withRawMeasurement(int measurement) {
            reading.rawMeasurement=measurement;
            return this;
        }

        public Builder withRawRate(int rate) {
            reading.rawRate=rate;
            return this;
        }

        public Builder withRawValue(int value) {
            reading.rawValue=value;
            return this;
        }

        public Builder withTransmitterId(String id) {
            reading.transmitterId=id;
            return this;
        }

        /**
         * Once a dose is set, the sequence may only be set to the value the pending reading
         * already holds; the check compares against the reading's own sequence, not anything read
         * from the dose. With a dose set and the sequence still 0, withSequenceNumber(5) throws
         * IllegalArgumentException, so set the sequence before withDose.
         */
        public Builder withSequenceNumber(int sequence) {
            if(reading.getDose()!=null) {
                if(reading.getSequenceNumber()!=sequence) {
                    throw new IllegalArgumentException("Sequence must match that of the insulin Dose context.");
                }
            }

            reading.sequence=sequence;
            return this;
        }

        public Builder withTimestamp(Instant timestamp) {
            reading.timestamp=timestamp;
            return this;
        }

        public Builder withTrendIndex(int index) {
            reading.trendIndex=index;
            return this;
        }

        public Builder withTrendTime(Instant trendTime) {
            reading.trendTime=trendTime;
            return this;
        }
    }
}
