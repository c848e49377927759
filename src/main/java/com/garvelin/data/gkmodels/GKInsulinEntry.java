package com.garvelin.data.gkmodels;

public interface GKInsulinEntry extends GKEntry {

    float getInsulinValue();

    double getInsulinValueAsDouble();

    float getMedicationValue();

    double getMedicationValueAsDouble();

    String getName();

    /**
     * Initial and extended deliveries are boxed Float, so either may be null and unboxing without
     * a check can throw.
     */
    Float getInitialDelivery();

    Float getExtendedDelivery();

    float getDuration();

    /**
     * @return true if the insulin delivery is extended insulin
     */
    boolean isExtendedBolus();

    /**
     * @return true if this delivery was programmed to the pump directly.
     */
    boolean isFromPump();

    boolean hasInsulin();
}
