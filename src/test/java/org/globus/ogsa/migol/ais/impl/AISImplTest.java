/*
 * Exercises the AIS SOAP operations against one container, started once per class as a one-member
 * JGroups group, through an unsecured client stub that all tests share. Helpers build the request
 * beans for adding users, reading permissions and registering services. assertRefused expects a
 * fault whose message holds a given text, and await retries an assertion for writes that reach
 * reads later. Each test uses its own user names, so the tests share the node's data without
 * relying on each other's results.
 */
package org.globus.ogsa.migol.ais.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.ChangeService;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceEpr;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.DeleteUser;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.GetServiceEprs;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GetUserCredentials;
import org.globus.ogsa.migol.ais.stubs.GsoArray;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.stubs.RegisterServiceEpr;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AIS operations over SOAP, against a node of its own (a JGroups group of one).
 */
public class AISImplTest {

    private static final String ADMIN = "AISAdmin";
    private static final String ADMIN_PWD = "<AIS_ADMIN_PASSWORD>";

    private static AISNode node;
    private static AISPortType ais;

    @BeforeClass
    public static void startNode() throws Exception {
        int jgroupsPort = AISNode.freePort();
        // initial_hosts lists only this node's own JGroups port, so the group has just this one
        // member.
        node = new AISNode(AISNode.freePort(), "etc/deploy-jgroups.wsdd", "replicationType=JGROUPS",
            "-Djgroups.tcp.start_port=" + jgroupsPort,
            "-Djgroups.tcpping.initial_hosts=127.0.0.1[" + jgroupsPort + "]");
        ais = AISHelper.getAISPortType(node.aisUrl(), false, null, SecurityEnum.NONE);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.stop();
    }

    /**
     * Adds a user through the admin account and asserts that the AIS reports success.
     */
    private static void addUser(String user, String pwd, int permission) throws RemoteException {
        AddUser add = new AddUser();
        add.setUserName(ADMIN);
        add.setPwd(ADMIN_PWD);
        add.setNewUser(user);
        add.setNewPwd(pwd);
        add.setNewPermission(permission);
        assertTrue(ais.addUser(add));
    }

    /**
     * Returns the stored permission level; wrong credentials come back as a fault, not as a value.
     */
    private static int permission(String user, String pwd) throws RemoteException {
        GetPermission get = new GetPermission();
        get.setUserName(user);
        get.setPassword(pwd);
        return ais.getPermission(get);
    }

    /**
     * Registers a fresh active GSO under the given user with password pw, with the service
     * profile's binding as the EPR; a null binding makes the AIS refuse the call.
     */
    private static GridServiceObject register(String user, String name, String binding) throws RemoteException {
        GridServiceObject gso = GridObjectUtils.createGridServiceObject();
        gso.setState("active");
        gso.getServiceContainer().getServiceProfile().setBinding(binding);
        RegisterService register = new RegisterService();
        register.setUserName(user);
        register.setPwd("pw");
        register.setServiceName(name);
        register.setGso(gso);
        return ais.registerService(register);
    }

    /** a call that the AIS answers with a SOAP fault */
    interface Call {
        void run() throws RemoteException;
    }

