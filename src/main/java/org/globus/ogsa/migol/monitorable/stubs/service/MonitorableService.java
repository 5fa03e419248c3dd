/*
 * JAX-RPC service interface that supplies stubs for the monitorable port type, either without
 * arguments or for a given URL, and reports the port's address as a string.
 */
package org.globus.ogsa.migol.monitorable.stubs.service;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;

public interface MonitorableService extends Service {
    public String getMonitorablePortTypePortAddress();

    public MonitorablePortType getMonitorablePortTypePort() throws ServiceException;

    public MonitorablePortType getMonitorablePortTypePort(URL portAddress) throws ServiceException;
}
