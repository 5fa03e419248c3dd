// Stands in for the GT4 Java WS Core class org.globus.wsrf.encoding.ObjectDeserializer.
package org.globus.wsrf.encoding;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * Reads XML elements as objects of a given class with Axis' own
 * deserialization: the default type mapping for simple types, and the
 * deserializers that WSDL2Java beans carry for themselves.
 */
public class ObjectDeserializer {

    static Log logger = LogFactory.getLog(ObjectDeserializer.class.getName());

    /**
     * Reads the document element of <code>input</code> as an object of
     * <code>javaClass</code>.
     */
    public static Object deserialize(InputSource input, Class javaClass)
        throws DeserializationException {
        if (javaClass == null) {
            throw new DeserializationException("no class to deserialize into");
        }
        // parse the element first, then hand its recorded events to the
        // deserializer of the class, as Axis does with a message body
        SOAPHandler rootHandler = new SOAPHandler();
        DeserializationContext context =
            new DeserializationContext(ObjectSerializer.newMessageContext(), rootHandler);
        context.deserializing(false);
        SAXParser parser = XMLUtils.getSAXParser();
        Object value;
        try {
            parser.parse(input, context);
            if (rootHandler.myElement == null) {
                throw new DeserializationException("no element to deserialize");
            }
            value = rootHandler.myElement.getValueAsType(null, javaClass);
        } catch (DeserializationException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("cannot deserialize " + javaClass.getName(), e);
            throw new DeserializationException("cannot deserialize " + javaClass.getName()
                + ": " + e.getMessage(), e);
        } finally {
            XMLUtils.releaseSAXParser(parser);
        }
        if (value != null && !javaClass.isPrimitive() && !javaClass.isInstance(value)) {
            throw new DeserializationException("read a " + value.getClass().getName()
                + ", not a " + javaClass.getName());
        }
        return value;
    }

    /**
     * Reads the element as an object of <code>javaClass</code>.
     */
    public static Object toObject(MessageElement element, Class javaClass)
        throws DeserializationException {
        String xml;
        try {
            xml = element.getAsString();
        } catch (Exception e) {
            throw new DeserializationException("cannot read element " + element.getQName(), e);
        }
        return deserialize(new InputSource(new StringReader(xml)), javaClass);
    }
}
