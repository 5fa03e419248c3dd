/*
 * Defines the writing side of the AIS data store on top of the lookups in DataManagerReadOnly.
 * Users and services are added, updated and removed by their key, and messages are stored and
 * fetched by integer id. New messages are queued and read back in ascending id order. Every
 * operation reports store failures as AISException.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.util.ArrayList;

import org.globus.ogsa.migol.ais.exception.AISException;

/**
 * Interface for Datamanagement
 *
 */
public interface DataManager extends DataManagerReadOnly {
	public void addUser( User user ) throws AISException;
	public void updateUser( User user ) throws AISException;
	public boolean removeUser( String userName ) throws AISException;
	
	public void addService( Service service ) throws AISException;
	public void updateService( Service service ) throws AISException;
	public boolean removeService( String guid ) throws AISException;
	
	public void addMessage( Message message ) throws AISException;
	public boolean removeMessage( int messageId ) throws AISException;
	public Message getMessage( int messageId ) throws AISException;
	public int getMaxMessageId() throws AISException;
	
	public void addNewMessage( NewMessage newMessage ) throws AISException;
	public boolean removeNewMessage( int id ) throws AISException;
	public boolean removeNewMessage( String id ) throws AISException;
	public NewMessage getNewMessage( int id ) throws AISException;
	public ArrayList<NewMessage> getNewMessagesSorted() throws AISException;
}
