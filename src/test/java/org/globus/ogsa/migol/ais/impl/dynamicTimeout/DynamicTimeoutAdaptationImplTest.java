package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.stubs.NodeElement;

/**
 * The token timeout of a three-node ring, adapted from the round-trip times of the token.
 */
public class DynamicTimeoutAdaptationImplTest extends TestCase {

    public void testTokenTimeout() throws Exception {
        // All calls share this instance's state (last timeout, smoothed round-trip time), so each
        // expected number depends on the calls before it. Reordering changes them.
        DynamicTimeoutAdaptationImpl dta = new DynamicTimeoutAdaptationImpl();
        List<NodeElement> nodes = new ArrayList<NodeElement>();
        // Three nodes, so below: 4 * (3 * 2.5 + 2 * 10) = 4 * 27.5 = 110 s.
        for (int id = 1; id <= 3; id++) {
            // nothing answers there: no ping time
            nodes.add(new NodeElement(id, "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/ais/ReplicationService"));
        }
        // 4 * (2.5 s token hold per node + 10 s commit hold per other node), in seconds
        assertEquals(110, dta.computeConsensTimeout(nodes));
        // a ping of a host that does not resolve closes its channel
        int open = new File("/proc/self/fd").list().length;
        // Fifty failed pings: a channel left open per ping would add about 50 descriptors; 10 is
        // the slack allowed.
        for (int i = 0; i < 50; i++) {
            assertEquals(-1, new PingImpl().getPingTime("nosuchhost.invalid", 80));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // the first sample (the configured 3 s): no last timeout, not backed off
        assertEquals(4000, dta.computeTokenTimeout(3000, 0, 0));
        // tokens back after 450 ms, held 200 ms at each node: down to whole seconds, not below 2 s
        long timeout = 4000;
        // Fifteen rounds are enough to reach the 2 s floor. Each step may only fall and stays on
        // whole seconds.
        for (int round = 0; round < 15; round++) {
            long next = dta.computeTokenTimeout(450, 0, 200);
            assertTrue(next <= timeout && next % 1000 == 0);
            timeout = next;
        }
        assertEquals(2000, timeout);
        // 400 ms per message on the token instead of the hold times
        assertEquals(3000, dta.computeTokenTimeout(450, 5, 200));
        // Without messages the same sample returns to 2 s right away.
        assertEquals(2000, dta.computeTokenTimeout(450, 0, 200));
        // a token later than the timeout: backed off
        assertEquals(27000, dta.computeTokenTimeout(5000, 0, 200));
        // no sample: 8 times the smoothed round-trip time
        assertEquals(8088, dta.computeTokenTimeout(0, 0, 200));
    }
}
