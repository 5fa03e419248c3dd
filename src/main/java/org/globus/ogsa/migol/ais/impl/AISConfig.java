/*
 * Holds the AIS configuration as plain bean properties: replication type, database settings, the
 * node list, token timeouts and sleep times, monitoring and migration flags. Two methods do real
 * work. getNodeElements parses the node string into NodeElement objects. getMyId uses that list to
 * find which configured node is this process, by matching network addresses and the container
 * port. The node string must be set before either method is called.
 */
package org.globus.ogsa.migol.ais.impl;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.stubs.NodeElement;
import org.globus.wsrf.container.ServiceHost;

public class AISConfig {
	private static Log log = LogFactory.getLog(AISConfig.class.getName());
	
	private String replicationType;
	
	// hibernate.config
	private String hibernateConfig;
	
	// allNodes.xml
	private String myId;
	private String configFile;
	
    // db
    private String dbComputerName;
    private String dbName;
    private String username;
    private String password;
    private String dbType;
    
	/**
	 * Semicolon-separated list of "id,url" pairs. It is parsed by getNodeElements each time the
	 * list is needed, and it is never cached.
	 */
	private String nodes;
	private String adminDN;

	private boolean dynamicTimeouts ;
	private long tokenTimeout ;
	private long consensusTimeout ;
	private long tokenHoldTime ;
	private String waitForTokenTimeout;

	private int takeTokenSleepTime;
	private int takeJoinSleepTime;
	private int commitTokenSleepTime;
	
 
	private boolean monitoring;
	private int minWait ;
	
//	Java Client Migration 
	private boolean migration;
	
	/**
	 * Number of failed pings tolerated before a migration is started; only stored and returned
	 * here.
	 */
	private int pingAttempsBeforeMigration;

