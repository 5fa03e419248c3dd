/*
 * Axis client service that creates SOAP stubs for the counter port, at the fixed default address
 * or at a caller's URL, and answers the generic JAX-RPC getPort lookups by interface or port QName
 * with the same stubs. Each stub is tied to this locator and named from the WSDD service name
 * field, which the setter can change for stubs made later.
 */
package org.globus.ogsa.samples.counter.service;

import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import org.globus.ogsa.samples.counter.CounterPortType;
import org.globus.ogsa.samples.counter.bindings.CounterSOAPBindingStub;

public class CounterServiceLocator extends org.apache.axis.client.Service implements CounterService {

    // Use to get a proxy class for CounterPort

    private final String CounterPort_address = "http://localhost:8080/ogsa/services/";

    public String getCounterPortAddress() {
        return CounterPort_address;
    }

    // The WSDD service name defaults to the port name.
    private String CounterPortWSDDServiceName = "CounterPort";

    public String getCounterPortWSDDServiceName() {
        return CounterPortWSDDServiceName;
    }

    public void setCounterPortWSDDServiceName(String name) {
        CounterPortWSDDServiceName = name;
    }

    /**
     * Wraps a MalformedURLException from the default address in a ServiceException.
     */
    public CounterPortType getCounterPort() throws javax.xml.rpc.ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(CounterPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getCounterPort(endpoint);
    }

    /**
     * An AxisFault while building the stub yields null rather than an exception.
     */
    public CounterPortType getCounterPort(URL portAddress) throws javax.xml.rpc.ServiceException {
        org.apache.axis.client.Stub _stub = null;
        try {
            _stub = new CounterSOAPBindingStub(portAddress, this);
            _stub.setPortName(getCounterPortWSDDServiceName());
            return (CounterPortType) _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // True when the interface asked for is CounterPortType or extends it; the port type
            // Class is loaded on first use and cached statically.
            if ((counterPortTypeClass == null ? (counterPortTypeClass = loadClass("org.globus.ogsa.samples.counter.CounterPortType")) : counterPortTypeClass).isAssignableFrom(serviceEndpointInterface)) {
                org.apache.axis.client.Stub _stub = new CounterSOAPBindingStub(new java.net.URL(CounterPort_address), this);
                _stub.setPortName(getCounterPortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Failures of any kind, including the NullPointerException that isAssignableFrom
            // throws for a null interface, come back as a ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    public Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Compares only the local part, so "CounterPort" in any namespace returns the
        // default-address stub regardless of the interface.
        if ("CounterPort".equals(inputPortName)) {
            return getCounterPort();
        }
        else {
            // For other names the stub is found by interface and its port name is overwritten with
            // the full QName.
            Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://ogsa.globus.org/samples/counter/service", "CounterService");
    }

    private HashSet ports = null;

    public Iterator getPorts() {
        // Built lazily once per instance, holding a single QName with no namespace.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new javax.xml.namespace.QName("CounterPort"));
        }
        return ports.iterator();
    }

    static Class counterPortTypeClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
