/*
 * Abstract base type with no members, fields or methods declared.
 */
package com.garvelin.logbook.graphs;

public abstract class GraphBase {
}
