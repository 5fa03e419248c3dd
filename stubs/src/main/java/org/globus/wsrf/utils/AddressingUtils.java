// Stands in for the GT4 Java WS Core class org.globus.wsrf.utils.AddressingUtils.
package org.globus.wsrf.utils;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.apache.axis.types.URI.MalformedURIException;
import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.encoding.SerializationException;

/**
 * Builds WS-Addressing endpoint references.
 */
public class AddressingUtils {

    /**
     * @return a reference to the service at <code>address</code> that names
     *         the resource of <code>key</code> in its reference properties;
     *         a reference to the service alone if the key is null
     */
    public static EndpointReferenceType createEndpointReference(String address, ResourceKey key)
        throws MalformedURIException, SerializationException {
        EndpointReferenceType epr = new EndpointReferenceType(new Address(address));
        if (key != null) {
            ReferencePropertiesType properties = new ReferencePropertiesType();
            properties.add((MessageElement) key.toSOAPElement());
            epr.setProperties(properties);
        }
        return epr;
    }
}
