/*
 * Extends the grid objects service so that a stub can also be obtained from a WS-Addressing
 * endpoint reference rather than a plain URL.
 */
package org.globus.ogsa.migol.gridobjects.service;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.gridobjects.GridObjectsPortType;

public interface GridObjectsServiceAddressing extends GridObjectsService {
    public GridObjectsPortType getGridObjectsPortTypePort(EndpointReferenceType epr) throws ServiceException;
}
