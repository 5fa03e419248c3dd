// Stands in for the GT4 Java WS Core class org.globus.wsrf.encoding.ObjectSerializer.
package org.globus.wsrf.encoding;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Writes objects as XML elements with Axis' own serialization: the default
 * type mapping for simple types, and the serializers that WSDL2Java beans
 * carry for themselves.
 */
public class ObjectSerializer {

    static Log logger = LogFactory.getLog(ObjectSerializer.class.getName());

    private static AxisClient engine;

    /**
     * @return the object as an element named <code>name</code>, as text
     */
    public static String toString(Object obj, QName name)
        throws SerializationException {
        StringWriter writer = new StringWriter();
        serialize(writer, obj, name);
        return writer.toString();
    }

    /**
     * Writes the object as an element named <code>name</code>.
     */
    public static void serialize(Writer writer, Object obj, QName name)
        throws SerializationException {
        serialize(writer, obj, name, true);
    }

    private static void serialize(Writer writer, Object obj, QName name, boolean pretty)
        throws SerializationException {
        if (obj == null || name == null) {
            throw new SerializationException("nothing to serialize: object " + obj + ", element " + name);
        }
        MessageContext msgContext = newMessageContext();
        msgContext.setProperty(AxisEngine.PROP_SEND_XSI, Boolean.FALSE);
        SerializationContext context = new SerializationContext(writer, msgContext);
        context.setPretty(pretty);
        context.setSendDecl(false);
        context.setDoMultiRefs(false);
        try {
            context.serialize(name, null, obj);
            writer.flush();
        } catch (Exception e) {
            logger.debug("cannot serialize " + obj.getClass().getName(), e);
            throw new SerializationException("cannot serialize " + obj.getClass().getName()
                + " as " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return a document/literal message context of the client engine, whose
     *         configuration (client-config.wsdd) maps the WS-Addressing types
     */
    static synchronized MessageContext newMessageContext() {
        if (engine == null) {
            engine = new AxisClient();
        }
        MessageContext msgContext = new MessageContext(engine);
        msgContext.setEncodingStyle("");
        return msgContext;
    }

    /**
     * @return the object as an element named <code>name</code>
     */
    public static MessageElement toElement(Object obj, QName name)
        throws SerializationException {
        StringWriter writer = new StringWriter();
        serialize(writer, obj, name, false);
        String xml = writer.toString();
        try {
            Document doc = XMLUtils.newDocument(new InputSource(new StringReader(xml)));
            return new MessageElement(doc.getDocumentElement());
        } catch (Exception e) {
            throw new SerializationException("cannot read back serialized " + name + ": " + e.getMessage(), e);
        }
    }
}
