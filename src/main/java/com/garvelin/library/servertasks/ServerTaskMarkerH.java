/*
 * Declares an empty abstract class that has no members.
 */
package com.garvelin.library.servertasks;

/**
 * Being abstract, it cannot be instantiated directly, only subclassed.
 */
public abstract class ServerTaskMarkerH {
}
