package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

import java.net.MalformedURLException;
import java.util.List;

import org.globus.ogsa.migol.ais.stubs.NodeElement;

/**
 * Callers must handle MalformedURLException from computeConsensTimeout, which is raised while
 * working with the given node list.
 */
public interface DynamicTimeoutAdaptation {

    /**
     * computes consens timeout compared by the time needed for the whole consens protocol
     */
	long computeConsensTimeout(List<NodeElement> nodes) throws MalformedURLException;

    /**
     * computes the token timeout in ms from a new round-trip time sample
     */
    long computeTokenTimeout(long newRtt, int numberMsg, long tokenHoldTime);
}
