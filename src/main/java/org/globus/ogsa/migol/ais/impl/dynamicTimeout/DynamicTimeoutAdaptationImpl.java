package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.stubs.NodeElement;

public final class DynamicTimeoutAdaptationImpl implements DynamicTimeoutAdaptation {
    private static Log log = LogFactory.getLog(DynamicTimeoutAdaptationImpl.class.getName());

    //alpha, beta value for computation from Jacobson/Karels' algorithm
    private final int ALPHA_SRTT= 3;
    private final int ALPHA_DEV = 3;
    private final int BETA = 3;

    private final long TIME_PER_MSG = 400; // estimated time per msg in ms
    private final long MIN_TIMEOUT_PER_NODE = 300; // minimal timeout value for each node

    /**
     * These fields carry state between calls. computeTokenTimeout seeds srtt from the last
     * consensus value and compares each rtt against the previous timeout.
     */
    long computedconsensvalue = 0;
    long deviation=0;
    long computedTokenTimeout = 0;
    long srtt=0; // smoothed rtt

    /**
     * Set by computeConsensTimeout. Until that runs it is 0, which makes the node-based terms of
     * the token timeout 0.
     */
    int numberOfNodes;

    public long computeConsensTimeout(List<NodeElement> nodes) throws MalformedURLException {
        Ping ping = new PingImpl();
		long time = 0;

		numberOfNodes = nodes.size();

		// calculates longest ping from numNodes many istances
		for (int i = 0; i < numberOfNodes; i++) {
			// get address from node-element
			String serviceUrl = nodes.get(i).getUrl();
			URL url = new URL(serviceUrl);
			String host = url.getHost();
			int port = url.getPort();
			// URL.getPort returns -1 when the URL names no port.
			if(port<1)
				port = 80; //port number wasn't set

			// An unreachable host yields -1, which never exceeds the maximum, so it is skipped. If
			// every host fails, time stays 0.
			if (time < ping.getPingTime(host, port)) {
				time = ping.getPingTime(host, port);
			}
		}

		/*
		 * 		(N-1)*(4*N-5) messages + TokenHoldTime for *each* node (2,5 sek.)
		 * 		+ eventual timeout (10 sek.)*(N-1) nodes possibly timeouting
		 */
		time = time * ((numberOfNodes - 1)*(4*numberOfNodes -5)); // longest ping time * number of messages
		// Example with 3 nodes and a longest ping of 20 ms: 20*2*7 = 280, plus 7500 hold, plus
		// 20000 commit, gives 27780. Times 4 this is 111120 ms, returned as 111.
		long TokenHoldTime = 2500*numberOfNodes;
		long CommitHoldTime = 10000*(numberOfNodes-1);
		long helpz = time+TokenHoldTime+CommitHoldTime;
		helpz = 4*helpz; // four times higher timeout value for consens
		helpz = (int)helpz;

		// The result is in seconds, while computeTokenTimeout works in milliseconds.
		computedconsensvalue = helpz/1000;

        log.debug("computed consens timeout: " + computedconsensvalue);

		return computedconsensvalue;
	}

    // computed smoothed and deviation rtt and new timeout value in msec
    public long computeTokenTimeout(long newRtt, int numberMsg, long tokenHoldTime) {
        if(srtt == 0) {
             // first rtt calculation, initialize srtt from the consens timeout
            srtt = computedconsensvalue>>2;
            log.debug("init srtt to " + srtt);
        }
        if(newRtt > 0) {
            long oldTimeout = computedTokenTimeout;
            // calculate new round-trip time, newRtt measured in ms
            long error = newRtt-srtt;
            // Example with srtt 27, deviation 0 and newRtt 1027: error is 1000, srtt becomes 152,
            // deviation 125, and the timeout is 152 + 1000 = 1152 before the additions.
            srtt += (error>>ALPHA_SRTT);    // >>ALPHA = /2^ALPHA (3 bits)=/8
            deviation += (Math.abs(error) - deviation)>>ALPHA_DEV;
            computedTokenTimeout = srtt + (deviation<<BETA);  // <<BETA = *2^BETA (3 bits)=*8
            if(numberMsg > 0) {
            	 // estimate message sending time and smoothed rtt is consumption through network
                computedTokenTimeout += (numberMsg*TIME_PER_MSG);
            } else {
            	/* sum of predicted token hold times on all nodes
            	   estimation for a worst case as not all nodes have to talk all with each other
            	   but it's upper bound*/
                computedTokenTimeout += (numberOfNodes * tokenHoldTime);
            }
            // back-off: increase the timeout when the last one was exceeded
            boolean timeout = oldTimeout > 0 && oldTimeout < newRtt;
            // The first sample never triggers this, because oldTimeout is then 0.
            if(timeout){
                log.debug("TIMEOUT occured - double timeout value");
                computedTokenTimeout *=4;
            }
            // The floor is 300 ms per node, e.g. 900 for 3 nodes, which the rounding below turns
            // into 1000.
            if(computedTokenTimeout < (numberOfNodes*MIN_TIMEOUT_PER_NODE)){
                computedTokenTimeout = numberOfNodes*MIN_TIMEOUT_PER_NODE;//minimum value set - depending on number of nodes
            }
            // round timeout value up to 1 sek. accuracy
            computedTokenTimeout = (long)(Math.ceil(computedTokenTimeout/1000.0)*1000);
            log.debug("DTA: rtt="+newRtt+" ms; newTimeout="+computedTokenTimeout+" ms; oldTimeout="+oldTimeout+
                    " ms; Timeout: "+timeout);
		} else {
            //no round trip time, increase timeout, = srtt*8
            computedTokenTimeout = (srtt<<3);
            log.debug("DTA - No new rtt sample: rtt="+newRtt+" ms; newTimeout="+computedTokenTimeout+" ms;");
        }
		return computedTokenTimeout;
	}
}
