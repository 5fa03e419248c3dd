/*
 * JAX-RPC service interface that supplies stubs for the grid objects port type, either without
 * arguments or for a given URL, and reports the port's address as a string.
 */
package org.globus.ogsa.migol.gridobjects.service;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.globus.ogsa.migol.gridobjects.GridObjectsPortType;

public interface GridObjectsService extends Service {
    public String getGridObjectsPortTypePortAddress();

    public GridObjectsPortType getGridObjectsPortTypePort() throws ServiceException;

    public GridObjectsPortType getGridObjectsPortTypePort(URL portAddress) throws ServiceException;
}
