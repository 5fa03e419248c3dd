package org.globus.ogsa.migol.ais.util;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.rpc.ServiceException;

import junit.framework.TestCase;

import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.types.URI;
import org.apache.axis.types.UnsignedInt;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.ogsa.migol.ais.stubs.RegisterService;
import org.globus.ogsa.migol.gridobjects.FileProfile;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.ReplicaContainer;
import org.globus.ogsa.migol.gridobjects.ReplicaProfile;
import org.globus.ogsa.migol.gridobjects.ReplicaState;
import org.globus.ogsa.migol.util.GridObjectUtils;

public class AISClientHelperTest extends TestCase {

	private static final String AIS_URL = "https://ais-host.example:443/wsrf/services/migol/AIS-WSRP";
	

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testInitAisList() throws URI.MalformedURIException {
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
		
		try {
			AISPortType aisp = ais.getAISPortType(true, null, SecurityEnum.TRANSPORT);
			RegisterService rs = new RegisterService();
			rs.setGso(gso);
			rs.setServiceName("test");
			aisp.registerService(rs);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void main(String[] args) {
		AISClientHelper ais = new AISClientHelper(AIS_URL);

	}

}
