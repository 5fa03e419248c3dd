/*
 * Gathers the constants shared across the package: integer permission levels, relative service
 * paths, XML namespaces, configuration and creation keys, service type names and job state
 * strings. Every member is a public static final, so other classes read them without an instance.
 */
package org.globus.ogsa.migol.util;

public final class MigolConstants {

    /* some constant objects to represent authorisation */
    public static final int AIS_PERMISSIONS_ADMIN = 10;

	/**
	 * The four permission levels 10, 8, 7 and 5 are plain distinct ints, not bit flags: 10 and 8
	 * share a set bit, so 10 | 8 is still 10 and the two could not be told apart once combined.
	 */
	public static final int AIS_PERMISSIONS_MIGOL = 8;

    public static final int AIS_PERMISSIONS_SITEADMIN = 7;

    public static final int AIS_PERMISSIONS_USER = 5;


    /* url's for known services */
    public static final String MIS_URL = 
        "ogsa/services/mis/misService";
    
    /**
     * Same string as INDEX_SERVICE_URL; like the other service paths here it has no scheme, host
     * or port, so it has to be appended to a container base address before use.
     */
    public static final String AIS_URL = "ogsa/services/base/index/IndexService";

    
    /**
     * A relative path, so when it is opened as a java.io.File it resolves against the process
     * working directory.
     */
    public static final String MS_CONFIG = "etc/ms-config.xml";
    public static final String SD =
        "http://www.gridforum.org/namespaces/2003/03/serviceData";

    public static final String MIGOL_NS =
        "http://migol.ogsa.globus.org/Migol";
    /**
     * GridObjectUtils.deserialize(Document) looks up the first element named gso in this
     * namespace; deserialize(Element) builds its QName from a separate literal rather than from
     * this constant.
     */
    public static final String MIGOL_GSO_NS =
        "http://migol.ogsa.globus.org/GridObjects";

    /* service's configuration file properties */
    public static final String AIS_REGISTRY_CONFIG = "aisRegistrationConfig";

    public static final String JBS_SCHEDULER_CLASS = "jbsSchedulerClass";
    
    public static final String INSTANCE_SERVICE_PROVIDERS =
        "instance-serviceProviders";

    /* some constans for RP and service instance creation */
    public static final String CREATION_KEY_GSO = "gso";

    /**
     * The value of CREATION_KEY_GSO, gso, is also the local element name that GridObjectUtils
     * writes and looks up.
     */
    public static final String CREATION_KEY_GSO_FILE = "gso_file";

    public static final String SDE_KEY_GUID = "guid";

    public static final String SDE_KEY_JOBSTATE = "jobState";

    public static final String SDE_KEY_JOB_BROKER_GSH = "jobBrokerGsh";

    /**
     * Same value as SDE_KEY_GUID, so a single map keyed by both would hold only one guid entry.
     */
    public static final String PROPERTY_KEY_GUID = "guid";

    public static final String CS_GSH = "csGSH";

    /* MiGVRer */
    public static final String INDEX_SERVICE_URL = "ogsa/services/base/index/IndexService";
    
        public static final String CONTAINER_REGISTRY_URL = 
                "ogsa/services/core/registry/ContainerRegistryService";
    public static final String GRAM_FORK_URL = 
        "ogsa/services/base/gram/MasterForkManagedJobFactoryService";
    public static final String GRAM_PBS_URL = 
        "ogsa/services/base/gram/MasterPbsManagedJobFactoryService";
    public static final String GRAM_LSF_URL =
        "ogsa/services/base/gram/MasterLsfManagedJobFactoryService";
    public static final String RIPS_URL =
        "ogsa/services/base/gram/ResourceInformationProviderService";
    public static final String RFT_URL =
        "ogsa/services/base/multirft/MultiFileRFTFactoryService";
    
    /**
     * Kept as a String so it can be joined into an address directly; it has to be parsed before
     * any numeric use.
     */
    public static final String CONTAINER_PORT = "8080";
    public static final String GLUE_SCHEMA_NS = 
         "http://glue.base.ogsa.globus.org/ce/1.1";
    public static final String RIPS_NS = 
        "http://www.globus.org/namespaces/2003/04/rips";
    /**
     * Local element names that belong to GLUE_SCHEMA_NS.
     */
    public static final String GLUE_HOST = "Host";
    public static final String GLUE_CLUSTER = "Cluster";
    public static final String GLUE_SUBCLUSTER = "SubCluster";
    public static final String SERVICE_DATA_NAME = "serviceDataName";
    
    // MSE
    public static final String CONNECTOR_SERVICE_HOST = 
    	"CONNECTOR_SERVICE_HOST";
    /**
     * These three paths start with wsrf/services, unlike the ogsa/services paths above.
     */
    public static final String CS_FACTORY_URL = 
    	"wsrf/services/cs/ConnectorServiceFactory";
    public static final String JOB_BROKER_FACTORY_URL = 
    	"wsrf/services/migol/JobBrokerService";
	public static final String MIGRATION_FACTORY_URL = 
		"wsrf/services/migol/MigrationService";
	/* Definitions */
    public static final String GSO_SUBSTITUTION_DEFINITION = "GSO";

    /* GSO's ServiceTypes */
    public static final String SERVICE_TYPE_MPI     = "MPI";

    public static final String SERVICE_TYPE_GRAM    = "GRAM";

    /**
     * Unlike the other service type names, this value contains a space.
     */
    public static final String SERVICE_TYPE_GT2     = "GT2 Service";

    public static final String SERVICE_TYPE_JAVA    = "Java";

    public static final String SERVICE_TYPE_APP     = "Application";
    /* states */
    public static final String STATE_UNREGISTERED   = "unregistered";

    public static final String STATE_UNSUBMITTED    = "unsubmitted";

    public static final String STATE_PENDING        = "pending";

    public static final String STATE_STAGING        = "staging";

    public static final String STATE_INACTIVE       = "inactive";
	
	/**
	 * Not every state value matches its name: STATE_STOP holds stopping and STATE_MIG holds
	 * migrating.
	 */
	public static final String STATE_DONE       	= "done";
	
	public static final String STATE_STOP       	= "stopping";
	
	public static final String STATE_MIG       		= "migrating";

    /**
     * A real string, none, rather than null, so a check for no state has to compare against this
     * value.
     */
    public static final String NO_STATE             = "none";
}
