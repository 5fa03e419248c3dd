/*
 * Client locator that builds SOAP binding stubs for its one port, GridObjectsPortTypePort. The
 * endpoint address and WSDD port name are mutable fields that are read each time a stub is built,
 * so setters affect only stubs requested afterwards. Lookups by interface, by QName or by the
 * direct getter all create a GridObjectsPortTypeSOAPBindingStub bound to this locator as its
 * service. The address starts as a localhost URL until setEndpointAddress or the port-specific
 * setter replaces it.
 */
package org.globus.ogsa.migol.gridobjects.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.globus.ogsa.migol.gridobjects.GridObjectsPortType;
import org.globus.ogsa.migol.gridobjects.bindings.GridObjectsPortTypeSOAPBindingStub;

public class GridObjectsServiceLocator extends Service implements GridObjectsService {

    public GridObjectsServiceLocator() {
    }

    public GridObjectsServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public GridObjectsServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for GridObjectsPortTypePort
    private String GridObjectsPortTypePort_address = "http://localhost:8080/wsrf/services/";

    public String getGridObjectsPortTypePortAddress() {
        return GridObjectsPortTypePort_address;
    }

    // The WSDD service name defaults to the port name.
    private String GridObjectsPortTypePortWSDDServiceName = "GridObjectsPortTypePort";

    /**
     * Becomes the port name of every stub this locator creates through the no-QName paths.
     */
    public String getGridObjectsPortTypePortWSDDServiceName() {
        return GridObjectsPortTypePortWSDDServiceName;
    }

    public void setGridObjectsPortTypePortWSDDServiceName(String name) {
        GridObjectsPortTypePortWSDDServiceName = name;
    }

    /**
     * Turns the current address string into a URL and delegates, wrapping a MalformedURLException
     * in a ServiceException.
     */
    public GridObjectsPortType getGridObjectsPortTypePort() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(GridObjectsPortTypePort_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getGridObjectsPortTypePort(endpoint);
    }

    /**
     * An AxisFault while constructing the stub yields null instead of an exception, so callers of
     * this overload must check for null.
     */
    public GridObjectsPortType getGridObjectsPortTypePort(URL portAddress) throws ServiceException {
        try {
            GridObjectsPortTypeSOAPBindingStub _stub = new GridObjectsPortTypeSOAPBindingStub(portAddress, this);
            _stub.setPortName(getGridObjectsPortTypePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setGridObjectsPortTypePortEndpointAddress(String address) {
        GridObjectsPortTypePort_address = address;
    }


    // Use to get a proxy class for GridObjectsPortTypePort
    
    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Matches the port type interface itself or any subinterface of it; a null argument
            // makes isAssignableFrom throw, and that is wrapped in a ServiceException by the catch
            // below.
            if (org.globus.ogsa.migol.gridobjects.GridObjectsPortType.class.isAssignableFrom(serviceEndpointInterface)) {
                GridObjectsPortTypeSOAPBindingStub _stub = new GridObjectsPortTypeSOAPBindingStub(new java.net.URL(GridObjectsPortTypePort_address), this);
                _stub.setPortName(getGridObjectsPortTypePortWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Catches everything, including a malformed address or a stub construction failure,
            // and rethrows it as a ServiceException.
            throw new ServiceException(t);
        }
        // Reached only when the interface is non-null and not assignable to the port type.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        // Without a port name the lookup falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName with this local name in any namespace
        // selects the known port.
        if ("GridObjectsPortTypePort".equals(inputPortName)) {
            return getGridObjectsPortTypePort();
        }
        else  {
            // For any other name a stub is still built by interface and then renamed to the
            // requested QName; if the interface does not match, the ServiceException is thrown
            // before the cast.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Builds a new QName on every call in the service namespace.
        return new javax.xml.namespace.QName("http://migol.ogsa.globus.org/GridObjects/service", "GridObjectsService");
    }

    /**
     * Built lazily by getPorts and kept for later calls.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set holds exactly one QName, the single port this locator serves.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://migol.ogsa.globus.org/GridObjects/service", "GridObjectsPortTypePort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // Only the one known port name is accepted; any other name, including null, throws.
        if ("GridObjectsPortTypePort".equals(portName)) {
            setGridObjectsPortTypePortEndpointAddress(address);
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
        // Uses only the local part of the QName, and a null QName throws NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
