/*
 * Adds to the replication service locator contract a lookup of the replication server port from a
 * WS-Addressing endpoint reference.
 */
package org.globus.ogsa.migol.ais.stubs.service;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.ais.stubs.ReplicationServerPortType;

public interface ReplicationServiceAddressing extends ReplicationService {
    public ReplicationServerPortType getReplicationServerPortTypePort(EndpointReferenceType epr) throws ServiceException;
}
