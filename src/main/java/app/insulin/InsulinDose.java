/*
 * A serializable dose record built through its nested Builder, which writes into a private
 * instance and hands it out on build(). On a built dose the only setter is setCancelled;
 * everything else is read through getters. version starts as "1.0" and, like fraction and source,
 * is set in the builder only by copyFrom. GlucoseReading reads the secondary medication from a
 * dose to scale its values.
 */
package app.insulin;

import java.io.Serializable;

public class InsulinDose implements DoseRecord, Serializable {
    private int units;
    private int index;
    private String version = "1.0";
    private long timestampMillis;
    private DoseRecord source;
    private Counter counter;
    private boolean delivered;
    private MedicationType medication;
    private MedicationType secondaryMedication;
    private ShortFlags flags;
    private InsulinType insulinType;
    /**
     * Boxed, so it stays null unless withBolusId or copyFrom supplies one.
     */
    private Integer bolusId;
    private float fraction;
    private int sequenceNumber;
    private int kind;
    private int priority;
    private BodySite site;
    /**
     * Neither this nor delivered is copied by Builder.copyFrom.
     */
    private boolean cancelled=false;

    private InsulinDose() {
        //hidden
    }

    public static InsulinDose.Builder builder() {
        return new Builder();
    }

    public BodySite getSite() {
        return site;
    }

    public InsulinType getInsulinType() {
        return insulinType;
    }

    public String getVersion() {
        return version;
    }

    public float getFraction() {
        return fraction;
    }

    public MedicationType getMedication() {
        return medication;
    }

    public Integer getBolusId() {
        return bolusId;
    }

    public DoseRecord getSource() {
        return source;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public MedicationType getSecondaryMedication() {
        return secondaryMedication;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled=cancelled;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getIndex() {
        return index;
    }

    public int getUnits() {
        return units;
    }

    public int getPriority() {
        return priority;
    }

    public Counter getCounter() {
        return counter;
    }

    public ShortFlags getFlags() {
        return flags;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Chained setters write directly into one pending InsulinDose; call order matters for
     * withSecondaryMedication.
     */
    public static class Builder {
        private InsulinDose dose;

        private Builder() {
            dose=new InsulinDose();
        }

        public Builder withIndex(int index) {
            dose.index=index;
            return this;
        }

        /**
         * Hands out the pending dose and starts a blank one, so further calls on this builder do
         * not change the returned dose.
         */
        public InsulinDose build() {
            InsulinDose modified=dose;
            dose = new InsulinDose();
            return modified;
        }

        public Builder withUnits(int units) {
            dose.units=units;
            return this;
        }

        public Builder withPriority(int priority) {
            dose.priority=priority;
            return this;
        }

        public Builder withCounter(Counter counter) {
            dose.counter=counter;
            return this;
        }

        public Builder withFlags(ShortFlags flags) {
            dose.flags=flags;
            return this;
        }

        public Builder withKind(int kind) {
            dose.kind=kind;
            return this;
        }

        public Builder withSite(BodySite site) {
            dose.site=site;
            return this;
        }

        /**
         * A null source leaves the builder untouched. The counter is copied only when the source
         * has one, so an earlier withCounter survives a source whose counter is null; objects such
         * as flags, counter and source are shared by reference.
         */
        public Builder copyFrom(InsulinDose o) {
            if(o != null) {
                dose.flags=o.getFlags();
                dose.sequenceNumber=o.getSequenceNumber();
                dose.units=o.getUnits();
                dose.priority=o.getPriority();
                dose.kind=o.getKind();
                dose.site=o.getSite(); 
                dose.insulinType=o.getInsulinType();
                dose.bolusId=o.getBolusId();
                dose.index=o.getIndex();
                dose.medication=o.getMedication();
                dose.secondaryMedication=o.getSecondaryMedication();
                dose.timestampMillis=o.getTimestampMillis();
                dose.source=o.getSource();

                if(o.getCounter()!=null) {
                    dose.counter = o.getCounter();
                }

                dose.version = o.getVersion();
                dose.fraction = o.getFraction();
            }
            return this;
        }

        public Builder withInsulinType(InsulinType type) {
            dose.insulinType=type;
            return this;
        }

        public Builder withMedication(MedicationType type) {
            dose.medication=type;
            return this;
        }

        public Builder withSequenceNumber(int sequenceNumber) {
            dose.sequenceNumber=sequenceNumber;
            return this;
        }

        public Builder withBolusId(Integer bolusId) {
            dose.bolusId=bolusId;
            return this;
        }

        public Builder withDelivered(boolean delivered) {
            dose.delivered=delivered;
            return this;
        }

        /**
         * If a primary medication is already set, it becomes the secondary and type is ignored:
         * withMedication(LANTUS) then withSecondaryMedication(NOVOLOG) stores LANTUS as secondary,
         * while the reverse order stores NOVOLOG.
         */
        public Builder withSecondaryMedication(MedicationType type) {
            if(dose.medication!=null) {
                dose.secondaryMedication=dose.medication;
            } else {
                dose.secondaryMedication=type;
            }
            return this;
        }

        public Builder withTimestampMillis(long timestampMillis) {
            dose.timestampMillis=timestampMillis;
            return this;
        }
    }
}
