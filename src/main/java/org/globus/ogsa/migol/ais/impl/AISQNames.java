/*
 * Collects the namespace strings and qualified names used for resource properties. One group lives
 * under the AIS namespace and one under the replication-server namespace. Both groups reuse the
 * same local names, so the namespace is what tells them apart.
 */
package org.globus.ogsa.migol.ais.impl;

import javax.xml.namespace.QName;

public interface AISQNames {

    /**
     * Namespace for the replication-server resource properties; RP is the root element that holds
     * them.
     */
    public static final String NS_RS = "http://ais.migol.ogsa.globus.org/ReplicationServer";
    public static final String NS_AIS = "http://ais.migol.ogsa.globus.org/AIS";
    
    // AIS Resource Properties
    public static final QName AIS_RP_State = new QName(NS_AIS,"state");
    public static final QName AIS_RP_ActiveNodes = new QName(NS_AIS,"activeNodes");
    public static final QName AIS_RP_AllNodes = new QName(NS_AIS,"allNodes");
    
	// Replication Resource Properties
    public static final QName RP = 
        new QName(NS_RS, "ReplicationResourceProperties");
    public static final QName RP_ID =          
        new QName(NS_RS,"id");	
    public static final QName RP_State =          
    new QName(NS_RS,"state");
    public static final QName RP_ActiveNodes =          
        new QName(NS_RS,"activeNodes");     
    /**
     * allNodes and tokenStats complete the replication property set; the AIS side has no
     * tokenStats counterpart.
     */
    public static final QName RP_AllNodes = new QName(NS_RS,"allNodes");
    public static final QName RP_TOKENSTAT = new QName(NS_RS,"tokenStats");
} // AISQNames
