/*
 * Contract for a component that applies the named user and service operations across a set of
 * nodes, reports its state and node lists, and exposes read-only access to the stored data.
 * Operations take positional arguments whose meaning depends on the operation name.
 */
package org.globus.ogsa.migol.ais.impl;

import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly;

public interface MessageHandler {
	public static final String ACTION_ADD_USER = "addUser";
	public static final String ACTION_UPDATE_USER_CREDENTIALS = "updateUserCredentials";
	public static final String ACTION_DELETE_USER = "deleteUser";
	public static final String ACTION_REGISTER_SERVICE = "registerService";
	public static final String ACTION_CHANGE_SERVICE = "changeService";
	public static final String ACTION_UNREGISTER_SERVICE = "unregisterService";

	public String getState();
	public String[] getActiveNodes();
	public String[] getAllNodes();
	
	public void executeOperation(String operation, Object [] arguments) throws AISException;
	public void executeOperation(String operation, Object [] arguments, boolean waitForToken)
		throws AISException;
	public DataManagerReadOnly getDataManagerReadOnly();
	public void terminate();
}