    /**
     * Passes only if the call throws a RemoteException containing the message. A call that returns
     * fails the test, because fail's AssertionError is not a RemoteException and escapes the
     * catch.
     */
    private static void assertRefused(String message, Call call) {
        try {
            call.run();
            fail("refused: " + message);
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /** a write that does not wait for the group is read once it has arrived */
    private static void await(Call check) throws Exception {
        // Runs the check up to 51 times, 100 ms apart (about 5 s in all). Only AssertionError is
        // retried, and the last one is rethrown.
        for (int i = 0;; i++) {
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void accounts() throws Exception {
        addUser("alice", "pw", 5);
        assertEquals(5, permission("alice", "pw"));
        // The admin account reads as 10, the highest level.
        assertEquals(10, permission(ADMIN, ADMIN_PWD));
        // a permission above 10 is cut to 10
        addUser("root", "pw", 12);
        assertEquals(10, permission("root", "pw"));

        // A wrong password is refused with the same text as an unknown user.
        assertRefused("is not registered", () -> permission("alice", "wrong"));
        // adding users needs permission 10
        assertRefused("No Permission", () -> {
            // The caller here has level 5.
            AddUser add = new AddUser();
            add.setUserName("alice");
            add.setPwd("pw");
            add.setNewUser("mallory");
            add.setNewPwd("pw");
            ais.addUser(add);
        });

        // deleting one's own account needs its password
        assertRefused("is not registered", () -> ais.deleteUser(new DeleteUser("alice", "wrong", "alice")));
        DeleteUser delete = new DeleteUser();
        delete.setUserName(ADMIN);
        delete.setPwd(ADMIN_PWD);
        delete.setUserToDelete("root");
        assertTrue(ais.deleteUser(delete));
        // A deleted account is refused like an unknown one once the removal has arrived.
        await(() -> assertRefused("is not registered", () -> permission("root", "pw")));
    }

    @Test
    public void registerAndLookUp() throws Exception {
        addUser("bob", "pw", 5);
        GridServiceObject gso = register("bob", "counter", "http://127.0.0.1:9001/wsrf/services/Counter");
        String guid = gso.getGuid();
        // A new registration starts at GSO version 1.
        assertEquals("1", gso.getVersion());
        assertEquals(guid, ais.getService(guid).getGuid());
        assertEquals("active", ais.getServiceStatus(guid));
        assertEquals("http://127.0.0.1:9001/wsrf/services/Counter", ais.getServiceEpr(guid));

        RegisterServiceEpr byEpr = new RegisterServiceEpr();
        byEpr.setUserName("bob");
        byEpr.setPwd("pw");
        byEpr.setServiceName("sink");
        byEpr.setEpr("http://127.0.0.1:9002/wsrf/services/Sink");
        byEpr.setStatus("inactive");
        // Registers from an EPR string and a status, without a GSO, and gets back only the new
        // guid.
        String sink = ais.registerServiceEpr(byEpr);
        assertEquals("inactive", ais.getServiceStatus(sink));

        GetServices all = new GetServices();
        all.setUserName("bob");
        GsoArray services = ais.getServices(all);
        // Without a name filter, both of this user's services come back: the GSO registration and
        // the EPR one.
        assertEquals(2, services.getGso().length);
        GetServices byName = new GetServices();
        byName.setUserName("bob");
        byName.setServiceName("sink");
        // The name filter returns the EPR-registered service as the first element.
        assertEquals(sink, ais.getServices(byName).getGso()[0].getGuid());
        GetServiceEprs byStatus = new GetServiceEprs();
        byStatus.setUserName("bob");
        byStatus.setStatus("active");
        // Only the active registration matches; the inactive sink is left out.
        assertArrayEquals(new String[] { "http://127.0.0.1:9001/wsrf/services/Counter" },
                      ais.getServiceEprs(byStatus));

        // registering needs permission 5 and a binding in the GSO
        addUser("guest", "pw", 1);
        // Refused in turn for the guest's level 1, for a GSO with a null binding, and for an
        // unknown guid, each with its own message.
        assertRefused("No Permission", () -> register("guest", "x", "http://127.0.0.1:9003/"));
        assertRefused("No EPR in GSO found", () -> register("bob", "x", null));
        assertRefused("No registered Service", () -> ais.getService("unknown-guid"));
    }

    @Test
    public void changeAndUnregister() throws Exception {
        addUser("carol", "pw", 5);
        addUser("dave", "pw", 5);
        final GridServiceObject gso = register("carol", "job", "http://127.0.0.1:9004/wsrf/services/Job");
        final String guid = gso.getGuid();

        gso.setLabel("changed");
        ChangeService change = new ChangeService();
        change.setUserName("carol");
        change.setPwd("pw");
        change.setNewGso(gso);
        // The GSO still carries version 1, the stored one, so the change is accepted and the
        // stored version becomes 2.
        assertTrue(ais.changeService(change));
        GridServiceObject changed = ais.getService(guid);
        assertEquals("changed", changed.getLabel());
        assertEquals("2", changed.getVersion());
        // the GSO of version 1 is stale now
        assertRefused("Version", () -> {
            // Resends the same version-1 GSO after the store has moved to 2; the fault text names
            // the version.
            ChangeService stale = new ChangeService();
            stale.setUserName("carol");
            stale.setPwd("pw");
            stale.setNewGso(gso);
            ais.changeService(stale);
        });

        ChangeServiceEpr epr = new ChangeServiceEpr();
        epr.setUserName("carol");
        epr.setPwd("pw");
        epr.setGuid(guid);
        epr.setNewEpr("http://127.0.0.1:9005/wsrf/services/Job");
        // Takes the guid and a plain URL rather than a GSO, and the new URL is read back at once
        // without waiting.
        assertTrue(ais.changeServiceEpr(epr));
        assertEquals("http://127.0.0.1:9005/wsrf/services/Job", ais.getServiceEpr(guid));

        ChangeServiceStatus status = new ChangeServiceStatus();
        status.setUserName("carol");
        status.setPwd("pw");
        status.setGuid(guid);
        status.setNewState("inactive");
        assertTrue(ais.changeServiceStatus(status));
        // Unlike the EPR change, the status change is checked with await, because the write may
        // reach reads later.
        await(() -> assertEquals("inactive", ais.getServiceStatus(guid)));

        // another user without migol permissions may not touch the service
        assertRefused("No service of user", () -> {
            // Another level-5 user is refused for a service they do not own.
            UnregisterService unregister = new UnregisterService();
            unregister.setUserName("dave");
            unregister.setPwd("pw");
            unregister.setGuid(guid);
            ais.unregisterService(unregister);
        });
        UnregisterService unregister = new UnregisterService();
        unregister.setUserName("carol");
        unregister.setPwd("pw");
        unregister.setGuid(guid);
        // The owner may unregister, after which the guid is unknown.
        assertTrue(ais.unregisterService(unregister));
        assertRefused("No registered Service", () -> ais.getService(guid));
    }

    @Test
    public void userCredentials() throws Exception {
        addUser("erin", "pw", 5);
        final String guid = register("erin", "cred", "http://127.0.0.1:9006/wsrf/services/Cred").getGuid();
        // Requested by the admin (level 10); the call succeeds and returns an empty array.
        GetUserCredentials get = new GetUserCredentials();
        get.setUsername(ADMIN);
        get.setPwd(ADMIN_PWD);
        get.setGuid(guid);
        // the owner's stored credential: none for a password account
        assertEquals(0, ais.getUserCredentials(get).length);
        // reading another's credential needs migol permissions (8)
        assertRefused("No Permission", () -> {
            // The owner at level 5 is refused even for their own service's credential.
            GetUserCredentials own = new GetUserCredentials();
            own.setUsername("erin");
            own.setPwd("pw");
            own.setGuid(guid);
            ais.getUserCredentials(own);
        });
    }

    @Test
    public void resourceProperties() throws Exception {
        // In a one-member group, the active and all-nodes properties each hold this node's AIS URL
        // as their first value.
        assertEquals(node.aisUrl(), rp("activeNodes"));
        assertEquals(node.aisUrl(), rp("allNodes"));
        // Either state is accepted, so this checks only that the value is one of the two.
        assertTrue(rp("state").matches("active|inactive"));
    }

    /**
     * Reads the first value of a resource property named in the AIS namespace.
     */
    private static String rp(String name) throws RemoteException {
        return ais.getResourceProperty(new QName(AISQNames.NS_AIS, name)).get_any()[0].getValue();
    }
}
