/*
 * Starts a two-node ring where only node 1 monitors, with migration off, and an application
 * container with a Monitorable service. The test registers a service at that container and one at
 * a free port, both owned by alice. It reads statuses through the AIS and counts failure lines in
 * node 1's log and success lines in the application's log. One test follows a live service through
 * a moved EPR, its return, and its destruction. The other calls Monitoring.main on a single URL
 * and captures what it prints.
 */
package org.globus.ogsa.migol.ais.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.AddUser;
import org.globus.ogsa.migol.ais.stubs.ChangeServiceEpr;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ServiceContainer;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.globus.ogsa.migol.monitorable.stubs.service.MonitorableServiceAddressingLocator;
import org.junit.After;
import org.junit.Test;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * Monitoring of registered services: a two-node Replication Service ring whose smallest node monitors
 * (minWait 2 s, 3 attempts), and an application container with a Monitorable service.
 */
public class MonitoringTest {

    /**
     * Used both as pingAttempsBeforeMigration and as the number of failure lines expected per URL.
     */
    private static final int ATTEMPTS = 3;
    private static final String MONITORABLE = "migol/MonitorableService";

    private AISNode node1, node2, application;

    @After
    public void stop() throws Exception {
        for (AISNode node : new AISNode[] { node1, node2, application }) {
            if (node != null) {
                node.stop();
            }
        }
    }

    @Test
    public void testUnreachableServiceTurnsInactiveAfterAttempts() throws Exception {
        int p1 = AISNode.freePort(), p2 = AISNode.freePort();
        String nodes = "nodes=1,http://127.0.0.1:" + p1 + "/wsrf/services/ais/ReplicationService;"
            + "2,http://127.0.0.1:" + p2 + "/wsrf/services/ais/ReplicationService";
        // With migration false, an unreachable service is only set inactive; node 2 gets no
        // monitoring settings.
        node1 = new AISNode(p1, "etc/deploy-server.wsdd", "myId=1", nodes, "monitoring=true", "minWait=2",
                            "pingAttempsBeforeMigration=" + ATTEMPTS, "migration=false");
        node2 = new AISNode(p2, "etc/deploy-server.wsdd", "myId=2", nodes);
        // A container without ring settings that only hosts the Monitorable service.
        application = new AISNode(AISNode.freePort(), "stubs/etc/deploy-application.wsdd");
        final AISPortType ais = AISHelper.getAISPortType(node1.aisUrl(), false, null, SecurityEnum.NONE);
        // alice gets permission 5 and owns both services, which lets her change their EPRs later.
        ais.addUser(new AddUser("AISAdmin", "<AIS_ADMIN_PASSWORD>", "alice", "secret", 5));
        final String liveUrl = application.url(MONITORABLE);
        // A free port with nothing listening, so every check of this URL fails.
        final String deadUrl = "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/" + MONITORABLE;
        final String live = register(ais, liveUrl);
        final String dead = register(ais, deadUrl);

        // the dead service turns inactive after the set number of failed checks, the live one stays active
        waitFor(() -> "inactive".equals(ais.getServiceStatus(dead)));
        // Read right after the status turned, so the count is the failed checks that led to it.
        assertEquals(ATTEMPTS, failures(deadUrl));
        assertEquals("active", ais.getServiceStatus(live));
        assertEquals(0, failures(liveUrl));

        // a service that fails and then answers again is forgiven
        final String movedUrl = "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/" + MONITORABLE;
        // Moving the live service to an unused port makes checks fail; moving it back before
        // ATTEMPTS failures should keep it active.
        ais.changeServiceEpr(new ChangeServiceEpr("alice", "secret", live, movedUrl));
        waitFor(() -> failures(movedUrl) > 0);
        ais.changeServiceEpr(new ChangeServiceEpr("alice", "secret", live, liveUrl));
        // Counts the alive lines first, so the wait below ends only after a check against the
        // restored URL has succeeded.
        final int checks = count(application.port, "checkService: resource alive");
        waitFor(() -> count(application.port, "checkService: resource alive") > checks);
        assertEquals("active", ais.getServiceStatus(live));

        // destroyed, it needs the full number of failed checks again
        new MonitorableServiceAddressingLocator().getMonitorablePortTypePort(new URL(liveUrl)).destroy(new Destroy());
        waitFor(() -> "inactive".equals(ais.getServiceStatus(live)));
        // The failure count is per URL text, so the failures logged against movedUrl do not add to
        // liveUrl.
        assertEquals(ATTEMPTS, failures(liveUrl));
    }

    @Test
    public void testCheckOneServiceFromCommandLine() throws Exception {
        application = new AISNode(AISNode.freePort(), "stubs/etc/deploy-application.wsdd");
        String url = application.url(MONITORABLE);
        // main prints "true" while the service answers and "false" once it is destroyed.
        assertEquals("true", main(url));
        new MonitorableServiceAddressingLocator().getMonitorablePortTypePort(new URL(url)).destroy(new Destroy());
        assertEquals("false", main(url));
    }

    /** what Monitoring's main prints for the url */
    private static String main(String url) {
        // System.out is swapped for a buffer and put back in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Monitoring.main(new String[] { url });
        } finally {
            System.setOut(out);
        }
        return bytes.toString().trim();
    }

    private static String register(AISPortType ais, String url) throws Exception {
        ServiceProfile profile = new ServiceProfile();
        profile.setBinding(url);
        GridServiceObject gso = new GridServiceObject();
        gso.setState("active");
        gso.setServiceContainer(new ServiceContainer(profile));
        return ais.registerService(new RegisterService("alice", "secret", "app", gso)).getGuid();
    }

    /** the failed checks of the url that the monitoring node logged */
    private int failures(String url) throws Exception {
        // Only node 1 monitors, so only its log has these lines.
        return count(node1.port, "Monitorable call to " + url + " not successfully");
    }

    private static int count(int port, String text) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("target/nodes/node-" + port + ".log")));
        // Splitting with limit -1 keeps trailing empty pieces, so a text found twice, once at the
        // very end, gives 3 pieces and a count of 2; Pattern.quote makes the dots in URLs match
        // literally.
        return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Polls every 200 ms and fails after 30 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }
}
