/*
 * Axis client service that builds AnySOAPBindingStub proxies for AnyPortType. A proxy can target
 * the fixed default address or a given URL, or come from the generic JAX-RPC getPort lookups by
 * interface or port name. Each stub gets this object as its owning service and the current WSDD
 * service name as its port name.
 */
package org.globus.ogsa.samples.any.service;

public class AnyServiceLocator extends org.apache.axis.client.Service implements org.globus.ogsa.samples.any.service.AnyService {

    public AnyServiceLocator() {
    }


    // Use to get a proxy class for AnyPort
    private final java.lang.String AnyPort_address = "http://localhost:8080/ogsa/services/";

    public java.lang.String getAnyPortAddress() {
        return AnyPort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String AnyPortWSDDServiceName = "AnyPort";

    public java.lang.String getAnyPortWSDDServiceName() {
        return AnyPortWSDDServiceName;
    }

    /**
     * Only stubs created after this call get the new name.
     */
    public void setAnyPortWSDDServiceName(java.lang.String name) {
        AnyPortWSDDServiceName = name;
    }

    /**
     * A MalformedURLException from the fixed address is rethrown wrapped in ServiceException.
     */
    public org.globus.ogsa.samples.any.AnyPortType getAnyPort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(AnyPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getAnyPort(endpoint);
    }

    /**
     * An AxisFault from the stub constructor is rethrown as ServiceException.
     */
    public org.globus.ogsa.samples.any.AnyPortType getAnyPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
       try {
           org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub _stub = new org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub(portAddress, this);
            _stub.setPortName(getAnyPortWSDDServiceName());
            return _stub;
        }
        catch(org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts AnyPortType itself or any subinterface. A null argument throws
            // NullPointerException, which the catch wraps, as it does the NoClassDefFoundError
            // from loadClass.
            if ((anyPortTypeClass == null ? (anyPortTypeClass = loadClass("org.globus.ogsa.samples.any.AnyPortType")) : anyPortTypeClass).isAssignableFrom(serviceEndpointInterface)) {
                org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub _stub = new org.globus.ogsa.samples.any.bindings.AnySOAPBindingStub(new java.net.URL(AnyPort_address), this);
                _stub.setPortName(getAnyPortWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface is neither AnyPortType nor a subtype of it.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared. For AnyPort the interface argument is ignored; for any
        // other name the stub is chosen by interface and given the full requested QName as its
        // port name.
        java.lang.String inputPortName = portName.getLocalPart();
        if ("AnyPort".equals(inputPortName)) {
            return getAnyPort();
        }
   else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://ogsa.globus.org/samples/any/service", "AnyService");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is created once, and its single name has no namespace, unlike the QName from
     * getServiceName.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("AnyPort"));
        }
        return ports.iterator();
    }

    /**
     * Holds the AnyPortType class, loaded on the first getPort(Class) call.
     */
    static private Class anyPortTypeClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
