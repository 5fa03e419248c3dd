// Stand-in for the GT4 Java WS Core class of this name: the context of the service call in progress,
// read from the Axis message context that the stand-in container sets for each call and at start-up.
package org.globus.wsrf;

import org.apache.axis.MessageContext;

public class ResourceContext {

    private MessageContext messageContext;

    private ResourceContext(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    public static ResourceContext getResourceContext() throws ResourceContextException {
        MessageContext mc = MessageContext.getCurrentContext();
        if (mc == null || mc.getTargetService() == null) {
            throw new ResourceContextException("no service call in progress");
        }
        return new ResourceContext(mc);
    }

    /** the name of the service called, e.g. migol/AIS-WSRP */
    public String getService() {
        return messageContext.getTargetService();
    }

    public Object getProperty(String name) {
        return messageContext.getProperty(name);
    }
}
