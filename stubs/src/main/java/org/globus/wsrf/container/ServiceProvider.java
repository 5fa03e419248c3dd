// Stand-in for the GT4 container's RPC provider: calls the service object that the container loaded at
// start-up, and answers WS-ResourceProperties GetResourceProperty from the service's ResourcePropertySet
// (GT4 did that in an operation provider).
package org.globus.wsrf.container;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.soap.SOAPElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.constants.Scope;
import org.apache.axis.providers.java.RPCProvider;
import org.globus.wsrf.ResourceProperties;
import org.globus.wsrf.ResourceProperty;

public class ServiceProvider extends RPCProvider {

    public static final String WSRP_NS =
        "http://docs.oasis-open.org/wsrf/2004/06/wsrf-WS-ResourceProperties-1.2-draft-01.xsd";
    private static final QName GET_RP = new QName(WSRP_NS, "GetResourceProperty");

    public Object getServiceObject(MessageContext mc, Handler service, String clsName, IntHolder scope)
            throws Exception {
        Object serviceObject = ServiceContainer.getServiceObject(mc.getTargetService());
        if (serviceObject == null) {
            return super.getServiceObject(mc, service, clsName, scope);
        }
        // the container's object lives as long as the container, not as long as the call
        scope.value = Scope.APPLICATION.getValue();
        return serviceObject;
    }

    public void processMessage(MessageContext mc, SOAPEnvelope request, SOAPEnvelope response, Object service)
            throws Exception {
        SOAPBodyElement body = request.getFirstBody();
        if (body == null || !GET_RP.equals(body.getQName())) {
            super.processMessage(mc, request, response, service);
            return;
        }
        QName name = (QName) body.getValueAsType(Constants.XSD_QNAME);
        ResourceProperty property = service instanceof ResourceProperties
            ? ((ResourceProperties) service).getResourcePropertySet().get(name) : null;
        if (property == null) {
            // An unknown name gives a plain AxisFault in this stub, not the
            // InvalidResourcePropertyQNameFault that WS-ResourceProperties defines.
            throw new AxisFault("Unknown resource property: " + name);
        }
        SOAPBodyElement result = new SOAPBodyElement();
        result.setQName(new QName(WSRP_NS, "GetResourcePropertyResponse"));
        for (SOAPElement value : property.toSOAPElements()) {
            result.addChildElement(value);
        }
        response.addBodyElement(result);
    }
}
