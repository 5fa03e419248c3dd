/*
 * Defines a closed set of life-cycle values, PERSISTENT and TRANSIENT, as shared objects
 * registered in a static table under their string. String lookup, identity equality and
 * readResolve all depend on that registration by the constructor.
 */
package org.globus.ogsa.types.properties;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.EnumDeserializer;
import org.apache.axis.encoding.ser.EnumSerializer;

public class LifeCycleType implements Serializable {
    private String _value_;

    /**
     * Declared before the constants so the table exists when their constructors register
     * themselves; below them, class loading would fail with a NullPointerException.
     */
    private static HashMap _table_ = new HashMap();

    // Constructor
    protected LifeCycleType(String value) {
        _value_ = value;
        // A later instance with the same string, such as one from a subclass, replaces the earlier
        // entry.
        _table_.put(_value_,this);
    }

    public static final String _PERSISTENT = "PERSISTENT";

    public static final String _TRANSIENT = "TRANSIENT";

    public static final LifeCycleType PERSISTENT = new LifeCycleType(_PERSISTENT);

    public static final LifeCycleType TRANSIENT = new LifeCycleType(_TRANSIENT);

    public String getValue() {
        return _value_;
    }

    public static LifeCycleType fromValue(String value) throws IllegalStateException {
        LifeCycleType enumeration = (LifeCycleType)
            _table_.get(value);
        // Unknown strings, other casing such as "persistent", and null find no entry.
        if (enumeration==null) throw new IllegalStateException();
        return enumeration;
    }

    public static LifeCycleType fromString(String value) throws IllegalStateException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    /**
     * Swaps a Java-deserialized copy for the registered object, so identity-based equals still
     * holds.
     */
    public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
    public static Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        return 
          new EnumSerializer(_javaType, _xmlType);
    }

    public static Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        return 
          new EnumDeserializer(_javaType, _xmlType);
    }

    // Type metadata
    private static TypeDesc typeDesc =
        new TypeDesc(LifeCycleType.class);

    static {
        typeDesc.setXmlType(new QName("http://ogsa.globus.org/types/properties", "LifeCycleType"));
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
