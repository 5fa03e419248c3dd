/*
 * Adds to the AIS service locator contract a lookup of the AIS port from a WS-Addressing endpoint
 * reference instead of a URL.
 */
package org.globus.ogsa.migol.ais.stubs.service;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.ais.stubs.AISPortType;

public interface AISServiceAddressing extends AISService {
    public AISPortType getAISPortTypePort(EndpointReferenceType epr) throws ServiceException;
}
