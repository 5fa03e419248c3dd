/*
 * Integration tests of service registration at one GSI-deployed JGroups AISNode, started once with
 * a proxy file for Admin and stopped after all tests. Because the node is static, every test reads
 * and changes the same AIS through the shared port type. One test starts an application container
 * and checks the GSOs its provider registers and removes. One drives AISRegistrationHelper through
 * register, reactivate, timer re-registration and unregister. One calls the provider's init on the
 * test thread with a locations file that has no GSO. Services are looked up through getServices by
 * owner and name.
 */
package org.globus.ogsa.migol.ais.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.xml.rpc.ServiceException;

import org.apache.axis.MessageContext;
import org.apache.axis.server.AxisServer;
import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.GSICredentials;
import org.globus.ogsa.migol.ais.RegisteredApplication;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceStatus;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.GsoArray;
import org.globus.ogsa.migol.ais.stubs.UnregisterService;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Services register themselves at a GSIAISImpl AIS (a JGroups node whose callers are the Admin proxy's
 * identity): with the AISRegistrationProvider of their container, or with the AISRegistrationHelper.
 */
public class AISRegistrationTest {

    /**
     * Subject that owns the registered services; services() queries the AIS under this owner.
     */
    private static final String ADMIN = "/O=Migol Test/CN=Admin";
    private static AISNode node;
    private static AISPortType ais;

    @BeforeClass
    public static void start() throws Exception {
        // The Admin proxy is written into a fresh temporary directory and handed to the node as
        // proxyFile.
        File proxy = new GSICredentials().proxyFile(Files.createTempDirectory("gsi").toFile(), "Admin");
        int jgroups = AISNode.freePort();
        node = new AISNode(AISNode.freePort(), "etc/deploy-gsi.wsdd", "replicationType=JGROUPS", "proxyFile=" + proxy,
            "-Djgroups.tcp.start_port=" + jgroups,
            "-Djgroups.tcpping.initial_hosts=127.0.0.1[" + jgroups + "],127.0.0.1[" + (jgroups + 1) + "]");
        // This port type uses no security, unlike the GSI deployment of the node itself.
        ais = AISHelper.getAISPortType(node.aisUrl(), false, null, SecurityEnum.NONE);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (node != null) {
            node.stop();
        }
    }

    /** the caller's services of the name */
    private static GridServiceObject[] services(String name) throws Exception {
        GsoArray gsos = ais.getServices(new GetServices(ADMIN, name, null));
        // A null array or a null gso list counts as no services, so callers can assert a length of
        // 0 after unregistering.
        return gsos == null || gsos.getGso() == null ? new GridServiceObject[0] : gsos.getGso();
    }

    @Test
    public void providerRegistersServicesOnStartAndUnregistersThemWhenDestroyed() throws Exception {
        AISNode application = RegisteredApplication.start("inactive", node);
        try {
            // each service's GSO from its file, the service's URL as binding, owned by the caller
            GridServiceObject[] gsos = services("application");
            assertEquals(1, gsos.length);
            ServiceProfile profile = gsos[0].getServiceContainer().getServiceProfile();
            assertEquals(application.url("migol/MonitorableService"), profile.getBinding());
            assertEquals(Boolean.TRUE, profile.getMigratable());
            assertEquals("active", ais.getServiceStatus(gsos[0].getGuid()));
            gsos = services("migration");
            assertEquals(1, gsos.length);
            assertEquals(application.url("migol/MigrationService"), gsos[0].getServiceContainer().getServiceProfile().getBinding());
            // registrationState="inactive" in its file
            assertEquals("inactive", ais.getServiceStatus(gsos[0].getGuid()));
        } finally {
            // The application is stopped before the checks below, which rely on its stop having
            // unregistered both services.
            application.stop();
        }
        assertEquals(0, services("application").length);
        assertEquals(0, services("migration").length);
    }

    @Test
    public void helperRegistersReactivatesReRegistersAndUnregisters() throws Exception {
        String locations = locations("target/nodes/registration-locations.xml", node.aisUrl());
        String url = "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/migol/Job";
        // The returned guid names the new GSO, and the assertions below read its status, endpoint
        // and count through the shared port type.
        final String guid = AISRegistrationHelper.registerService(locations, 2, url);
        assertEquals("active", ais.getServiceStatus(guid));
        assertEquals(url, ais.getServiceEpr(guid));
        assertEquals(1, services("Job").length);

        // a service registered under its URL already is set active again
        ais.changeServiceStatus(new ChangeServiceStatus(null, null, guid, "inactive"));
        // The status change is polled rather than read once, and the next registration starts only
        // after it shows inactive.
        waitFor(() -> "inactive".equals(ais.getServiceStatus(guid)));
        // Registering the same URL again returns the existing guid, and the count that stays at 1
        // shows that no second GSO was created.
        assertEquals(guid, AISRegistrationHelper.registerService(locations, 2, url));
        waitFor(() -> "active".equals(ais.getServiceStatus(guid)));
        assertEquals(1, services("Job").length);

        // the timer registers the known services again: one the AIS lost comes back
        ais.unregisterService(new UnregisterService(null, null, guid));
        // A fresh helper instance re-registers the lost service, so the set of known services it
        // works from is not held per instance.
        new AISRegistrationHelper().timerExpired(null);
        GridServiceObject[] gsos = services("Job");
        assertEquals(1, gsos.length);
        assertEquals(url, gsos[0].getServiceContainer().getServiceProfile().getBinding());
        // The re-registered GSO gets a new guid, so the old one can no longer be used to
        // unregister it.
        assertNotEquals(guid, gsos[0].getGuid());

        AISRegistrationHelper.unregisterServiceEPR(gsos[0].getGuid(), locations, 2);
        assertEquals(0, services("Job").length);

        // no AIS reachable: no guid
        String down = "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/migol/AIS-WSRP";
        // With only an unreachable location, registerService returns null instead of throwing.
        assertNull(AISRegistrationHelper.registerService(locations("target/nodes/registration-down.xml", down), 2, url));
    }

    /** a registration file without a GSO: the provider's init fails, it registers nothing */
    @Test
    public void providerWithoutGsoFailsInit() throws Exception {
        MessageContext mc = new MessageContext(new AxisServer());
        // The provider's init reads the locations file from this property; the file lists an AIS
        // but has no GSO.
        mc.setProperty("aisRegistrationConfig", locations("target/nodes/registration-no-gso.xml", node.aisUrl()));
        Engine.current(mc);
        try {
            new AISRegistrationProvider().init(null);
            fail("init without a gso");
        } catch (ServiceException e) {
        } finally {
            // Cleared in finally so the message context does not leak into later tests on the same
            // thread.
            Engine.current(null);
        }
    }

    /** sets the message context of the calling thread, as the container does while it inits a service */
    static class Engine extends AxisServer {
        /**
         * Engine subclasses AxisServer so the test can call the inherited static setter for the
         * current message context.
         */
        static void current(MessageContext mc) {
            setCurrentMessageContext(mc);
        }
    }

    /**
     * Unlike the writer in AISHelperTest, this one creates the parent directories and sets no
     * useGsi attribute.
     */
    private static String locations(String file, String url) throws Exception {
        new File(file).getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write("<ais xmlns=\"http://migol.ogsa.globus.org/Migol\"><aisLocation>" + url + "</aisLocation></ais>");
        w.close();
        return file;
    }

    /**
     * Polls the condition every 100 ms and fails with "timed out" once about 5 seconds have
     * passed; an exception from the condition ends the wait at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }
}
