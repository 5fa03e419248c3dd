/*
 * Holds five optional properties of the instances a factory creates, as a bean that Apache Axis
 * maps to and from XML. A static TypeDesc, built once when the class loads, binds each field to an
 * element in the properties namespace. The static serializer and deserializer factories hand that
 * same descriptor to Axis's bean serializers. Fields start null and change only through the
 * setters. equals and hashCode cover all five fields and guard against re-entry on the same
 * instance.
 */
package org.globus.ogsa.types.properties;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

public class FactoryDetailType implements Serializable {
    private QName instancePortType;

    private String instanceSchemaPath;

    private LifeCycleType instanceLifeCycle;

    private Long instanceDeactivation;

    private String instanceRegistry;

    /**
     * Holds the argument of an equals call still in progress on this instance, or null when none
     * is running, so a nested call can end instead of recursing.
     */
    private Object __equalsCalc = null;

    /**
     * True while hashCode runs on this instance, so a nested call returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;

    /**
     * Shared by every instance and by both serializer factories; its field names must keep
     * matching the bean properties.
     */
    private static TypeDesc typeDesc =
            new TypeDesc(FactoryDetailType.class);

    static {
        typeDesc.setXmlType(new QName("http://ogsa.globus.org/types/properties", "FactoryDetailType"));

        // Each ElementDesc ties a property to its XML element name and schema type; minOccurs 0
        // lets the element be absent, leaving the field null.
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("instancePortType");
        elemField.setXmlName(new QName("http://ogsa.globus.org/types/properties", "instancePortType"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "QName"));
        elemField.setMinOccurs(0);
        typeDesc.addFieldDesc(elemField);

        elemField = new ElementDesc();
        elemField.setFieldName("instanceSchemaPath");
        elemField.setXmlName(new QName("http://ogsa.globus.org/types/properties", "instanceSchemaPath"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        typeDesc.addFieldDesc(elemField);

        elemField = new ElementDesc();
        elemField.setFieldName("instanceLifeCycle");
        elemField.setXmlName(new QName("http://ogsa.globus.org/types/properties", "instanceLifeCycle"));
        elemField.setXmlType(new QName("http://ogsa.globus.org/types/properties", "LifeCycleType"));
        elemField.setMinOccurs(0);
        typeDesc.addFieldDesc(elemField);

        elemField = new ElementDesc();
        // Boxed Long, so an absent element reads as null rather than zero.
        elemField.setFieldName("instanceDeactivation");
        elemField.setXmlName(new QName("http://ogsa.globus.org/types/properties", "instanceDeactivation"));
        elemField.setXmlType(new QName("http://schemas.xmlsoap.org/soap/encoding/", "long"));
        elemField.setMinOccurs(0);
        typeDesc.addFieldDesc(elemField);

        elemField = new ElementDesc();
        elemField.setFieldName("instanceRegistry");
        elemField.setXmlName(new QName("http://ogsa.globus.org/types/properties", "instanceRegistry"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        typeDesc.addFieldDesc(elemField);
    }

    public FactoryDetailType() {
    }

    public QName getInstancePortType() {
        return instancePortType;
    }

    public void setInstancePortType(QName instancePortType) {
        this.instancePortType = instancePortType;
    }

    public String getInstanceSchemaPath() {
        return instanceSchemaPath;
    }

    public void setInstanceSchemaPath(String instanceSchemaPath) {
        this.instanceSchemaPath = instanceSchemaPath;
    }

    public LifeCycleType getInstanceLifeCycle() {
        return instanceLifeCycle;
    }

    public void setInstanceLifeCycle(LifeCycleType instanceLifeCycle) {
        this.instanceLifeCycle = instanceLifeCycle;
    }

    public Long getInstanceDeactivation() {
        return instanceDeactivation;
    }

    public void setInstanceDeactivation(Long instanceDeactivation) {
        this.instanceDeactivation = instanceDeactivation;
    }

    public String getInstanceRegistry() {
        return instanceRegistry;
    }

    public void setInstanceRegistry(String instanceRegistry) {
        this.instanceRegistry = instanceRegistry;
    }

    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof FactoryDetailType)) return false;
        FactoryDetailType other = (FactoryDetailType)obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call on this instance during a comparison, for example through objects that
        // refer back to each other, returns true only for the same argument, ending the recursion.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A field matches when both sides are null or when this side's value equals the other's;
        // null on one side only gives false, and evaluation stops at the first mismatch.
        _equals = true &&
            ((this.instancePortType==null && other.getInstancePortType()==null) || 
             (this.instancePortType!=null &&
              this.instancePortType.equals(other.getInstancePortType()))) &&
            ((this.instanceSchemaPath==null && other.getInstanceSchemaPath()==null) || 
             (this.instanceSchemaPath!=null &&
              this.instanceSchemaPath.equals(other.getInstanceSchemaPath()))) &&
            ((this.instanceLifeCycle==null && other.getInstanceLifeCycle()==null) || 
             (this.instanceLifeCycle!=null &&
              this.instanceLifeCycle.equals(other.getInstanceLifeCycle()))) &&
            ((this.instanceDeactivation==null && other.getInstanceDeactivation()==null) || 
             (this.instanceDeactivation!=null &&
              this.instanceDeactivation.equals(other.getInstanceDeactivation()))) &&
            ((this.instanceRegistry==null && other.getInstanceRegistry()==null) || 
             (this.instanceRegistry!=null &&
              this.instanceRegistry.equals(other.getInstanceRegistry())));
        // Clear the marker so the next, unrelated call does a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds each non-null field's hash. With all fields null the result is 1;
        // with only instanceRegistry set to "a" it is 1 + 97 = 98. Sums wrap on int overflow.
        int _hashCode = 1;
        if (getInstancePortType() != null) {
            _hashCode += getInstancePortType().hashCode();
        }
        if (getInstanceSchemaPath() != null) {
            _hashCode += getInstanceSchemaPath().hashCode();
        }
        if (getInstanceLifeCycle() != null) {
            _hashCode += getInstanceLifeCycle().hashCode();
        }
        if (getInstanceDeactivation() != null) {
            _hashCode += getInstanceDeactivation().hashCode();
        }
        if (getInstanceRegistry() != null) {
            _hashCode += getInstanceRegistry().hashCode();
        }
        // Reset, or every later call would return 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType is ignored; the BeanSerializer writes the fields listed in typeDesc.
     */
    public static Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        return 
          new  BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Also ignores mechType; the BeanDeserializer fills a new bean through its setters using
     * typeDesc.
     */
    public static Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        return 
          new  BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
