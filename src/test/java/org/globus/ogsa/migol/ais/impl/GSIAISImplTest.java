/*
 * Runs one AIS node at a time with JGroups replication, GSI deployment and an adminDN, and calls
 * it through an unsecured AISHelper port so that the node's proxyFile decides who the caller is.
 * The tests check what a caller may do by permission: the adminDN gets 10, and a caller added with
 * the admin account or by registering a service gets 5. Faults are checked by text through
 * refused. The node field is shared by start and the @After stop, so a test that restarts the node
 * must call stop itself before the next start.
 */
package org.globus.ogsa.migol.ais.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.util.CertificateUtil;
import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.GSICredentials;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.GetPermission;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GetUserCredentials;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.ais.stubs.User;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** GSIAISImpl on a JGroups node whose stand-in container authenticates callers as a test proxy. */
public class GSIAISImplTest {

    /**
     * The DN given to the node as adminDN; it is also the identity that the delegated credential
     * in getUserCredentialsSignsProxyWithStoredCredential must carry.
     */
    private static final String ADMIN = "/O=Migol Test/CN=Admin";
    /**
     * The owner DN used to look up the services that Alice registers.
     */
    private static final String ALICE = "/O=Migol Test/CN=Alice";
    /**
     * Made once for the class and shared by all tests; start hands one of them to the node as its
     * proxyFile.
     */
    private static File adminProxy, aliceProxy;
    /**
     * Set by start and read by stop; a second start overwrites it, so
     * onlyTheOwnerChangesAndUnregisters calls stop before it starts again.
     */
    private AISNode node;

    @BeforeClass
    public static void makeCredentials() throws Exception {
        File dir = Files.createTempDirectory("gsi").toFile();
        GSICredentials credentials = new GSICredentials();
        adminProxy = credentials.proxyFile(dir, "Admin");
        aliceProxy = credentials.proxyFile(dir, "Alice");
    }

    /** a node whose callers are the proxy's identity, on the database in db (a new one for null) */
    private AISPortType start(File proxy, File db) throws Exception {
        // The TCPPING host list names this port and the next one, for example 40000 and 40001,
        // while tcp.start_port is this port itself.
        int jgroups = AISNode.freePort();
        // Passing db as h2.baseDir lets a test start a second node on the first node's data, while
        // null gives each test a fresh directory, so no accounts or services leak between tests.
        node = new AISNode(AISNode.freePort(), "etc/deploy-gsi.wsdd", "replicationType=JGROUPS",
            "proxyFile=" + proxy, "adminDN=" + ADMIN,
            "-Dh2.baseDir=" + (db != null ? db : Files.createTempDirectory("ais-node").toFile()),
            "-Djgroups.tcp.start_port=" + jgroups,
            "-Djgroups.tcpping.initial_hosts=127.0.0.1[" + jgroups + "],127.0.0.1[" + (jgroups + 1) + "]");
        // The client sends no credentials, so every request counts as coming from the proxy's
        // identity, which the permission checks below rely on.
        return AISHelper.getAISPortType(node.aisUrl(), false, null, SecurityEnum.NONE);
    }

    @After
    public void stop() throws Exception {
        // Covers tests that failed before start assigned a node.
        if (node != null) {
            node.stop();
        }
    }

    /**
     * Registers an active GSO under the name "job" and returns the GUID the AIS assigned; the
     * caller's DN becomes the owner, as registerServiceUnderCaller checks.
     */
    private static String register(AISPortType ais) throws RemoteException {
        GridServiceObject gso = GridObjectUtils.createGridServiceObject();
        gso.getServiceContainer().getServiceProfile().setBinding("http://127.0.0.1:9/wsrf/services/Job");
        gso.setState("active");
        RegisterService request = new RegisterService();
        request.setServiceName("job");
        request.setGso(gso);
        return ais.registerService(request).getGuid();
    }

