/*
 * Each instance is a one-shot thread that sends a single replication message: a regular token, a
 * join, a first commit or a commit. Every constructor stores its arguments and starts the thread
 * itself, so creating the object is the send. The delays before each message type are static and
 * shared by all instances, and setTokenSleepTimes changes them. Failures are logged inside the
 * thread and never reach the caller.
 */
package org.globus.ogsa.migol.ais.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.stubs.NodeElement;
import org.globus.ogsa.migol.ais.stubs.ReplicationServerPortType;
import org.globus.ogsa.migol.ais.stubs.Rtr;
import org.globus.ogsa.migol.ais.stubs.TakeCommit;
import org.globus.ogsa.migol.ais.stubs.TakeJoin;
import org.globus.ogsa.migol.ais.stubs.TakeToken;
import org.globus.ogsa.migol.ais.stubs.TokenMessage;
import org.globus.ogsa.migol.ais.stubs.service.ReplicationServiceAddressingLocator;
import org.globus.wsrf.utils.PerformanceLog;

/*
 * 		CallService.java sends any kind of token to the specified service.
 *      Except for COMMIT, it sleeps for the specified sleep time before sending the message.
 */
public final class CallService extends Thread {
	/**
	 * Delays are in milliseconds because they are passed directly to Thread.sleep.
	 */
	private static int takeTokenSleepTime = 500;
	private static int takeJoinSleepTime = 0;
	private static int commitTokenSleepTime = 1000;
	private static PerformanceLog performanceLogger = new PerformanceLog(CallService.class.getName()+".performance");

	protected static final Log log = LogFactory.getLog(CallService.class.getName());
    
	private String serviceUrl;
	private TokenType type;
	private int tokenSeq;
	private int messageSeq;
	private int senderId;
	private NodeElement[] activeNodes = null;
	private TokenMessage[] messages = null;
	private Rtr[] rtr = null;
	
	
	/**
	 * Constructor for REGULAR tokens. start() comes after every field assignment, so run sees the
	 * complete state; moving it earlier could let the new thread read unset fields.
	 */
	public CallService(String url, TokenType type, int tokenSeq, int messageSeq, TokenMessage[] messages, Rtr[] rtr) {

		this.serviceUrl = url;
		this.type = type;
		this.tokenSeq = tokenSeq;
		this.messageSeq = messageSeq;
		this.messages = messages;
		this.rtr = rtr;
		
		start();
	}
	
	/**
	 * Constructor for JOIN, FIRST_COMMIT and COMMIT messages. For the commit types, senderId is
	 * later sent as the message sequence number.
	 */
	public CallService(String url, TokenType type, int senderId, NodeElement[] activeNodes) {

		this.serviceUrl = url;
		this.type = type;
		this.senderId = senderId;
		this.activeNodes = activeNodes;

		start();
	}
	
	public void run() {
		performanceLogger.start();
		String address = "unknown";
    		try {
		    URL url = new URL(serviceUrl);
		    int port = url.getPort();
		    if( port < 1 ) port = 80;
		    address = url.getHost() + ":" + port;
		} catch (MalformedURLException e) {
		    log.warn("url:" + serviceUrl + " is not malformed");
		}

		try {			
			EndpointReferenceType endpoint = new EndpointReferenceType();
			endpoint.setAddress( new Address(serviceUrl) );
			
	        // Get PortType
			ReplicationServiceAddressingLocator locator = new ReplicationServiceAddressingLocator();
			ReplicationServerPortType repService = locator.getReplicationServerPortTypePort(endpoint);

			if (type == TokenType.REGULAR) {
				log.debug("SLEEP: " + takeTokenSleepTime + " ms");
				java.lang.Thread.sleep(takeTokenSleepTime);
				log.debug("Regular token send to " + address);
				if (rtr == null) {
				    log.info("send rtr null");
				}
				if(messages==null){
				    log.info("send token messages null");
				}
				// Counts are logged only when both arrays are present, because taking the length
				// of a null array would throw.
				if (rtr != null && messages != null) {
				    log.info("send REGULAR Token: "
				    	+"nb messages:"+messages.length
				    	+" nb rtrs:"+rtr.length
				    	+" Token Sequence:"+(tokenSeq+1)
				    	+" next message seq:" + messageSeq);
				}
				TakeToken takeTokenRequest = new TakeToken();
		        // The sent token sequence is one above the stored value; for example, tokenSeq 4
		        // goes out as 5.
		        takeTokenRequest.setTokenSeq(new Integer(tokenSeq+1));
		        takeTokenRequest.setNextMessageSeq(new Integer(messageSeq));
		        takeTokenRequest.setTokenMessages(messages);
		        takeTokenRequest.setRtr(rtr);
		        repService.takeToken(takeTokenRequest);
				
				
			}
			else if (type == TokenType.JOIN) {
				log.debug("SLEEP: " + takeJoinSleepTime + " ms");
				java.lang.Thread.sleep(takeJoinSleepTime);
				// activeNodes is walked only when debug logging is on, so a null array fails here
				// only in debug mode.
				if (log.isDebugEnabled()){
					log.debug("SEND JOIN to " + address + " from sender " + senderId +
						"; Active Nodes: ");
					for (int i=0; i<activeNodes.length; i++) {
						log.debug("Node "+activeNodes[i].getId() + " url: "+activeNodes[i].getUrl());
					}
				}
				TakeJoin joinRequest = new TakeJoin();
				joinRequest.setActiveNodes(activeNodes);
				joinRequest.setSenderId(new Integer(senderId));
				repService.takeJoin(joinRequest);
			}
			else if (type == TokenType.FIRST_COMMIT) {
				log.debug("SLEEP: " + commitTokenSleepTime + " ms");
				java.lang.Thread.sleep(commitTokenSleepTime);
				log.debug("SEND FIRST COMMIT" + "to " + address);				
				 	
				 TakeCommit takeCommitRequest = new TakeCommit();
				 // senderId is placed in the messageSeq field of the commit request.
				 takeCommitRequest.setMessageSeq(new Integer(senderId));
				 takeCommitRequest.setReceivedNodes(activeNodes);				
				 repService.takeCommitToken(takeCommitRequest);
			}
			else if (type == TokenType.COMMIT) {					
				 log.debug("SEND COMMIT" + " to " + address);
				 
				 TakeCommit takeCommitRequest = new TakeCommit();
				 takeCommitRequest.setMessageSeq(new Integer(senderId));
				 takeCommitRequest.setReceivedNodes(activeNodes);
				 repService.takeCommitToken(takeCommitRequest);					
			}				
		}
		catch (Exception e) {
			log.error("Error by sending " + type + " to " + address+" (" + serviceUrl + ")");
			e.printStackTrace();
		}					
		performanceLogger.stop("run");
	}
        
           /**
            * Replaces the shared delays for every instance whose run has not yet reached its
            * sleep.
            */
           public static void setTokenSleepTimes(int takeToken, int takeJoin,
                    int commitToken) {
                takeTokenSleepTime = takeToken;
                takeJoinSleepTime = takeJoin;
                commitTokenSleepTime = commitToken;

            }


}
