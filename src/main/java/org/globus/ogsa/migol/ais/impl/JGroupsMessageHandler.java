/*
 * Replicates user and service changes across the members of a JGroups group, each storing them
 * through its own HibernateDataManager. A caller passes an operation name and positional arguments
 * to executeOperation, which wraps them in a Message and has the RpcDispatcher invoke
 * handleMessage by name on the group members. handleMessage maps the operation string onto data
 * manager calls. The constructor must build the data manager before init connects the channel,
 * since remote handleMessage calls can arrive as soon as the channel is connected.
 */
package org.globus.ogsa.migol.ais.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly;
import org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager;
import org.globus.ogsa.migol.ais.impl.dataManagement.Message;
import org.globus.ogsa.migol.ais.impl.dataManagement.Service;
import org.globus.ogsa.migol.ais.impl.dataManagement.User;
import org.globus.ogsa.migol.ais.stubs.TokenMessage;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.util.RspList;

public class JGroupsMessageHandler implements MessageHandler {
	
	public static final String ACTION_ADD_USER = "addUser";
	public static final String ACTION_UPDATE_USER_CREDENTIALS = "updateUserCredentials";
	public static final String ACTION_DELETE_USER = "deleteUser";
	public static final String ACTION_REGISTER_SERVICE = "registerService";
	public static final String ACTION_CHANGE_SERVICE = "changeService";
	public static final String ACTION_UNREGISTER_SERVICE = "unregisterService";
	

	private static Log log = LogFactory.getLog(JGroupsMessageHandler.class.getName());

	private Channel channel;
	private RpcDispatcher disp;
		
	private static final String JGROUP_NAME = "AisReplicationGroup";
	
	/**
	 * Static and shared by all instances: each init overwrites it, so it holds the last handler
	 * constructed.
	 */
	private static JGroupsMessageHandler currentMessageHandler = null;
	
	/**
	 * The current instance of a message handler; necessary for the stub to 
	 * reach the methods
	 * 
	 * @return the most recently initialized message handler
	 */
	public static JGroupsMessageHandler getCurrentMessageHandler() {
		return currentMessageHandler;
	}

	private ArrayList<TokenMessage> receivedMessages = new ArrayList<TokenMessage>();
	/** Temporary store for handled messages */
	private HashMap<Integer, Message> handledMessages;
	
	private HibernateDataManager dataManager;
	private int waitForTokenTimeOut;

	public JGroupsMessageHandler(String jGroupConfig, String hibernateConfig) throws ChannelException {
		dataManager = new HibernateDataManager(hibernateConfig);
		this.init(jGroupConfig);
	}
	
	private void init(String jGroupConfig) throws ChannelException {
			currentMessageHandler = this;
			handledMessages = new HashMap<Integer, Message>();

			channel = new JChannel(jGroupConfig);
			
			log.debug(channel.dumpStats());
			// No message or membership listener is given; this object is the dispatcher's target,
			// so remote calls naming "handleMessage" reach this instance's public method.
			disp = new RpcDispatcher(channel, null, null, this);
	
			// Joining runs no state transfer here, so a new member starts with only what its own
			// database already holds.
			channel.connect(JGROUP_NAME);
	}
	
	/**
	 * First action for each new message, map the operation to a method
	 * 
	 * @param message
	 * @throws AISException
	 */
	public void handleMessage(Message message) throws AISException {
		
		Object [] args = new Object [message.getArguments().length];
		System.arraycopy(message.getArguments(), 0, args, 0, message.getArguments().length);
		
		// These are separate ifs, not else-ifs; an unknown operation matches none and is still
		// logged as successful. For addUser, args[3] must be a decimal string or parseInt throws,
		// and args[4] is turned into bytes with the platform default charset.
		if (message.getOperation().equals(ACTION_ADD_USER)) {
			User user = new User((String)args[0],
					(String)args[1],
					(String)args[2],
					Integer.parseInt((String)args[3]),
					((String)args[4]).getBytes());
			dataManager.addUser(user);
		}
	
		// Uses only args[0] as the user key and args[4] as the new credentials, the same slots as
		// addUser.
		if (message.getOperation().equals(ACTION_UPDATE_USER_CREDENTIALS)) {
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
		
		// Argument slots: args[0] is the guid, args[3] the status, args[4] the gso. A gso whose
		// guid is null leaves the stored gso untouched and only the status is applied.
		if (message.getOperation().equals(ACTION_CHANGE_SERVICE)) {
			String guid = (String)args[0];
			String status = (String)args[3];
			GridServiceObject gso = (GridServiceObject)args[4];
			
			Service service = dataManager.getService(guid);
			if (gso.getGuid() != null) {
				int oldVersion = Integer.parseInt(service.getGso().getVersion());
				int newVersion = Integer.parseInt(gso.getVersion());
				
				// Every node receives the gso as it was sent and increases the
				// version itself, the organising node as well as all other nodes.
				if (oldVersion == newVersion) {
					gso.setVersion(String.valueOf(oldVersion+1));
				} else {
					throw new AISException("Version of new gso is wrong, Version must be "+
							oldVersion+", you must get the current gso.");
				}
				service.setGso(gso);
			}
			// A null or empty status keeps the stored status.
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


	public void executeOperation(String operation, Object [] arguments) 
		throws AISException {
		executeOperation(operation, arguments, false);
	}


	public void executeOperation(String operation, Object [] arguments, 
            boolean waitForToken) throws AISException {
		log.info("execute operation: " + operation);
		// Both ids are 0; the sender is identified only by the hash code of the local channel
		// address.
		Message newMessage = new Message(0, 0, operation, arguments);
		newMessage.setSenderId(channel.getLocalAddress().hashCode());
		Object [] param = new Object[] { newMessage };
		Class [] types = new Class[] { Message.class };
		RspList rsp_list;

		// GET_ALL with timeout 0 waits for every member's reply; GET_NONE does not wait, so member
		// failures do not reach the caller.
		if(waitForToken) {
			rsp_list = disp.callRemoteMethods(null, "handleMessage", param, types, GroupRequest.GET_ALL, 0);	
		} else {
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
		channel.close();
		disp.stop();
	}

	/**
	 * Reports "active" regardless of the channel's connection state.
	 */
	public String getState() {
		return "active";
	}

	/**
	 * Returns null rather than an empty array, so callers must check for null.
	 */
	public String[] getActiveNodes() {
		return null;
	}

	public String[] getAllNodes() {
		return null;
	}
}
