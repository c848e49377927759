/*
 * Declares an abstract class that has no fields, constructors or methods.
 */
package com.garvelin.data.gkmodels.statsfromserver;

abstract public class AbstractStatsMarkerC {
}
