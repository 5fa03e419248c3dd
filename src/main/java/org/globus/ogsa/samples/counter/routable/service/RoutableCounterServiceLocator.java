/*
 * Plain Axis client service that builds SOAP stubs for the routable counter port. Proxies come
 * from getRoutableCounterPort, either at the fixed default address or at a caller's URL, or
 * through the generic JAX-RPC getPort lookups by interface or port QName, which fall back to the
 * same stub construction. Every stub is bound to this locator and named from the WSDD service name
 * field, so a name set through the setter applies to stubs created afterwards.
 */
package org.globus.ogsa.samples.counter.routable.service;

import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import org.globus.ogsa.samples.counter.routable.RoutableCounterPortType;
import org.globus.ogsa.samples.counter.routable.bindings.RoutableCounterSOAPBindingStub;

public class RoutableCounterServiceLocator extends org.apache.axis.client.Service implements RoutableCounterService {

    // Use to get a proxy class for RoutableCounterPort

    private final String RoutableCounterPort_address = "http://localhost:8080/ogsa/services/";

    public String getRoutableCounterPortAddress() {
        return RoutableCounterPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String RoutableCounterPortWSDDServiceName = "RoutableCounterPort";

    public String getRoutableCounterPortWSDDServiceName() {
        return RoutableCounterPortWSDDServiceName;
    }

    public void setRoutableCounterPortWSDDServiceName(String name) {
        RoutableCounterPortWSDDServiceName = name;
    }

    /**
     * A malformed default address surfaces as a ServiceException wrapping the
     * MalformedURLException.
     */
    public RoutableCounterPortType getRoutableCounterPort() throws javax.xml.rpc.ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(RoutableCounterPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getRoutableCounterPort(endpoint);
    }

    /**
     * If creating the stub raises an AxisFault, the fault is dropped and null is returned, so
     * callers should check the result.
     */
    public RoutableCounterPortType getRoutableCounterPort(URL portAddress) throws javax.xml.rpc.ServiceException {
        org.apache.axis.client.Stub _stub = null;
        try {
            _stub = new RoutableCounterSOAPBindingStub(portAddress, this);
            _stub.setPortName(getRoutableCounterPortWSDDServiceName());
            return (RoutableCounterPortType) _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Matches when the requested interface is RoutableCounterPortType or a subtype of it;
            // the port type Class is loaded once and cached in the static field.
            if ((routableCounterPortTypeClass == null ? (routableCounterPortTypeClass = loadClass("org.globus.ogsa.samples.counter.routable.RoutableCounterPortType")) : routableCounterPortTypeClass).isAssignableFrom(serviceEndpointInterface)) {
                org.apache.axis.client.Stub _stub = new RoutableCounterSOAPBindingStub(new java.net.URL(RoutableCounterPort_address), this);
                _stub.setPortName(getRoutableCounterPortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Any Throwable here, such as a null interface making isAssignableFrom throw or a
            // failed stub construction, is rethrown wrapped in a ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    public Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a RoutableCounterPort name in any namespace selects
        // the default-address stub and the interface argument is ignored.
        if ("RoutableCounterPort".equals(inputPortName)) {
            return getRoutableCounterPort();
        }
        else {
            // Other names resolve by interface, then the stub's port name is replaced with the
            // full QName given.
            Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://ogsa.globus.org/samples/counter/routable/service", "RoutableCounterService");
    }

    private HashSet ports = null;

    public Iterator getPorts() {
        // The set is built on the first call and holds one unqualified QName; later calls iterate
        // the same set.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new javax.xml.namespace.QName("RoutableCounterPort"));
        }
        return ports.iterator();
    }

    static Class routableCounterPortTypeClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