	public int getCommitTokenSleepTime() {
		return commitTokenSleepTime;
	}
	public void setCommitTokenSleepTime(int commitTokenSleepTime) {
		this.commitTokenSleepTime = commitTokenSleepTime;
	}
	public int getTakeJoinSleepTime() {
		return takeJoinSleepTime;
	}
	public void setTakeJoinSleepTime(int takeJoinSleepTime) {
		this.takeJoinSleepTime = takeJoinSleepTime;
	}
	public int getTakeTokenSleepTime() {
		return takeTokenSleepTime;
	}
	public void setTakeTokenSleepTime(int takeTokenSleepTime) {
		this.takeTokenSleepTime = takeTokenSleepTime;
	}
	public String getConfigFile() {
		return configFile;
	}
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
	public long getConsensusTimeout() {
		return consensusTimeout;
	}
	public void setConsensusTimeout(long consensusTimeout) {
		this.consensusTimeout = consensusTimeout;
	}
	public String getDbComputerName() {
		return dbComputerName;
	}
	public void setDbComputerName(String dbComputerName) {
		this.dbComputerName = dbComputerName;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public boolean isDynamicTimeouts() {
		return dynamicTimeouts;
	}
	public void setDynamicTimeouts(boolean dynamicTimeouts) {
		this.dynamicTimeouts = dynamicTimeouts;
	}
	public String getHibernateConfig() {
		return hibernateConfig;
	}
	public void setHibernateConfig(String hibernateConfig) {
		this.hibernateConfig = hibernateConfig;
	}
	public boolean isMigration() {
		return migration;
	}
	public void setMigration(boolean migration) {
		this.migration = migration;
	}
	public boolean isMonitoring() {
		return monitoring;
	}
	public void setMonitoring(boolean monitoring) {
		this.monitoring = monitoring;
	}
	/**
	 * Returns the cached id once it is set. Otherwise it resolves every address of each configured
	 * node's host and compares each one with every address of the local host name. A match counts
	 * only when the container base URL has the same port as the node URL. The first match wins and
	 * is cached. If nothing matches, null is returned and the next call searches again.
	 */
	public String getMyId() {
		if (myId!=null)
			return myId;

		URL url = null;
		try {
			URL baseURL = ServiceHost.getBaseURL();
			log.debug("Base URL: "+baseURL);
			String localHost = InetAddress.getLocalHost().getHostName();
			InetAddress[] allIps = InetAddress.getAllByName(localHost);				
			for(NodeElement node:this.getNodeElements()){
				url = new URL(node.getUrl());
				
				log.debug("check url: "+node.getUrl());
				InetAddress[] address = InetAddress.getAllByName(url.getHost());
				boolean found = false;
				for(InetAddress urlIp:address){				
					for(InetAddress localIp:allIps){
						log.debug("check node-ip: "+urlIp +" local ip: "+localIp);
						// URL.getPort gives -1 when no port is written, so a node URL without a
						// port matches only a base URL that also has no explicit port.
						if(urlIp.equals(localIp) && baseURL.getPort()==url.getPort()){
							myId = node.getId().toString();
							found = true;
							log.debug("Found id: "+myId+" URL: "+node.getUrl());
							break;
							
						}				
					}
					if(found)
						break;
					
				}	
				if(found)
					break;
			}
		}
		 catch(Exception e){
				 log.error(e.getMessage());
						 	// Any failure, such as an unresolvable host or a malformed node URL,
						 	// fixes the id at "0". Because myId is then non-null, later calls
						 	// return "0" without retrying.
						 	myId = "0";
		 }

		 return myId;
	}
	public void setMyId(String myId) {
		this.myId = myId;
	}
	public String getNodes() {
		return nodes;
	}
	public void setNodes(String nodes) {
		this.nodes = nodes;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getMinWait() {
		return minWait;
	}
	public void setMinWait(int minWait) {
		this.minWait = minWait;
	}
	public int getPingAttempsBeforeMigration() {
		return pingAttempsBeforeMigration;
	}
	public void setPingAttempsBeforeMigration(int pingAttempsBeforeMigration) {
		this.pingAttempsBeforeMigration = pingAttempsBeforeMigration;
	}
	public String getReplicationType() {
		return replicationType;
	}
	public void setReplicationType(String replicationType) {
		this.replicationType = replicationType;
	}
	public long getTokenHoldTime() {
		return tokenHoldTime;
	}
	public void setTokenHoldTime(long tokenHoldTime) {
		this.tokenHoldTime = tokenHoldTime;
	}
	public long getTokenTimeout() {
		return tokenTimeout;
	}
	public void setTokenTimeout(long tokenTimeout) {
		this.tokenTimeout = tokenTimeout;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getWaitForTokenTimeout() {
		return waitForTokenTimeout;
	}
	public void setWaitForTokenTimeout(String waitForTokenTimeout) {
		this.waitForTokenTimeout = waitForTokenTimeout;
	}
	
	
	public ArrayList<NodeElement> getNodeElements(){
		ArrayList<NodeElement> nodes = new ArrayList<NodeElement>();

		StringTokenizer st = new StringTokenizer(this.getNodes().trim(),";");

		while (st.hasMoreTokens())
		{
			// Only the first two comma-separated parts are used, so a URL containing a comma is
			// cut short.
			String[] components = st.nextToken().split(",");
			NodeElement nodeElement = new NodeElement();

			// A non-numeric id throws NumberFormatException, and an entry without a comma throws
			// ArrayIndexOutOfBoundsException; either one aborts the whole parse.
			nodeElement.setId(new Integer(components[0].trim()));
			nodeElement.setUrl(components[1].trim());
			log.debug("Add node: "+nodeElement.getUrl());
			nodes.add(nodeElement);
		}		

		log.debug("found "+nodes.size()+" nodes in configuration");

		return nodes;
	}
	public String getAdminDN() {
		return adminDN;
	}
	public void setAdminDN(String adminDN) {
		this.adminDN = adminDN;
	}
	
}
