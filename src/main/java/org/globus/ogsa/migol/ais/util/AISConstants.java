/*
 * Holds the JNDI names, namespace URIs and configuration keys shared across the AIS code, plus the
 * enum of data replication mechanisms; the private constructor at the end prevents instantiation.
 */
package org.globus.ogsa.migol.ais.util;

/**
 * AIS constants.
 */
public final class AISConstants {

    public final static String JNDI_BASE_NAME
        = "java:comp/env/";

    public final static String JNDI_SERVICES_BASE_NAME
        = JNDI_BASE_NAME + "/services/";

    public final static String WORKMANAGER
        = "java:comp/env/" + "/wm/ContainerWorkManager";

    public final static String TIMER_MANAGER =
        "java:comp/env/timer/ContainerTimer";

    public final static String AIS_CONFIGURATION
        = "/aisConfig";

    public final static String MIGOL_NS
        = "http://migol.ogsa.globus.org/Migol";

    public final static String MIGOL_GO_NS
    = "http://migol.ogsa.globus.org/GridObjects";
    
    public final static String AIS_REGISTRATION_CONFIG = "aisRegistrationConfig";
    
    /**
     * All possible types of DataReplication  
     */
    public enum REPLICATION_TYPE {
		/**replicaservice**/
		RS,
		/**jgroups**/
		JGROUPS
	}
    
    

    /**
     * Only static members, so no instance is ever needed.
     */
    private AISConstants() {}
}
