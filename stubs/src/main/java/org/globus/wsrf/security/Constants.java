// Stands in for the GT4 Java WS Core class org.globus.wsrf.security.Constants.
package org.globus.wsrf.security;

import org.globus.gsi.GSIConstants;

/**
 * Protection levels, values of the stub properties
 * "org.globus.security.transport.type" and "org.globus.security.secConv.msg.type".
 */
public class Constants {

    public static final Integer ENCRYPTION = GSIConstants.ENCRYPTION;
}
