/*
 * Resolves an AIS port stub from a WS-Addressing endpoint reference. The reference's address
 * becomes the URL passed to the inherited URL-based lookup, and the address and reference
 * properties are then attached to the stub as shared addressing headers. A reference without an
 * address, or whose address is not a valid URL, fails with a ServiceException before any stub is
 * made.
 */
package org.globus.ogsa.migol.ais.stubs.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.ogsa.migol.ais.stubs.AISPortType;

public class AISServiceAddressingLocator extends AISServiceLocator implements AISServiceAddressing {
    public AISPortType getAISPortTypePort(EndpointReferenceType epr) throws ServiceException {
        AttributedURI address = epr.getAddress();
        if (address == null) {
            throw new ServiceException("No address in EndpointReference");
        }
        URL portURL;
        try {
            portURL = new URL(address.toString());
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        // The URL overload comes from AISServiceLocator; headers are attached only when it returns
        // a stub.
        AISPortType port = getAISPortTypePort(portURL);
        if (port != null) {
            // the endpoint's addressing headers, for an addressing handler of the client configuration (the one here has none)
            AddressingHeaders headers = new AddressingHeaders();
            headers.setTo(address);
            headers.setReferenceProperties(epr.getProperties());
            ((Stub) port)._setProperty("org.apache.axis.message.addressing.SHARED_HEADERS", headers);
        }
        return port;
    }
}
