// Stands in for the GT4 Java WS Core class org.globus.wsrf.impl.ReflectionResourceProperty.
package org.globus.wsrf.impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.globus.wsrf.ResourceException;
import org.globus.wsrf.ResourceProperty;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.encoding.SerializationException;

/**
 * A resource property whose values are read, on every request, from the
 * getter <code>get&lt;propertyName&gt;()</code> of an object. An array or a
 * collection gives one value per item.
 */
public class ReflectionResourceProperty implements ResourceProperty {

    private QName name;

    private Object object;

    private Method getter;

    public ReflectionResourceProperty(QName name, String propertyName, Object object)
        throws ResourceException {
        this.name = name;
        this.object = object;
        try {
            this.getter = object.getClass().getMethod("get" + propertyName);
        } catch (NoSuchMethodException e) {
            throw new ResourceException("no getter for property " + propertyName
                + " in " + object.getClass().getName(), e);
        }
    }

    public QName getName() {
        return name;
    }

    public List<Object> getValues() throws ResourceException {
        Object value;
        try {
            value = getter.invoke(object);
        } catch (InvocationTargetException e) {
            throw new ResourceException("cannot read property " + name + ": "
                + e.getTargetException().getMessage(), e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new ResourceException("cannot read property " + name, e);
        }
        List<Object> values = new ArrayList<Object>();
        if (value == null) {
            return values;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            values.add(value);
        }
        return values;
    }

    public MessageElement[] toSOAPElements() throws ResourceException {
        List<Object> values = getValues();
        List<MessageElement> elements = new ArrayList<MessageElement>();
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                continue;
            }
            try {
                elements.add(ObjectSerializer.toElement(values.get(i), name));
            } catch (SerializationException e) {
                throw new ResourceException("cannot serialize property " + name, e);
            }
        }
        return elements.toArray(new MessageElement[elements.size()]);
    }
}
