package com.garvelin.data.gkmodels;

/**
 * This is a marker interface to show which GKObjects can be
 * serialized by GSON.
 */
public interface Gsonable<T extends GKObject> {
}
