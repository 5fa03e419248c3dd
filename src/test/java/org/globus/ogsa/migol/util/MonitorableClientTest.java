/*
 * Tests MonitorableClient against the MonitorableService of an application container started on a
 * free port and stopped in a finally block. Parsing must accept a known command and refuse an
 * unknown or missing one with exact messages. Executing DESTROY must print a confirmation, and a
 * later checkService on a new port to the same URL must fail with "resource destroyed".
 */
package org.globus.ogsa.migol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.commons.cli.ParseException;
import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.monitorable.stubs.service.MonitorableServiceAddressingLocator;
import org.junit.Test;

/**
 * MonitorableClient against the Monitorable service of an application container.
 */
public class MonitorableClientTest {

    @Test
    public void testCommands() throws Exception {
        AISNode application = new AISNode(AISNode.freePort(), "stubs/etc/deploy-application.wsdd");
        try {
            String url = application.url("migol/MonitorableService");

            // the command is one of the three, in any case; others are refused
            assertEquals("destroy", new MonitorableClient().parse(new String[] { "-s", url, "destroy" }).getArgs()[0]);
            // The refusal messages are compared exactly, including the trailing space of the
            // unknown-command message.
            assertRefused("Command: foo is not an Monitorable command. ", "-s", url, "foo");
            assertRefused("No Monitorable service command specified", "-s", url);

            // one call: destroy ends the service's resource
            PrintStream out = System.out;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The client reports on standard output, so it is captured here and restored in
            // finally even if execute throws.
            System.setOut(new PrintStream(bytes, true));
            try {
                // The upper-case command shows that execute, like parse, accepts the command in
                // any case.
                new MonitorableClient().execute(new String[] { "-s", url, "DESTROY" });
            } finally {
                System.setOut(out);
            }
            assertEquals("Destroyed service", bytes.toString().trim());
            try {
                // A new port to the same URL still fails, so the destroyed state is kept by the
                // service and not by the client.
                new MonitorableServiceAddressingLocator().getMonitorablePortTypePort(new URL(url)).checkService(null);
                fail("resource still lives");
            } catch (RemoteException e) {
                assertEquals("resource destroyed", e.getMessage());
            }
        } finally {
            application.stop();
        }
    }

    private static void assertRefused(String message, String... args) throws Exception {
        try {
            new MonitorableClient().parse(args);
            fail("accepted " + String.join(" ", args));
        } catch (ParseException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
