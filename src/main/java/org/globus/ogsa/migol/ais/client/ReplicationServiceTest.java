/*
 * Builds an endpoint reference from the first command-line argument, looks up the replication
 * service port through the generated locator, and sends it one join request. The request carries
 * sender id 1 and a two-slot active-node array.
 */
package org.globus.ogsa.migol.ais.client;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.globus.ogsa.migol.ais.stubs.NodeElement;
import org.globus.ogsa.migol.ais.stubs.ReplicationServerPortType;
import org.globus.ogsa.migol.ais.stubs.TakeJoin;
import org.globus.ogsa.migol.ais.stubs.service.ReplicationServiceAddressingLocator;

public class ReplicationServiceTest {

	/**
	 * args[0] must hold the service address; with no arguments, the array access throws before any
	 * call is made.
	 */
	public static void main(String[] args) throws RemoteException, URI.MalformedURIException, ServiceException {
		//	Create endpoint reference to service
		EndpointReferenceType endpoint = new EndpointReferenceType();
		endpoint.setAddress( new Address(args[0]) );

        // Get PortType
		ReplicationServiceAddressingLocator locator = new ReplicationServiceAddressingLocator();
		ReplicationServerPortType repService = locator.getReplicationServerPortTypePort(endpoint);

		TakeJoin parameters = new TakeJoin();		
		NodeElement[] activeNodes = new NodeElement[2];
		
		
		parameters.setActiveNodes(activeNodes);
		parameters.setSenderId(new Integer(1));
		repService.takeJoin(parameters);
		
		
	}

}
