package org.globus.ogsa.migol.ais.impl;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly;
import org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager;
import org.globus.ogsa.migol.ais.impl.dataManagement.Message;
import org.globus.ogsa.migol.ais.impl.dataManagement.NewMessage;
import org.globus.ogsa.migol.ais.impl.dataManagement.Service;
import org.globus.ogsa.migol.ais.impl.dataManagement.User;
import org.globus.ogsa.migol.ais.monitoring.Monitoring;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.wsrf.container.ServiceHost;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.ExtendedMessageListener;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.MessageListener;
import org.jgroups.View;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.MessageListenerAdapter;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

public final class JGroupsExtendedMessageHandler implements MessageHandler, MembershipListener {
	
	/**
	 * These names must equal the operation strings passed to executeOperation, for example
	 * "addUser" from GSIAISImpl.
	 */
	public static final String ACTION_ADD_USER = "addUser";
	public static final String ACTION_UPDATE_USER_CREDENTIALS = "updateUserCredentials";
	public static final String ACTION_DELETE_USER = "deleteUser";
	public static final String ACTION_REGISTER_SERVICE = "registerService";
	public static final String ACTION_CHANGE_SERVICE = "changeService";
	public static final String ACTION_UNREGISTER_SERVICE = "unregisterService";
	

	protected final static Log log = LogFactory.getLog(JGroupsExtendedMessageHandler.class.getName());

	private Channel channel;
	private RpcDispatcher disp;
	
	private ExtendedMessageListener messageListener;
		
	private static final String JGROUP_NAME = "AisReplicationGroup";
	
	/**
	 * Static, so one timer manager and one monitoring timer are shared by every instance in the
	 * JVM.
	 */
	private static TimerManager tm = null;
	private static Timer monitoringTimer = null;
	private static volatile AtomicBoolean stop = new AtomicBoolean(false);
	/**
	 * 1 * 60 * 1000 = 60000 ms.
	 */
	private static long MONITORING_INTERVALL = 1 * 60 * 1000L; // 60 sec
	
	private static JGroupsExtendedMessageHandler currentMessageHandler = null;
	
	private HibernateDataManager dataManager;
		
	/**
	 * The current instance of a message handler; necessary for the stub to 
	 * reach the methods
	 * 
	 * @return the most recently initialized message handler
	 */
	public static JGroupsExtendedMessageHandler getCurrentMessageHandler() {
		return currentMessageHandler;
	}
	
	/**
	 * Constructor
	 * 
	 * @param jGroupConfig	JGroups Configuration
	 * @param hibernateConfig Hibernate Configuration
	 * @throws ChannelException
	 */
	public JGroupsExtendedMessageHandler(String jGroupConfig, String hibernateConfig) throws ChannelException {
		// create the data manager and initialize Hibernate (the static part)
		dataManager = new HibernateDataManager(hibernateConfig);
		// initialize this message handler
		this.init(jGroupConfig);
	}
	
	/**
	 * Setup the communication (JGroups), connect a (new) channel to the group 
	 * and sync with the other (client) channels 
	 * 
	 * @param jGroupConfig	Configuration for the communication channel
	 * @throws ChannelException
	 */
	private void init(String jGroupConfig) throws ChannelException {
			// Set first, so the static accessor returns this instance even if channel setup below
			// throws.
			currentMessageHandler = this;

			channel = new JChannel(jGroupConfig);
			
			messageListener = new MessageListenerAdapter(new AISMessageListener());
			log.debug(channel.dumpStats());
			// The dispatcher exists before connect, so handleMessage and getHostName can be
			// invoked as soon as this node joins. This object is both the RPC target and the
			// membership listener.
			disp = new RpcDispatcher(channel, messageListener, this, this);
	
			channel.connect(JGROUP_NAME);
	
			boolean join = false;
			
			// Join group and retrieve state
			join = channel.getState(null, 100000);
			if (join) {
				log.debug("State transfer successful");
			} else {
				log.debug("State transfer failed");
			}
	}


	
	private class AISMessageListener implements MessageListener {

		public AISMessageListener() {
		}

		public byte [] getState() {
			
			byte [] state = null;
				try {
					ArrayList<NewMessage> allMessages = new ArrayList<NewMessage>();
					allMessages.addAll(dataManager.getNewMessagesSorted());
			 		// The state is the whole sorted message log, which grows by one entry per
			 		// handled operation.
			 		state = Util.objectToByteBuffer(allMessages);
				} catch (Exception e) {
					log.error("Error getting state;");
				}
		    
			return state;
		}
		
		public void receive(org.jgroups.Message msg) {
			// NOP
		}
			
