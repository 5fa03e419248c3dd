/*
 * Tests that AISHelper picks, from an XML file of AIS locations, the first location that answers.
 * It starts one JGroups-replicated AISNode and lists it after a URL on which no AIS is started.
 * The test then checks the endpoint of the returned port type, the order of the parsed node list,
 * and the exceptions for a file whose only location is down and for one with no location. The node
 * is stopped in a finally block, so a failed assertion still releases its ports.
 */
package org.globus.ogsa.migol.ais.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.xml.rpc.Stub;

import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.wsrf.impl.security.authorization.exceptions.ConfigException;
import org.junit.Test;

public class AISHelperTest {

    /**
     * Overwrites the file with an ais document that has one aisLocation per URL, in argument order
     * and with useGsi false, and returns the path so calls can nest; with no URLs it writes an
     * empty ais element.
     */
    private static String locations(String file, String... urls) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write("<ais xmlns=\"http://migol.ogsa.globus.org/Migol\">");
        for (String url : urls) {
            w.write("<aisLocation useGsi=\"false\">" + url + "</aisLocation>");
        }
        w.write("</ais>");
        w.close();
        return file;
    }

    @Test
    public void reachableAISFromLocations() throws Exception {
        // p is the JGroups TCP start port, and the initial hosts name both p and p+1 on the
        // loopback address.
        int p = AISNode.freePort();
        AISNode node = new AISNode(AISNode.freePort(), "etc/deploy-jgroups.wsdd", "replicationType=JGROUPS",
            "-Djgroups.tcp.start_port=" + p, "-Djgroups.tcpping.initial_hosts=127.0.0.1[" + p + "],127.0.0.1[" + (p + 1) + "]");
        try {
            new File("target").mkdirs();
            // No AIS is started on this port, so connecting to this URL is expected to fail.
            String down = "http://127.0.0.1:" + AISNode.freePort() + "/wsrf/services/migol/AIS-WSRP";
            String file = locations("target/ais-locations-test.xml", down, node.aisUrl());
            // The unreachable URL is listed first, so an endpoint equal to the node's URL shows
            // that the first entry was skipped.
            AISPortType ais = AISHelper.getReachableAIS(file, SecurityEnum.NONE);
            assertEquals(node.aisUrl(), ((Stub) ais)._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY));
            // The node list keeps document order and includes the unreachable entry, so parsing
            // does not check reachability.
            assertEquals(Arrays.asList(down, node.aisUrl()), AISHelper.getNodeList(AISHelper.getDocumentByFilename(file)));
            try {
                // The same file is rewritten with only the unreachable URL.
                AISHelper.getReachableAIS(locations(file, down), SecurityEnum.NONE);
                fail();
            } catch (RemoteException e) {
                assertEquals("could not connect to ais", e.getMessage());
            }
            try {
                AISHelper.getReachableAIS(locations(file), SecurityEnum.NONE);
                fail();
            } catch (ConfigException e) {
                assertEquals("no ais location configured", e.getMessage());
            }
        } finally {
            node.stop();
        }
    }
}
