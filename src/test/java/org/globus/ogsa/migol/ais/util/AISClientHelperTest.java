/*
 * Integration tests for AISClientHelper that start real AIS nodes, or use one named by the ais.url
 * system property, and check both the normal path and the fallback to the preference file. setUp
 * points user.home at a fresh temp directory so each test sees its own ~/.ais/nodes, and tearDown
 * stops every started node and restores the real home. testFallbackToNodeList stops the given node
 * after a first helper has saved both node URLs, so the second helper must read the file and pick
 * the node still running.
 */
package org.globus.ogsa.migol.ais.util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.xml.rpc.Stub;

import junit.framework.TestCase;

import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.types.UnsignedInt;
import org.globus.ogsa.migol.ais.AISNode;
import org.globus.ogsa.migol.ais.impl.AISQNames;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.gridobjects.FileProfile;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ReplicaContainer;
import org.globus.ogsa.migol.gridobjects.ReplicaProfile;
import org.globus.ogsa.migol.gridobjects.ReplicaState;
import org.globus.ogsa.migol.util.GridObjectUtils;

public class AISClientHelperTest extends TestCase {

	/** the AIS to use: -Dais.url=..., else a node the test starts on this machine */
	private String AIS_URL = System.getProperty("ais.url");

	private String home = System.getProperty("user.home");

	private List<AISNode> nodes = new ArrayList<AISNode>();

	/** a JGroups node; the nodes of one test form one group */
	private AISNode startNode(int groupPort) throws Exception {
		// Passes JGroups replication settings to the node; the initial hosts list names groupPort
		// and groupPort + 1, so two nodes started with the same groupPort can find each other.
		AISNode node = new AISNode(AISNode.freePort(), "etc/deploy-jgroups.wsdd", "replicationType=JGROUPS",
				"-Djgroups.tcp.start_port=" + groupPort,
				"-Djgroups.tcpping.initial_hosts=127.0.0.1[" + groupPort + "],127.0.0.1[" + (groupPort + 1) + "]");
		nodes.add(node);
		return node;
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
		// the helper keeps its node list in ~/.ais/nodes
		System.setProperty("user.home", Files.createTempDirectory("ais-home").toString());
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		for (AISNode node : nodes) {
			node.stop();
		}
		// Restores the real home so later tests see the original preference directory.
		System.setProperty("user.home", home);
		super.tearDown();
	}

	private List<String> nodeFile() throws Exception {
		return Files.readAllLines(new File(System.getProperty("user.home"), ".ais/nodes").toPath());
	}

	public void testInitAisList() throws Exception {
		if (AIS_URL == null) {
			AIS_URL = startNode(AISNode.freePort()).aisUrl();
		}
		// The constructor pings the listed nodes and writes the node file that the last assertion
		// reads.
		AISClientHelper ais = new AISClientHelper(AIS_URL);
		
		GridServiceObject gso = GridObjectUtils.createGridServiceObject();
		gso.getServiceContainer().getServiceProfile().setBinding("hello");
		gso.setState("active");
		FileProfile[] fp = new FileProfile[1];
		
		fp[0] = new FileProfile();
		
		ReplicaProfile profile = new ReplicaProfile();
		profile.setDate(Calendar.getInstance());
		profile.setFileURL(new AttributedURI("gsiftp://fooof/fdafad/"));
		profile.setState(ReplicaState.available);
		profile.setVersion(new UnsignedInt(1));
		fp[0].setReplicaContainer(new ReplicaContainer());
		
		ReplicaProfile[] rp = {profile};
		fp[0].getReplicaContainer().setReplicaProfile(rp);
		
		gso.getFileContainer().setFileProfiles(fp);
		
		// useSecurity with a null certificate means host authorization over an encrypted
		// transport.
		AISPortType aisp = ais.getAISPortType(true, null, SecurityEnum.TRANSPORT);
		RegisterService rs = new RegisterService();
		rs.setGso(gso);
		rs.setServiceName("test");
		rs.setUserName("AISAdmin");
		rs.setPwd("<AIS_ADMIN_PASSWORD>");
		assertNotNull(aisp.registerService(rs).getGuid());
		assertTrue(nodeFile().contains(AIS_URL));
	}

	/** the given AIS is down: the helper takes the node of ~/.ais/nodes that answers */
	public void testFallbackToNodeList() throws Exception {
		int groupPort = AISNode.freePort();
		AISNode first = startNode(groupPort), second = startNode(groupPort);
		new AISClientHelper(first.aisUrl());
		// The first helper learns both URLs from the group's active node list and saves them.
		assertEquals(new HashSet<String>(Arrays.asList(first.aisUrl(), second.aisUrl())), new HashSet<String>(nodeFile()));
		first.stop();
		// Removed so tearDown does not stop it a second time.
		nodes.remove(first);
		// The stopped node cannot answer, so the list comes from the file, and only the second
		// node's ping can succeed.
		AISPortType aisp = new AISClientHelper(first.aisUrl()).getAISPortType(false, null, SecurityEnum.NONE);
		assertEquals(second.aisUrl(), ((Stub) aisp)._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY));
		assertNotNull(aisp.getResourceProperty(AISQNames.AIS_RP_State));
	}
	
	/**
	 * Runs node selection against the ais.url property outside JUnit, which also refreshes the
	 * preference file.
	 */
	public static void main(String[] args) {
		AISClientHelper ais = new AISClientHelper(System.getProperty("ais.url"));

	}

}
