// Stands in for the GT4 Java WS Core class org.oasis.wsrf.properties.GetResourcePropertyResponse.
package org.oasis.wsrf.properties;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;
import org.apache.axis.message.MessageElement;

/**
 * The WS-ResourceProperties GetResourceProperty response: the values of
 * the asked property, each an element named by the property.
 */
public class GetResourcePropertyResponse implements Serializable, AnyContentType {

    /**
     * Unlike the Axis-generated GT4 bean, this stub has no equals or hashCode, so two responses
     * holding the same _any elements still compare unequal.
     */
    private static final long serialVersionUID = 1L;

    static final String NS =
        "http://docs.oasis-open.org/wsrf/2004/06/wsrf-WS-ResourceProperties-1.2-draft-01.xsd";

    private MessageElement[] _any;

    private static TypeDesc typeDesc = new TypeDesc(GetResourcePropertyResponse.class, true);

    static {
        typeDesc.setXmlType(new QName(NS, ">GetResourcePropertyResponse"));
    }

    public GetResourcePropertyResponse() {
    }

    public MessageElement[] get_any() {
        return _any;
    }

    public void set_any(MessageElement[] _any) {
        this._any = _any;
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    public static Serializer getSerializer(String mechType, Class javaType, QName xmlType) {
        return new BeanSerializer(javaType, xmlType, typeDesc);
    }

    public static Deserializer getDeserializer(String mechType, Class javaType, QName xmlType) {
        return new BeanDeserializer(javaType, xmlType, typeDesc);
    }
}
