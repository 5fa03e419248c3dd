/*
 * Resolves a WS-Addressing endpoint reference to a monitorable stub. It first converts the
 * reference's address to a URL, then asks the inherited URL-based lookup for a stub. Finally it
 * stores the address and reference properties on the stub as shared headers, so each call names
 * its target resource. Bad input ends in a ServiceException.
 */
package org.globus.ogsa.migol.monitorable.stubs.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;

public class MonitorableServiceAddressingLocator extends MonitorableServiceLocator implements MonitorableServiceAddressing {
    public MonitorablePortType getMonitorablePortTypePort(EndpointReferenceType epr) throws ServiceException {
        AttributedURI address = epr.getAddress();
        if (address == null) {
            // A missing address gives nothing to connect to, so this fails before any parsing or
            // stub creation.
            throw new ServiceException("No address in EndpointReference");
        }
        URL portURL;
        try {
            portURL = new URL(address.toString());
        } catch (MalformedURLException e) {
            // The MalformedURLException is kept as the cause, so the unparsable address text still
            // shows in the error.
            throw new ServiceException(e);
        }
        MonitorablePortType port = getMonitorablePortTypePort(portURL);
        // A null stub from the lookup is returned unchanged, since there is nothing to attach
        // headers to.
        if (port != null) {
            // attach the endpoint's addressing headers to every call made through this stub
            AddressingHeaders headers = new AddressingHeaders();
            headers.setTo(address);
            // The reference properties travel as headers on each call and identify the particular
            // resource behind the shared URL.
            headers.setReferenceProperties(epr.getProperties());
            ((Stub) port)._setProperty("org.apache.axis.message.addressing.SHARED_HEADERS", headers);
        }
        return port;
    }
}