		public void setState(byte [] state) {
			
			ArrayList<NewMessage> newMessages = null;
			try {
				// The state must be the ArrayList<NewMessage> produced by getState above.
				newMessages = (ArrayList<NewMessage>)Util.objectFromByteBuffer(state);
				
				// get current messages and search maximum id
				ArrayList<NewMessage> oldMessages = dataManager.getNewMessagesSorted();
				int maxId = 0;
				if (oldMessages.size() > 0) {
					maxId = oldMessages.get(oldMessages.size()-1).getMessageId();
				}
				log.info("STATE TRANSFER: Maximum message id of existing messages: " + maxId);
				
				// iterate over all transferred messages and handle only those
				// with a higher id than all current messages, as sent by the local node
				for (NewMessage newMessage : newMessages) {
					if (newMessage.getMessageId() > maxId) {
						Message message = new Message(newMessage.getMessageId(), newMessage.getOperation(), newMessage.getArguments());
						log.info("handle message: " + message.getMessageId());
						message.setSenderId(channel.getLocalAddress().hashCode());
						try {
							// Replaying through handleMessage appends each replayed message to the
							// local log again.
							handleMessage(message);
						} catch (Exception e) {
							// it failed at the members as well
							log.error(e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}
	
	
	/**
	 * First action for each new message, map the operation to a method
	 * 
	 * @param message		Message to handle
	 * @throws AISException If the user is not registered or the gso version is wrong
	 */
	public void handleMessage(Message message) throws AISException {
		
		// Shallow copy: the logged NewMessage gets its own array, but the argument objects are
		// shared.
		Object [] args = new Object [message.getArguments().length];
		System.arraycopy(message.getArguments(), 0, args, 0, message.getArguments().length);
		// keep the message as it came for the state of joining members
		dataManager.addNewMessage(new NewMessage(0, message.getOperation(), args));
		
		if (message.getOperation().equals(ACTION_ADD_USER)) {
			// Argument layout: name, password, email, permission as a decimal string (parseInt
			// throws otherwise), and credential string stored via getBytes.
			User user = new User((String)args[0],
					(String)args[1],
					(String)args[2],
					Integer.parseInt((String)args[3]),
					((String)args[4]).getBytes());
			dataManager.addUser(user);
		}
	
		if (message.getOperation().equals(ACTION_UPDATE_USER_CREDENTIALS)) {
			// Only args[0] (name) and args[4] (credential) are used; the user must already exist.
			User user = dataManager.getUser((String)args[0]);
			if (user == null) {
				throw new AISException("user not registered");
			} 
			user.setCredentials(((String)args[4]).getBytes());
			dataManager.updateUser(user);
		}
	
		if (message.getOperation().equals(ACTION_DELETE_USER)) {
			dataManager.removeUser((String)args[0]);
		}
		
		if (message.getOperation().equals(ACTION_REGISTER_SERVICE)) {
			Service service = new Service((String)args[0],
					(String)args[1],
					(String)args[2],
					(String)args[3],
					(GridServiceObject)args[4]);
			dataManager.addService(service);
		}
		
		// Optimistic versioning: the caller must send the gso with the stored version, and the
		// stored copy then gets version + 1. For example, stored "3" and sent "3" gives "4", while
		// sent "2" throws. Both versions must be decimal strings.
		if (message.getOperation().equals(ACTION_CHANGE_SERVICE)) {
			String guid = (String)args[0];
			String status = (String)args[3];
			GridServiceObject gso = (GridServiceObject)args[4];
			
			Service service = dataManager.getService(guid);
			// A gso without a guid is not stored; only the status below is applied.
			if (gso.getGuid() != null) {
				int oldVersion = Integer.parseInt(service.getGso().getVersion());
				int newVersion = Integer.parseInt(gso.getVersion());
				// every node receives the same gso and increases the version itself
				if (oldVersion != newVersion) {
					throw new AISException("Version of new gso is wrong, Version must be "+
							oldVersion+" (version in gso: "+newVersion+"), you must get the current gso.");
				}
				gso.setVersion(String.valueOf(oldVersion+1));
				service.setGso(gso);
			}
			// A null or empty status leaves both the service status and the gso state unchanged.
			if (status !=null && status.length() >0) {
				service.setStatus(status);
				service.getGso().setState(status);
			}
			dataManager.updateService(service);
		}
		
		if (message.getOperation().equals(ACTION_UNREGISTER_SERVICE)) {
			dataManager.removeService((String)args[0]);
		}
		
		log.info("handleMessage: " + message.getOperation() + " successfully");
	}


	/**
	 * Send the given operation encapsulated in a request-message to the group members
	 * 
	 * @param operation		Operation to execute
	 * @param arguments		Arguments for the operation
	 * @throws AISException	
	 */
	public void executeOperation(String operation, Object [] arguments) 
		throws AISException {
		executeOperation(operation, arguments, false);
	}

	/**
	 * Send the given operation encapsulated in a request-message to the group members
	 * 
	 * @param operation		Operation to execute
	 * @param arguments		Arguments for the operation
	 * @param waitForToken	Whether to wait for the responses of all group members
	 * @throws AISException
	 */
	public void executeOperation(String operation, Object [] arguments, 
            boolean waitForToken) throws AISException {
		Message newMessage = new Message(0, 0, operation, arguments);
		newMessage.setSenderId(channel.getLocalAddress().hashCode());
		Object [] param = new Object[] { newMessage };
		Class [] types = new Class[] { Message.class };
		RspList rsp_list;

		if(waitForToken) {
			log.info("execute operation: " + operation + " (GroupRequest.GET_ALL)");
			// A null destination means all members, including this one. GET_ALL waits for each of
			// them, and timeout 0 sets no time limit.
			rsp_list = disp.callRemoteMethods(null, "handleMessage", param, types, GroupRequest.GET_ALL, 0);	
		} else {
			log.info("execute operation: " + operation + " (GroupRequest.GET_NONE)");
			// GET_NONE does not wait, so member failures are never seen by the caller.
			rsp_list = disp.callRemoteMethods(null, "handleMessage", param, types, GroupRequest.GET_NONE, 0);
		}
		System.out.println("Responses: \n" + rsp_list);
		// a member's exception (e.g. a wrong gso version) is the result of the operation
		for (Object result : rsp_list.getResults()) {
			if (result instanceof AISException) {
				throw (AISException)result;
			}
		}
	}

	public DataManagerReadOnly getDataManagerReadOnly() {
		return dataManager;
	}

	/**
	 * Shut down the communication manager
	 */
	public void terminate() {
		log.debug("Terminate JGroupsMessageHandler");
		if (monitoringTimer != null) {
			// The timer is cancelled before the channel closes, so monitoring does not start
			// during shutdown.
			monitoringTimer.cancel();
			monitoringTimer = null;
		}
		channel.close();
		disp.stop();
	}

	public void block() {
		log.debug("MembershipListener: block until flush done");
	}

	public void suspect(Address suspected_mbr) {
		log.info("subspect address: " + suspected_mbr);
	}

	public void viewAccepted(View newView) {
		log.info("New View: " + newView.printDetails());
		initMonitoring(newView);
	}

	/**
	 * Called by the endpoint
	 */
	public String getState() {
		
		if (channel.isConnected() == false) {
			return "inactive";
		} else {
			return "active";
		}
	}

	/**
	* Called by all AISServiceEndpointProxies
	*/
	public String[] getActiveNodes() {
		// Calls getHostName on every member by name and waits up to 2000 ms; members that throw
		// return null.
		RspList respones = disp.callRemoteMethods(null, 
				"getHostName", 
				null, 
				new Class[]{}, 
				GroupRequest.GET_ALL, 
				2000);
		Vector results = respones.getResults();
		String [] nodes = new String[results.size()];
		nodes = (String[])results.toArray(nodes);
		return nodes;
	}

	/**
	 * Called by all AISServiceEndpointProxies
	 */
	public String[] getAllNodes() {
		return getActiveNodes();
	}
	
	/**
	 * Just a helper method because the global instance is used in JGroups
	 * (dispatcher: channel, message receiver and request handler)
	 * 
	 * @return Host:Port of the current service
	 */
	public String getHostName() {
		try {
			String hostname = ServiceHost.getHost() + ":" + ServiceHost.getPort();
			log.debug("called getHostname: " + hostname);
			return hostname;
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}
	

	/**
	 * Grant that only the first node in a group (the coordinator) runs the
	 * monitoring timer; any other node cancels a running timer.
	 * 
	 * @param view Change to the group
	 */
	private void initMonitoring(View view) {
		
		try {
			if(view == null) {
				view = channel.getView();
			}
			
			Address local_addr = channel.getLocalAddress();
			Address coordinator = view.getMembers().firstElement();
			// The first member of the view is the coordinator. When it leaves, the next view makes
			// the new first member schedule the timer.
			if (local_addr.equals(coordinator)) {
				tm = getTimerManager();
				try {
					// a running timer stays; a further view schedules none
					if (monitoringTimer == null) {
						// The first check runs after 60 s, then every 60 s.
						monitoringTimer = tm.schedule(new MonitoringTimerListener(), MONITORING_INTERVALL, MONITORING_INTERVALL);
					}
				} catch (Exception e) {
					log.error("Error initializing monitoring: " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				// Only with CommonJ management
				if(monitoringTimer != null) {
					monitoringTimer.cancel();
					monitoringTimer = null;
				}
			}
		} catch (NullPointerException npe) {
			// occurs when no view has been established yet
			log.debug("No view established yet");
		}
	}
	
	/***********************************************************************
	 * Timer Listener
	 ***********************************************************************/
	
	public class MonitoringTimerListener implements TimerListener {
		  public void timerExpired(Timer arg0) {
			  Monitoring.getInstance().checkAllServicesAsThread();
		  }
	}
	
	/**
	 * Looks up the container's CommonJ timer manager via JNDI once.
	 */
	private TimerManager getTimerManager() {
		if (tm == null) {
			Context initial = null;
			try {
				initial = new InitialContext();
				// A failed lookup leaves tm null, so the next call retries. Meanwhile schedule
				// fails inside initMonitoring and is logged there.
				tm = (TimerManager) initial.lookup("java:comp/env/timer/ContainerTimer");
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		return tm;
	}
}
