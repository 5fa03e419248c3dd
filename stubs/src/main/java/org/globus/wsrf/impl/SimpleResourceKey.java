// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.SimpleResourceKey.
package org.globus.wsrf.impl;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;

import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.encoding.SerializationException;

/**
 * A resource key made of an element name and a value.
 */
public class SimpleResourceKey implements ResourceKey {

    /**
     * This stub has no equals or hashCode, unlike GT4, so two keys with the same name and value
     * are not equal.
     */
    private QName name;

    private Object value;

    public SimpleResourceKey(QName name, Object value) {
        this.name = name;
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public SOAPElement toSOAPElement() throws SerializationException {
        return ObjectSerializer.toElement(value, name);
    }
}
