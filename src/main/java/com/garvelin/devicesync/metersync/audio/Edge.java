/*
 * Mutable holder pairing an edge direction with two double positions; the no-argument constructor
 * gives a RISING edge with both at zero.
 */
package com.garvelin.devicesync.metersync.audio;

public class Edge {

	public double slopeStart;
	public EdgeType edgeType;
	public double slopeMidpoint;

	public Edge(EdgeType edgeType, double slopeStart, double slopeMidpoint) {
		this.slopeStart = slopeStart;
		this.edgeType = edgeType;
		this.slopeMidpoint = slopeMidpoint;
	}
	
	public Edge() {
		this.slopeStart = 0;
		this.edgeType = EdgeType.RISING;
		this.slopeMidpoint = 0;
	}

	public enum EdgeType {
		UNKNOWN, RISING, FALLING
	}
}
