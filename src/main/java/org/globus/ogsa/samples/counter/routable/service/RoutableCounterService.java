/*
 * Client-side JAX-RPC service contract for the routable counter: it exposes the default port
 * address and obtains a RoutableCounterPortType proxy, either at that address or at a given URL.
 */
package org.globus.ogsa.samples.counter.routable.service;

import java.net.URL;

import org.globus.ogsa.samples.counter.routable.RoutableCounterPortType;

public interface RoutableCounterService extends javax.xml.rpc.Service {

    public String getRoutableCounterPortAddress();

    public RoutableCounterPortType getRoutableCounterPort() throws javax.xml.rpc.ServiceException;

    public RoutableCounterPortType getRoutableCounterPort(URL portAddress) throws javax.xml.rpc.ServiceException;
}
