/*
 * Empty abstract type with no members, so it cannot be instantiated directly.
 */
package com.garvelin.library.adapter;

public abstract class TransportFilter {
}
