/*
 * Starts rings of AIS nodes that use the Replication Service and checks them from outside: through
 * the service's resource properties, through AIS calls at a different node than the one written
 * to, and through node log files. ring gives every node the full member list but starts only the
 * first count nodes, in parallel, and keeps them in started so tearDown stops them. rp reads one
 * resource property as a comma-joined string, and waitFor polls it for up to 40 s. A replicated
 * write is awaited by retrying the read at node 2 for up to 10 s.
 */
package org.globus.ogsa.migol.ais.impl;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.DeleteUser;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.RegisterServiceEpr;
import org.globus.ogsa.migol.ais.stubs.service.ReplicationServiceAddressingLocator;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.w3c.dom.NodeList;

/**
 * Replication Service rings of AIS nodes on 127.0.0.1 (etc/deploy-server.wsdd, replication type RS).
 */
public class ReplicationServerImplTest extends TestCase {

    /**
     * Every node that ring started, including those from a ring where another node failed, so
     * tearDown can stop them all.
     */
    private final List<AISNode> started = new ArrayList<AISNode>();

    protected void tearDown() throws Exception {
        for (AISNode node : started) {
            node.stop();
        }
    }

    /** starts the first count nodes of a ring on the given ports, in parallel */
    private List<AISNode> ring(int count, int... ports) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < ports.length; i++) {
            list.append(i + 1).append(",http://127.0.0.1:").append(ports[i]).append("/wsrf/services/ais/ReplicationService;");
        }
        final String nodes = "nodes=" + list;
        ExecutorService starter = Executors.newCachedThreadPool();
        List<Future<AISNode>> starting = new ArrayList<Future<AISNode>>();
        for (int i = 0; i < count; i++) {
            final int id = i + 1;
            // Node id is i + 1 and its port is ports[id - 1]; consensusTimeout is 2000 ms, which
            // the 3 s sleep in testConsensusAndMajority is meant to exceed.
            starting.add(starter.submit(() -> new AISNode(ports[id - 1], "etc/deploy-server.wsdd", "myId=" + id, nodes,
                "tokenTimeout=2000", "consensusTimeout=2000", "tokenHoldTime=100", "waitForTokenTimeout=10000")));
        }
        List<AISNode> ring = new ArrayList<AISNode>();
        Exception failed = null;
        // Every future is awaited before any failure is thrown, so each node that did start lands
        // in started; if several fail, only the last failure is thrown.
        for (Future<AISNode> node : starting) {
            try {
                ring.add(node.get());
            } catch (ExecutionException e) {
                failed = e;
            }
        }
        started.addAll(ring);
        starter.shutdown();
        if (failed != null) {
            throw failed;
        }
        return ring;
    }

    /** a resource property of the node's Replication Service: its values, or of each value the ids */
    private static String rp(AISNode node, String name) throws Exception {
        // An EPR with only an address is enough for the Replication Service port; the property is
        // asked for by its QName in the RS namespace.
        EndpointReferenceType epr = new EndpointReferenceType();
        epr.setAddress(new Address(node.url("ais/ReplicationService")));
        MessageElement[] values = new ReplicationServiceAddressingLocator().getReplicationServerPortTypePort(epr)
            .getResourceProperty(new QName(AISQNames.NS_RS, name)).get_any();
        StringBuilder text = new StringBuilder();
        for (MessageElement value : values) {
            // A value with an id child, such as a node entry, counts as its id, and any other
            // value as its own text; active nodes 1 and 2 thus read as "1,2".
            NodeList id = value.getElementsByTagNameNS(AISQNames.NS_RS, "id");
            text.append(text.length() > 0 ? "," : "")
                .append(id.getLength() > 0 ? ((MessageElement) id.item(0)).getValue() : value.getValue());
        }
        return text.toString();
    }

    /** waits until the resource property of the node's Replication Service has the value */
    private static void waitFor(AISNode node, String name, String value) throws Exception {
        // Polls every 300 ms; when the 40 s run out, the assertion message shows the value last
        // read.
        long deadline = System.currentTimeMillis() + 40000;
        while (!rp(node, name).equals(value)) {
            assertTrue(name + " of node " + node.port + ": " + rp(node, name), System.currentTimeMillis() < deadline);
            Thread.sleep(300);
        }
    }

    private static AISPortType ais(AISNode node) throws Exception {
        return AISHelper.getAISPortType(node.aisUrl(), false, null, SecurityEnum.NONE);
    }

    public void testWriteAtOneNodeIsReadAtTheOther() throws Exception {
        // Both ports are in the list and both nodes start.
        List<AISNode> ring = ring(2, AISNode.freePort(), AISNode.freePort());
        for (AISNode node : ring) {
            waitFor(node, "state", "STATE_OPERATIONAL");
            waitFor(node, "activeNodes", "1,2");
        }

        // registered without a status: a null message argument on the token
        String guid = ais(ring.get(0)).registerServiceEpr(
            new RegisterServiceEpr("AISAdmin", "<AIS_ADMIN_PASSWORD>", "app", "http://127.0.0.1:1/wsrf/services/App", null));
        // Written at node 1; the loop below reads it at node 2, where the lookup throws a
        // RemoteException until the user has arrived.
        assertTrue(ais(ring.get(0)).addUser(new AddUser("AISAdmin", "<AIS_ADMIN_PASSWORD>", "bob", "pwd", 5)));
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                assertEquals(5, ais(ring.get(1)).getPermission(new GetPermission("bob", "pwd")));
                break;
            } catch (RemoteException notYet) {
                assertTrue(notYet.getMessage(), System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
        // in the order written
        assertEquals("http://127.0.0.1:1/wsrf/services/App", ais(ring.get(1)).getServiceEpr(guid));

        // a message of one argument
        assertTrue(ais(ring.get(0)).deleteUser(new DeleteUser("AISAdmin", "<AIS_ADMIN_PASSWORD>", "bob")));
        // This loop is the other way round: a lookup that succeeds means the delete has not
        // reached node 2 yet, and a RemoteException means bob is gone.
        deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                ais(ring.get(1)).getPermission(new GetPermission("bob", "pwd"));
                assertTrue("bob still at node 2", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            } catch (RemoteException deleted) {
                break;
            }
        }
        // Both nodes must still be operational after the message with a null argument and the
        // one-argument message.
        for (AISNode node : ring) {
            assertEquals("STATE_OPERATIONAL", rp(node, "state"));
        }
    }

    /** nodes that send no join are dropped; only a majority of all nodes commits a new ring */
    public void testConsensusAndMajority() throws Exception {
        // Only two nodes of each ring start, so two of three is a majority and two of four is not.
        int[] three = {AISNode.freePort(), AISNode.freePort(), AISNode.freePort()};
        int[] four = {AISNode.freePort(), AISNode.freePort(), AISNode.freePort(), AISNode.freePort()};
        List<AISNode> majority = ring(2, three);
        List<AISNode> minority = ring(2, four);
        for (AISNode node : majority) {
            waitFor(node, "activeNodes", "1,2");
            waitFor(node, "state", "STATE_OPERATIONAL");
        }
        for (AISNode node : minority) {
            waitFor(node, "activeNodes", "1,2");
        }
        // more than a consensus timeout later: still gathering
        Thread.sleep(3000);
        // Without a majority, the minority ring stays in STATE_GATHER instead of becoming
        // operational.
        for (AISNode node : minority) {
            assertEquals("STATE_GATHER", rp(node, "state"));
        }

        // a node that takes the joins and never answers: dropped at the consensus timeout
        ServerSocket silent = new ServerSocket(0);
        // A ring of two where only node 1 starts and node 2's address is a ServerSocket that
        // accepts connections and never replies.
        AISNode alone = ring(1, AISNode.freePort(), silent.getLocalPort()).get(0);
        waitFor(alone, "activeNodes", "1");
        Thread.sleep(1000);
        // The node's log is read from target/nodes and must not show a
        // ConcurrentModificationException from dropping the silent node.
        String log = new String(Files.readAllBytes(Paths.get("target/nodes/node-" + alone.port + ".log")));
        assertFalse(log.contains("ConcurrentModificationException"));
        silent.close();
    }
}
