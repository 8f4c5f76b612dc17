package com.renrilin.net;

/**
 * IP type-of-service choices for sockets (the values given to Socket.setTrafficClass).
 */
public enum TrafficClass {
	NORMAL(0x00), LOWCOST(0x02), RELIABILITY(0x04), THROUGHPUT(0x08), LOWDELAY(0x10);

	private final int tos;

	private TrafficClass(int tos) {
		this.tos = tos;
	}

	public int getTos() {
		return tos;
	}
}
