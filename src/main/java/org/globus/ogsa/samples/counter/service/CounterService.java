/*
 * Client-side JAX-RPC service contract for the counter: it gives the default port address and
 * obtains a CounterPortType proxy there or at a given URL.
 */
package org.globus.ogsa.samples.counter.service;

import java.net.URL;

import org.globus.ogsa.samples.counter.CounterPortType;

public interface CounterService extends javax.xml.rpc.Service {

    public String getCounterPortAddress();

    public CounterPortType getCounterPort() throws javax.xml.rpc.ServiceException;

    public CounterPortType getCounterPort(URL portAddress) throws javax.xml.rpc.ServiceException;
}
