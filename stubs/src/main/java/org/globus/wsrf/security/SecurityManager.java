// Stand-in for the GT4 Java WS Core class of this name: the caller of the service call in progress, as the
// stand-in container authenticated it (the "callerSubject" of the message context), and the container's
// own subject (the credential its settings name), which serves as service and system subject.
package org.globus.wsrf.security;

import java.security.Principal;

import javax.security.auth.Subject;

import org.apache.axis.MessageContext;

public class SecurityManager {

    private static Subject containerSubject;

    public static void setContainerSubject(Subject subject) {
        containerSubject = subject;
    }

    public static SecurityManager getManager() {
        return new SecurityManager();
    }

    public static SecurityManager getManager(MessageContext mc) {
        // The given context is ignored in this stub, since getCaller reads the current one,
        // whereas GT4 uses the context it is given.
        return new SecurityManager();
    }

    /** the identity of the caller, or null for an anonymous call */
    public String getCaller() {
        MessageContext mc = MessageContext.getCurrentContext();
        Subject caller = mc == null ? null : (Subject) mc.getProperty("callerSubject");
        if (caller == null || caller.getPrincipals().isEmpty()) {
            return null;
        }
        Principal principal = caller.getPrincipals().iterator().next();
        return principal.getName();
    }

    public Subject getServiceSubject() throws SecurityException {
        return containerSubject;
    }

    public Subject getSystemSubject() throws SecurityException {
        return containerSubject;
    }
}
