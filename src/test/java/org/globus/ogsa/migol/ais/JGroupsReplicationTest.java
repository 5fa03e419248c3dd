/*
 * Checks that two AIS containers replicate through one JGroups group. The first node is started
 * and given a user, a registered service and one service change, and only then is the second node
 * started, so what the second node shows must reach it on joining. The tests then write at either
 * node and read at the other, compare the active-node lists and states, and check that a service
 * change raises the GSO version on both nodes.
 */
package org.globus.ogsa.migol.ais;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.globus.ogsa.migol.ais.impl.AISQNames;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.ChangeService;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two AIS nodes of one JGroups group (replicationType JGROUPS); the second joins after the first wrote. */
public class JGroupsReplicationTest {

    static final String ADMIN = "AISAdmin", PWD = "<AIS_ADMIN_PASSWORD>";
    static AISNode nodeA, nodeB;
    static AISPortType a, b;
    static String guid;

    @BeforeClass
    public static void startNodes() throws Exception {
        // One free port serves as the TCP start port of both nodes; initial_hosts names it and the
        // port after it, one for each member.
        int jgroupsPort = AISNode.freePort();
        String[] settings = {"replicationType=JGROUPS", "-Djgroups.tcp.start_port=" + jgroupsPort,
            "-Djgroups.tcpping.initial_hosts=127.0.0.1[" + jgroupsPort + "],127.0.0.1[" + (jgroupsPort + 1) + "]"};
        nodeA = new AISNode(AISNode.freePort(), "etc/deploy-jgroups.wsdd", settings);
        a = port(nodeA);
        // written before the second node exists: it gets them with the state
        a.addUser(new AddUser(ADMIN, PWD, "alice", "pw", 5));
        guid = register(a);
        // Changes the service from version 1, so the joining node should see version 2 with label
        // v1.
        assertTrue(a.changeService(new ChangeService(ADMIN, PWD, withVersion(a.getService(guid), "1"))));
        nodeB = new AISNode(AISNode.freePort(), "etc/deploy-jgroups.wsdd", settings);
        b = port(nodeB);
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        if (nodeB != null) nodeB.stop();
        if (nodeA != null) nodeA.stop();
    }

    /**
     * An unsecured (SecurityEnum.NONE) client stub; the 20 s timeout bounds each call to the node.
     */
    static AISPortType port(AISNode node) throws Exception {
        AISPortType ais = AISHelper.getAISPortType(node.aisUrl(), false, null, SecurityEnum.NONE);
        ((Stub) ais).setTimeout(20000);
        return ais;
    }

    /**
     * Registers the GSO read from gso/ca-gso.xml as service "ca" under the admin account and
     * returns the guid the AIS assigned.
     */
    static String register(AISPortType ais) throws Exception {
        GridServiceObject gso = GridObjectUtils.deserialize(new File("gso/ca-gso.xml"));
        return ais.registerService(new RegisterService(ADMIN, PWD, "ca", gso)).getGuid();
    }

    /**
     * Sets the version the change claims to start from, plus the label v followed by that version,
     * so a reader can tell which change it sees; modifies and returns the same object.
     */
    static GridServiceObject withVersion(GridServiceObject gso, String version) {
        gso.setVersion(version);
        gso.setLabel("v" + version);
        return gso;
    }

    /**
     * Reads the activeNodes resource property and sorts the values, so the comparison does not
     * depend on the order the node reports them in.
     */
    static String[] activeNodes(AISPortType ais) throws Exception {
        MessageElement[] values = ais.getResourceProperty(AISQNames.AIS_RP_ActiveNodes).get_any();
        String[] nodes = new String[values.length];
        for (int i = 0; i < values.length; i++) nodes[i] = values[i].getValue();
        Arrays.sort(nodes);
        return nodes;
    }

    @Test
    public void testWritesReachBothNodes() throws Exception {
        // the joining node got the state
        assertEquals(5, b.getPermission(new GetPermission("alice", "pw")));
        // Version 2 and label v1 come from the single change made in startNodes before this node
        // existed.
        assertEquals("2", b.getService(guid).getVersion());
        assertEquals("v1", b.getService(guid).getLabel());
        // a write at either node is read at both
        assertTrue(b.addUser(new AddUser(ADMIN, PWD, "bob", "pw", 6)));
        assertEquals(6, a.getPermission(new GetPermission("bob", "pw")));
        // The stored version is 2 at this point and matches the claimed one, so the change is
        // accepted and must show at the other node.
        assertTrue(b.changeService(new ChangeService(ADMIN, PWD, withVersion(b.getService(guid), "2"))));
        assertEquals("v2", a.getService(guid).getLabel());
        String other = register(a);
        assertNotNull(b.getService(other));
        assertTrue(b.unregisterService(new UnregisterService(ADMIN, PWD, other)));
        // The removal at b must have reached a; a lookup of an unknown guid answers with a fault,
        // seen here as RemoteException.
        try {
            a.getService(other);
            fail("unregistered service found");
        } catch (java.rmi.RemoteException e) {
        }
        // each member's AIS
        String[] both = {nodeA.aisUrl(), nodeB.aisUrl()};
        // Sorted like the result of activeNodes so the arrays compare element by element.
        Arrays.sort(both);
        assertArrayEquals(both, activeNodes(a));
        assertArrayEquals(both, activeNodes(b));
        // a connected member is active, the coordinator too
        assertEquals("active", a.getResourceProperty(AISQNames.AIS_RP_State).get_any()[0].getValue());
        assertEquals("active", b.getResourceProperty(AISQNames.AIS_RP_State).get_any()[0].getValue());
    }

    @Test
    public void testGsoVersionRule() throws Exception {
        // A fresh service registered at b starts at version 1 when read at a.
        String service = register(b);
        GridServiceObject current = a.getService(service);
        assertEquals("1", current.getVersion());
        // the current version is taken, and every node raises it by one
        assertTrue(a.changeService(new ChangeService(ADMIN, PWD, withVersion(current, "1"))));
        assertEquals("2", a.getService(service).getVersion());
        assertEquals("2", b.getService(service).getVersion());
    }
}
