/*
 * Client service view for the any sample: the default port address, and AnyPortType proxies for
 * that address or for a given URL.
 */
package org.globus.ogsa.samples.any.service;

public interface AnyService extends javax.xml.rpc.Service {
    public String getAnyPortAddress();

    public org.globus.ogsa.samples.any.AnyPortType getAnyPort() throws javax.xml.rpc.ServiceException;

    public org.globus.ogsa.samples.any.AnyPortType getAnyPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
