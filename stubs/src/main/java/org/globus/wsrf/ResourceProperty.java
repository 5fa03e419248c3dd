// Stands in for the GT4 Java WS Core interface org.globus.wsrf.ResourceProperty.
package org.globus.wsrf;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;

/**
 * One resource property: a name and its current values.
 */
public interface ResourceProperty {

    /**
     * @return the element name of the property
     */
    public QName getName();

    /**
     * @return the current values of the property, none if it has no value
     */
    public List<Object> getValues() throws ResourceException;

    /**
     * @return the current values, each as an element named by the property
     */
    public SOAPElement[] toSOAPElements() throws ResourceException;
}
