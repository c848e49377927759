package com.garvelin.data.gkmodels;

/**
 * Models that are uniquely identifiable using a GUID.
 */
public interface GKGuidable {
    /**
     * Gets unique GUID identifier of the model.
     */
    String getGuid();
}
