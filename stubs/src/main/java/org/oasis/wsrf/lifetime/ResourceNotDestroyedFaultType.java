// Stands in for the GT4 Java WS Core class org.oasis.wsrf.lifetime.ResourceNotDestroyedFaultType.
package org.oasis.wsrf.lifetime;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * WS-ResourceLifetime fault: the resource could not be destroyed.
 */
public class ResourceNotDestroyedFaultType extends AxisFault {

    private static final long serialVersionUID = 1L;

    /**
     * No fields are declared, so the detail is written without the WS-BaseFaults elements, such as
     * Timestamp, that the GT4 class inherits.
     */
    private static TypeDesc typeDesc = new TypeDesc(ResourceNotDestroyedFaultType.class, true);

    static {
        typeDesc.setXmlType(new QName(Destroy.NS, "ResourceNotDestroyedFaultType"));
    }

    public ResourceNotDestroyedFaultType() {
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

    /**
     * Writes the fault as the detail of a SOAP fault.
     */
    public void writeDetails(QName qname, SerializationContext context) throws IOException {
        context.serialize(qname, null, this);
    }
}
