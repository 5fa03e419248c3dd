/*
 * Axis client service that builds SOAP proxies for the counter sample, one as the generic
 * GridService binding and one as GenerateCounterPortType, both aimed at the same fixed default
 * endpoint. Proxies come from the named getters, for the default address or a given URL, or from
 * the generic JAX-RPC getPort calls, which pick a stub by interface type or by port name. Each new
 * stub gets this object as its owning service and the port's current WSDD service name as its port
 * name. Setters can change those names before a proxy is requested.
 */
package org.globus.ogsa.samples.GenerateCounter;

public class GenerateCounterServiceLocator extends org.apache.axis.client.Service implements org.globus.ogsa.samples.GenerateCounter.GenerateCounterService {

    // Use to get a proxy class for GridServiceSOAPBindingPort
    private final java.lang.String GridServiceSOAPBindingPort_address = "http://localhost/ogsa/services/GenerateCounterService";

    public java.lang.String getGridServiceSOAPBindingPortAddress() {
        return GridServiceSOAPBindingPort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String GridServiceSOAPBindingPortWSDDServiceName = "GridServiceSOAPBindingPort";

    public java.lang.String getGridServiceSOAPBindingPortWSDDServiceName() {
        return GridServiceSOAPBindingPortWSDDServiceName;
    }

    /**
     * Only stubs created after this call pick up the new name; the method just assigns the field.
     */
    public void setGridServiceSOAPBindingPortWSDDServiceName(java.lang.String name) {
        GridServiceSOAPBindingPortWSDDServiceName = name;
    }

    /**
     * Parses the fixed address and delegates to the URL overload; a MalformedURLException is
     * rethrown wrapped in ServiceException.
     */
    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(GridServiceSOAPBindingPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getGridServiceSOAPBindingPort(endpoint);
    }

    /**
     * Any AxisFault from the stub constructor is wrapped in ServiceException, so callers see only
     * the JAX-RPC exception type.
     */
    public org.gridforum.ogsi.GridService getGridServiceSOAPBindingPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
       try {
           org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub(portAddress, this);
            _stub.setPortName(getGridServiceSOAPBindingPortWSDDServiceName());
            return _stub;
        }
        catch(org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    // Use to get a proxy class for GenerateCounterService
    private final java.lang.String GenerateCounterService_address = "http://localhost/ogsa/services/GenerateCounterService";

    public java.lang.String getGenerateCounterServiceAddress() {
        return GenerateCounterService_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String GenerateCounterServiceWSDDServiceName = "GenerateCounterService";

    public java.lang.String getGenerateCounterServiceWSDDServiceName() {
        return GenerateCounterServiceWSDDServiceName;
    }

    public void setGenerateCounterServiceWSDDServiceName(java.lang.String name) {
        GenerateCounterServiceWSDDServiceName = name;
    }

    /**
     * Same path as the GridService getter but with the counter address and WSDD name, yielding a
     * GenerateCounterServiceSoapBindingStub.
     */
    public org.globus.ogsa.samples.GenerateCounter.GenerateCounterPortType getGenerateCounterService() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(GenerateCounterService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getGenerateCounterService(endpoint);
    }

    public org.globus.ogsa.samples.GenerateCounter.GenerateCounterPortType getGenerateCounterService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
       try {
           org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub _stub = new org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getGenerateCounterServiceWSDDServiceName());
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
        // The GridService test runs first, so an interface that is a subtype of both GridService
        // and GenerateCounterPortType gets the GridService stub. Each interface class is loaded by
        // name on first use and cached in a static field.
        try {
            // isAssignableFrom is true for GridService itself and any subinterface. For example,
            // GenerateCounterPortType.class fails this test and falls through to the next one. A
            // null interface makes the call throw NullPointerException, which the catch below
            // wraps.
            if ((gridServiceClass == null ? (gridServiceClass = loadClass("org.gridforum.ogsi.GridService")) : gridServiceClass).isAssignableFrom(serviceEndpointInterface)) {
                org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub _stub = new org.gridforum.ogsi.bindings.GridServiceSOAPBindingStub(new java.net.URL(GridServiceSOAPBindingPort_address), this);
                _stub.setPortName(getGridServiceSOAPBindingPortWSDDServiceName());
                return _stub;
            }
            if ((generateCounterPortTypeClass == null ? (generateCounterPortTypeClass = loadClass("org.globus.ogsa.samples.GenerateCounter.GenerateCounterPortType")) : generateCounterPortTypeClass).isAssignableFrom(serviceEndpointInterface)) {
                org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub _stub = new org.globus.ogsa.samples.GenerateCounter.GenerateCounterServiceSoapBindingStub(new java.net.URL(GenerateCounterService_address), this);
                _stub.setPortName(getGenerateCounterServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Catching Throwable also wraps the NoClassDefFoundError from loadClass and any
            // MalformedURLException from the address, so every failure leaves as ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached only when neither interface test matched.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name means lookup by interface type alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared, so the namespace of the requested name is ignored. For
        // the two known names the interface argument is not consulted: for example, a name of
        // GenerateCounterService returns the counter stub whatever class is passed.
        java.lang.String inputPortName = portName.getLocalPart();
        if ("GridServiceSOAPBindingPort".equals(inputPortName)) {
            return getGridServiceSOAPBindingPort();
        }
        else if ("GenerateCounterService".equals(inputPortName)) {
            return getGenerateCounterService();
        }
   else  {
            // For any other name the stub is chosen by interface type, then given the full
            // requested QName as its port name in place of the WSDD name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://samples.ogsa.globus.org/GenerateCounter", "GenerateCounterService");
    }

    /**
     * Built on the first getPorts call and reused by every later call.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            // These port names carry no namespace, unlike the QName returned by getServiceName.
            ports.add(new javax.xml.namespace.QName("GridServiceSOAPBindingPort"));
            ports.add(new javax.xml.namespace.QName("GenerateCounterService"));
        }
        return ports.iterator();
    }

    static private Class gridServiceClass;
    static private Class generateCounterPortTypeClass;


    /**
     * Inside getPort the NoClassDefFoundError thrown here is caught and rewrapped as
     * ServiceException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
