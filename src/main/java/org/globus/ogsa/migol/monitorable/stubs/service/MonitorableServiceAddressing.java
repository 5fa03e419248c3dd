/*
 * Extends the monitorable service so that a stub can also be built from a WS-Addressing endpoint
 * reference instead of only from a URL.
 */
package org.globus.ogsa.migol.monitorable.stubs.service;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;

public interface MonitorableServiceAddressing extends MonitorableService {
    public MonitorablePortType getMonitorablePortTypePort(EndpointReferenceType epr) throws ServiceException;
}
