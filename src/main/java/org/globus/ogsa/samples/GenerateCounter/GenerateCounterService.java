/*
 * Client-side JAX-RPC service view for the counter sample. For each of two ports it exposes the
 * default address and a factory that returns a typed proxy, either for that default address or for
 * a URL the caller supplies. Each factory fails with ServiceException.
 */
package org.globus.ogsa.samples.GenerateCounter;

public interface GenerateCounterService extends javax.xml.rpc.Service {
    public String getGridServiceSOAPBindingPortAddress();

    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort() throws javax.xml.rpc.ServiceException;

    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public String getGenerateCounterServiceAddress();

    public org.globus.ogsa.samples.GenerateCounter.GenerateCounterPortType getGenerateCounterService() throws javax.xml.rpc.ServiceException;

    public org.globus.ogsa.samples.GenerateCounter.GenerateCounterPortType getGenerateCounterService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