    /**
     * Lets refused take lambdas that throw checked exceptions such as RemoteException.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /** each call fails with a fault that says expected */
    private static void refused(String expected, Call... calls) {
        for (Call call : calls) {
            try {
                call.run();
                // fail throws an AssertionError, which catch (Exception) does not catch, so a call
                // that returns is reported as not refused instead of being checked against
                // expected.
                fail("not refused");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(expected));
            }
        }
    }

    @Test
    public void adminDnGetsPermission10() throws Exception {
        AISPortType ais = start(adminProxy, null);
        // The proxy's DN matches adminDN, so the caller has permission 10 before any account is
        // added.
        assertEquals(10, ais.getPermission(new GetPermission()));
        // another identity added by its DN
        assertTrue(ais.addUser(new AddUser("AISAdmin", "<AIS_ADMIN_PASSWORD>", "/O=Migol Test/CN=Dave", null, 5)));
        // Counts only matching pairs: the admin DN with 10 and Dave with 5, so 2 means both
        // accounts are listed with the right permissions.
        int found = 0;
        for (User user : ais.listUsers(null).getUsers()) {
            found += user.getUserName().equals(ADMIN) && user.getPermission() == 10 ? 1 : 0;
            found += user.getUserName().equals("/O=Migol Test/CN=Dave") && user.getPermission() == 5 ? 1 : 0;
        }
        assertEquals(2, found);
    }

    @Test
    public void addUserWithoutNewUserAddsCaller() throws Exception {
        AISPortType ais = start(aliceProxy, null);
        // the caller's own account may not add users: Alice is not known yet
        AddUser add = new AddUser(null, null, null, null, 5);
        // With no admin name and password, the add must be allowed by the caller's own account,
        // and Alice has none yet.
        refused("User is not registered", () -> ais.addUser(add));
        // With the admin account given and no new user name, the caller's DN is added with
        // permission 5, as the next check shows.
        add.setUserName("AISAdmin");
        add.setPwd("<AIS_ADMIN_PASSWORD>");
        assertTrue(ais.addUser(add));
        assertEquals(5, ais.getPermission(new GetPermission()));
        // with permission 5 the caller's identity does not suffice either
        refused("No Permission", () -> ais.listUsers(null));
    }

    @Test
    public void registerServiceUnderCaller() throws Exception {
        AISPortType ais = start(aliceProxy, null);
        String guid = register(ais);
        // Exactly one service is expected because start gave this test a fresh database.
        GridServiceObject[] gsos = ais.getServices(new GetServices(ALICE, null, null)).getGso();
        assertEquals(1, gsos.length);
        assertEquals(guid, gsos[0].getGuid());
        // the unknown caller got an account with permission 5
        assertEquals(5, ais.getPermission(new GetPermission()));
    }

    @Test
    public void onlyTheOwnerChangesAndUnregisters() throws Exception {
        // One database for both nodes, so the service registered as Admin is still there when
        // Alice's node starts.
        File db = Files.createTempDirectory("ais-node").toFile();
        String adminService = register(start(adminProxy, db));
        stop();
        AISPortType ais = start(aliceProxy, db);
        String own = register(ais);
        // Alice is not the owner of adminService, so both the status change and the unregister
        // must fail.
        refused("not authorized",
            () -> ais.changeServiceStatus(new ChangeServiceStatus(null, null, adminService, "inactive")),
            () -> ais.unregisterService(new UnregisterService(null, null, adminService)));
        // getting the credential of another's service needs permission 8
        refused("No Permission",
            () -> ais.getUserCredentials(new GetUserCredentials(null, null, null, adminService, new byte[0])));
        // The refused change left the admin's service active.
        assertEquals("active", ais.getServiceStatus(adminService));

        assertTrue(ais.changeServiceStatus(new ChangeServiceStatus(null, null, own, "inactive")));
        // the status change goes to the group without waiting for its delivery
        for (long end = System.currentTimeMillis() + 5000;
             !ais.getServiceStatus(own).equals("inactive") && System.currentTimeMillis() < end; ) {
            // Polls every 100 ms for up to 5 s; the assert below reports the case where the status
            // never turned.
            Thread.sleep(100);
        }
        assertEquals("inactive", ais.getServiceStatus(own));
        assertTrue(ais.unregisterService(new UnregisterService(null, null, own)));
        // After unregistering, a status lookup of the GUID fails.
        refused("No registered", () -> ais.getServiceStatus(own));
    }

    @Test
    public void getUserCredentialsSignsProxyWithStoredCredential() throws Exception {
        // the admin DN's account starts without a credential: registering stores the caller's
        AISPortType ais = start(adminProxy, null);
        String guid = register(ais);
        // The private key stays in the test; only its public key goes into the certificate
        // request.
        KeyPair keys = CertificateUtil.generateKeyPair("RSA", 1024);
        byte[] request = BouncyCastleCertProcessingFactory.getDefault().createCertificateRequest("C=*", keys);
        // The AIS signs the request with the credential stored for the service's owner and returns
        // the certificate chain as PEM bytes.
        byte[] pem = ais.getUserCredentials(new GetUserCredentials(null, null, null, guid, request));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pem);
        new BouncyCastleOpenSSLKey(keys.getPrivate()).writeTo(out);
        // The returned PEM chain followed by the matching private key in OpenSSL form makes a
        // stream that X509Credential can load as one credential.
        X509Credential delegated = new X509Credential(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(ADMIN, delegated.getIdentity());
        X509Certificate[] chain = delegated.getCertificateChain();
        // The first certificate of the admin proxy file, which is the credential that registering
        // stored.
        X509Certificate stored = new X509Credential(adminProxy.getPath()).getCertificateChain()[0];
        assertEquals(keys.getPublic(), chain[0].getPublicKey());
        // verify throws if chain[0] was not signed with the stored proxy's key, which fails the
        // test.
        chain[0].verify(stored.getPublicKey());
        assertEquals(stored, chain[1]);

        // An unknown GUID is refused before any signing takes place.
        refused("No registered service",
            () -> ais.getUserCredentials(new GetUserCredentials(null, null, null, "no-such-guid", request)));
    }

}
