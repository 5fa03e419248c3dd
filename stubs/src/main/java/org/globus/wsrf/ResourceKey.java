// Stands in for the GT4 Java WS Core interface org.globus.wsrf.ResourceKey.
package org.globus.wsrf;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;

import org.globus.wsrf.encoding.SerializationException;

/**
 * The key that names a resource within its home; in an endpoint reference
 * it travels as a reference property.
 */
public interface ResourceKey {

    public QName getName();

    public Object getValue();

    /**
     * @return the key as the element of a reference property
     */
    public SOAPElement toSOAPElement() throws SerializationException;
}
