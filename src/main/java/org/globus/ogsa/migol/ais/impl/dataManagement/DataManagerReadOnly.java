/*
 * Defines the lookup side of the data store: users by name or by name and password together, and
 * services by guid or by filters on user, service name and status. HibernateDataManager returns
 * null when a single lookup finds no row.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.util.ArrayList;
import java.util.List;

import org.globus.ogsa.migol.ais.exception.AISException;

/**
 * Read only methods for Datamanagement
 *
 */
public interface DataManagerReadOnly {

	public User getUser( String userName ) throws AISException;
	public List<User> getAllUsers() throws AISException;
	public User getUser( String userName, String pwd ) throws AISException;
	
	public Service getService( String guid ) throws AISException;
	public Service getServiceForUpdate( String guid ) throws AISException;
	public ArrayList<Service> getServices( String userName, String serviceName, String status  ) throws AISException;
	
}
