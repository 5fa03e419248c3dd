/*
 * Measures the time to reach a host port; PingImpl returns milliseconds, or -1 on failure.
 */
package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

public interface Ping {
	public long getPingTime(String host, int port);
}
