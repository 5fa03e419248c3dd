// Stands in for the GT4 Java WS Core class org.oasis.wsrf.lifetime.Destroy.
package org.oasis.wsrf.lifetime;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * The empty WS-ResourceLifetime Destroy request.
 */
public class Destroy implements Serializable {

    /**
     * Unlike the Axis-generated GT4 bean, this stub has no equals or hashCode, so two instances
     * are equal only if identical.
     */
    private static final long serialVersionUID = 1L;

    static final String NS =
        "http://docs.oasis-open.org/wsrf/2004/06/wsrf-WS-ResourceLifetime-1.2-draft-01.xsd";

    private static TypeDesc typeDesc = new TypeDesc(Destroy.class, true);

    static {
        typeDesc.setXmlType(new QName(NS, ">Destroy"));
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
