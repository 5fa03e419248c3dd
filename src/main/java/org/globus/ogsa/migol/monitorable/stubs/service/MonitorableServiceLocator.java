/*
 * Client locator that hands out SOAP binding stubs for its single MonitorablePortTypePort. It
 * keeps the endpoint address and the WSDD port name in mutable fields that every stub creation
 * reads at call time, so a new address applies only to stubs obtained after it is set. Requests by
 * interface, by QName or through the direct getter all construct a
 * MonitorablePortTypeSOAPBindingStub that uses this locator as its service. Until changed, the
 * address is a localhost URL.
 */
package org.globus.ogsa.migol.monitorable.stubs.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;
import org.globus.ogsa.migol.monitorable.stubs.bindings.MonitorablePortTypeSOAPBindingStub;

public class MonitorableServiceLocator extends Service implements MonitorableService {

    public MonitorableServiceLocator() {
    }

    public MonitorableServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public MonitorableServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for MonitorablePortTypePort
    private String MonitorablePortTypePort_address = "http://localhost:8080/wsrf/services/";

    public String getMonitorablePortTypePortAddress() {
        return MonitorablePortTypePort_address;
    }

    // The WSDD service name defaults to the port name.
    private String MonitorablePortTypePortWSDDServiceName = "MonitorablePortTypePort";

    /**
     * Used as the port name on every stub built without an explicit QName.
     */
    public String getMonitorablePortTypePortWSDDServiceName() {
        return MonitorablePortTypePortWSDDServiceName;
    }

    public void setMonitorablePortTypePortWSDDServiceName(String name) {
        MonitorablePortTypePortWSDDServiceName = name;
    }

    /**
     * Parses the current address and delegates; a MalformedURLException is rethrown as a
     * ServiceException.
     */
    public MonitorablePortType getMonitorablePortTypePort() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(MonitorablePortTypePort_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getMonitorablePortTypePort(endpoint);
    }

    /**
     * Returns null rather than throwing when stub construction raises an AxisFault, so this result
     * must be checked for null.
     */
    public MonitorablePortType getMonitorablePortTypePort(URL portAddress) throws ServiceException {
        try {
            MonitorablePortTypeSOAPBindingStub _stub = new MonitorablePortTypeSOAPBindingStub(portAddress, this);
            _stub.setPortName(getMonitorablePortTypePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setMonitorablePortTypePortEndpointAddress(String address) {
        MonitorablePortTypePort_address = address;
    }


    // Use to get a proxy class for MonitorablePortTypePort
    
    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // True for the port type interface or any interface extending it; a null argument
            // makes isAssignableFrom throw, which the catch turns into a ServiceException.
            if (org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType.class.isAssignableFrom(serviceEndpointInterface)) {
                MonitorablePortTypeSOAPBindingStub _stub = new MonitorablePortTypeSOAPBindingStub(new java.net.URL(MonitorablePortTypePort_address), this);
                _stub.setPortName(getMonitorablePortTypePortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Any failure here, such as a bad address or a stub error, is wrapped in a
            // ServiceException.
            throw new ServiceException(t);
        }
        // Only reached for a non-null interface that is not assignable to the port type.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        // A null port name falls back to the interface-only lookup.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Compares just the local part, so the namespace of the given QName is not checked.
        if ("MonitorablePortTypePort".equals(inputPortName)) {
            return getMonitorablePortTypePort();
        }
        else  {
            // Other names still get a stub chosen by interface, then renamed to the given QName; a
            // non-matching interface throws before the cast runs.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Returns a freshly built QName on each call.
        return new javax.xml.namespace.QName("http://monitorable.migol.ogsa.globus.org/Monitorable/service", "MonitorableService");
    }

    /**
     * Created on the first getPorts call and reused after that.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // Filled with exactly one QName, the only port this locator offers.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://monitorable.migol.ogsa.globus.org/Monitorable/service", "MonitorablePortTypePort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // Only this port name can be changed; any other value, null included, raises a
        // ServiceException.
        if ("MonitorablePortTypePort".equals(portName)) {
            setMonitorablePortTypePortEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws ServiceException {
        // Looks only at the local part of the QName; passing null throws NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
