/*
 * Sets up a two-node GSI ring where only node 1 monitors with migration on, and an application
 * container whose services RegisteredApplication registers at the AIS, then adds a service that is
 * not migratable at a port where nothing listens. Destroying the application's Monitorable service
 * leaves both services unreachable. The test waits until both are inactive and the logs show a
 * migration request and the message for disabled migration. It then checks that only the
 * migratable service was handed on, with a reference to the application's
 * DelegationFactoryService. @After stops the application first, then both ring nodes.
 */
package org.globus.ogsa.migol.ais.monitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.GSICredentials;
import org.globus.ogsa.migol.ais.RegisteredApplication;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.GetServices;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.ais.util.AISHelper;
import org.globus.ogsa.migol.ais.util.SecurityEnum;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.monitorable.stubs.service.MonitorableServiceAddressingLocator;
import org.globus.ogsa.migol.util.GridObjectUtils;
import org.junit.After;
import org.junit.Test;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * Migration of unreachable services: a two-node GSI Replication Service ring (etc/deploy-gsi-server.wsdd)
 * whose smallest node monitors with migration on, and an application container whose Monitorable service
 * and MigrationService register themselves at the AIS.
 */
public class MigrationTest {

    /**
     * The DN of the proxy made in the test, and so the owner of the services registered with it.
     */
    private static final String ADMIN = "/O=Migol Test/CN=Admin";
    private AISNode node1, node2, application;

    @After
    public void stop() throws Exception {
        for (AISNode node : new AISNode[] { application, node1, node2 }) {
            if (node != null) {
                node.stop();
            }
        }
    }

    @Test
    public void unreachableMigratableServiceIsHandedToMigrationService() throws Exception {
        // One Admin proxy shared by both ring nodes.
        File proxy = new GSICredentials().proxyFile(Files.createTempDirectory("gsi").toFile(), "Admin");
        int p1 = AISNode.freePort(), p2 = AISNode.freePort();
        String nodes = "nodes=1,http://127.0.0.1:" + p1 + "/wsrf/services/ais/ReplicationService;"
            + "2,http://127.0.0.1:" + p2 + "/wsrf/services/ais/ReplicationService";
        // minWait 1 with two ping attempts makes node 1 give up on an unreachable service after
        // two failed checks; node 2 gets no monitoring settings.
        node1 = new AISNode(p1, "etc/deploy-gsi-server.wsdd", "myId=1", nodes, "proxyFile=" + proxy,
                            "monitoring=true", "minWait=1", "pingAttempsBeforeMigration=2", "migration=true");
        node2 = new AISNode(p2, "etc/deploy-gsi-server.wsdd", "myId=2", nodes, "proxyFile=" + proxy);
        application = RegisteredApplication.start("active", node1, node2);
        // Reads and the extra registration go through node 2, the node that does not monitor.
        final AISPortType ais = AISHelper.getAISPortType(node2.aisUrl(), false, null, SecurityEnum.NONE);
        // The first service that ADMIN registered under the name "application".
        final String migratable = ais.getServices(new GetServices(ADMIN, "application", null)).getGso()[0].getGuid();

        // a service that is not migratable and never answers
        GridServiceObject gso = GridObjectUtils.deserialize(new File("gso/ca-gso.xml"));
        // The binding gets a freshly picked free port with nothing listening, so every check of
        // this service fails.
        gso.getServiceContainer().getServiceProfile().setBinding(
            "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/migol/MonitorableService");
        final String fixed = ais.registerService(new RegisterService(null, null, "ca", gso)).getGuid();

        // Destroying the Monitorable service makes the migratable service fail its checks.
        new MonitorableServiceAddressingLocator().getMonitorablePortTypePort(
            new URL(application.url("migol/MonitorableService"))).destroy(new Destroy());
        // The log texts are matched exactly as the nodes write them, so the status checks and the
        // log checks have to hold together within the 30 s wait.
        waitFor(() -> "inactive".equals(ais.getServiceStatus(migratable)) && "inactive".equals(ais.getServiceStatus(fixed))
                      && log(application).contains("requested for") && log(node1).contains("migration is dissabled"));
        String log = log(application);
        // the MigrationService got the GSO and the reference of the owner's credential, delegated from the AIS
        assertTrue(log, log.contains("migration 1 requested for " + migratable + ", delegated credential: Address: "
                                     + application.url("DelegationFactoryService")));
        // the service that is not migratable is only set inactive
        assertFalse(log, log.contains("migration 2"));
        // Node 1 found a credential of the owner to delegate.
        assertFalse(log(node1).contains("no credential to delegate"));
    }

    /**
     * Each node writes its log to target/nodes/node-<port>.log.
     */
    private static String log(AISNode node) throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/nodes/node-" + node.port + ".log")));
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
