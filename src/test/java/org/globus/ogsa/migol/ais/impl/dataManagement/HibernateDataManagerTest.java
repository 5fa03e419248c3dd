/*
 * Exercises HibernateDataManager against a live database configured by ./etc/hibernate.cfg.xml. A
 * single static manager is shared by all tests, and setUp empties every table through clean() so
 * that each test starts with no rows. Tests that need data first call the matching add test, so a
 * failure there also fails the dependent test. Most checks only require that no AISException is
 * thrown; a few compare values read back from the store.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.util.ArrayList;

import junit.framework.TestCase;

import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.util.GridObjectUtils;

/**
 * Test for HibernateDataManager
 *
 */
public class HibernateDataManagerTest extends TestCase {

	/**
	 * Guid shared by the service and message tests, so the stored service and the message
	 * arguments carry the same id.
	 */
	private final String GUID = "1234567";
	/**
	 * Also the owner of the test service, which testGetServices searches for by substring.
	 */
	private final String USER_NAME = "undertest";  
	private static final String USER_PWD = "testpwd";

	/**
	 * Built once when the class loads. The constructor also sets up HibernateUtil's shared factory
	 * from this path, which is resolved against the working directory.
	 */
	static HibernateDataManager dm = new HibernateDataManager("./etc/hibernate.cfg.xml");
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
		// Runs before every test and wipes the rows left by earlier tests, including the admin
		// accounts that the constructor seeded.
		dm.clean();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.addUser(User)'
	 */
	public final void testAddUser() {
		// setUp has emptied the user table, so this name cannot collide with a stored user.
		User user = new User(USER_NAME, USER_PWD,"first@mail.example", 10, null);
		try {
			dm.addUser( user );
		} catch (AISException e) {
			fail("error adding user");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.updateUser(User)'
	 */
	public final void testUpdateUser() {
		// Seeds the user, changes the email on the loaded detached copy, and checks that a fresh
		// lookup returns the new value.
		testAddUser();
		try {
			User user = dm.getUser( USER_NAME );
			user.setEmail( "second@mail.example" );
			dm.updateUser( user );
			User user2 = dm.getUser( USER_NAME );
			assertTrue( user.getEmail().equals( user2.getEmail() ));
		} catch (AISException e) {
			fail("error remove user");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.removeUser(String)'
	 */
	public final void testRemoveUser() {
		testAddUser();
		try {
			dm.removeUser(USER_NAME);
		} catch (AISException e) {
			fail("error remove user");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getUser(String)'
	 */
	public final void testGetUserString() {
		testAddUser();
		try {
			dm.getUser(USER_NAME);
		} catch (AISException e) {
			fail("error remove user");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getUser(String, String)'
	 */
	public final void testGetUserStringString() {
		testAddUser();
		try {
			// A match needs the stored password exactly as given, which here is the plain test
			// value used at insert.
			dm.getUser(USER_NAME, USER_PWD);
		} catch (AISException e) {
			fail("error remove user");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.addService(Service)'
	 */
	public final void testAddService() {
		GridServiceObject gso = GridObjectUtils.createGridServiceObject();
		gso.setState( "teststate" );
		Service service = new Service("test", GUID, "hallo", USER_NAME, gso );
		try {
			dm.addService( service );
		} catch (AISException e) {
			fail("error add service");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.updateService(Service)'
	 */
	public final void testUpdateService() {
		// Any new status string works here; the assertion compares the reloaded status with the
		// one that was set.
		testAddService();
		try {
			Service service = dm.getService( GUID );
			service.setStatus("fkasjdkfjaösdjfa324");
			dm.updateService( service );
			Service service2 = dm.getService( GUID );
			assertTrue( service2.getStatus().equals( service.getStatus() ));
		} catch (AISException e) {
			fail("error update service");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.removeService(String)'
	 */
	public final void testRemoveService() {
		try {
			testAddService();
			dm.removeService( GUID );
		} catch (AISException e) {
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getService(String)'
	 */
	public final void testGetService() {
		testAddService();
		try {
			dm.getService( GUID );
		} catch (AISException e) {
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getServices(String, String, String)'
	 */
	public final void testGetServices() {
		try {
			testAddService();
			// "nd" is a substring of "undertest", so it finds the single service, just as the full
			// name does; "xxxx" matches nothing.
			ArrayList<Service> services = dm.getServices( "nd", "*", "*");
			if( services.size() != 1 ) fail("service not found");
			services = dm.getServices( "undertest", "*", "*");
			if( services.size() != 1 ) fail("service not found");
			services = dm.getServices( "xxxx", "*", "*");
			if( services.size() != 0 ) fail("service not found");
		} catch ( AISException e ) {
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.addMessage(Message)'
	 */
	public final void testAddMessage() {
		GridServiceObject gso = GridObjectUtils.createGridServiceObject();
		gso.setState("teststate");
		Object[] args = new Object[]{ "test", GUID, gso.getState(), USER_NAME, gso };
		Message message = new Message(0, 0 , "registerService", args);
		message.setSenderId(1);
		try {
			dm.addMessage( message );
		} catch (AISException e) {
			e.printStackTrace();
			fail( "error add message" );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.removeMessage(int)'
	 */
	public final void testRemoveMessage() {
		testAddMessage();
		try {
			dm.removeMessage( 0 );
		} catch (AISException e) {
			e.printStackTrace();
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getMessage(int)'
	 */
	public final void testGetMessage() {
		testAddMessage();
		try {
			Message m = dm.getMessage( 0 );
		 m = dm.getMessage(1544);
		} catch (AISException e) {
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getMaxMessageId()'
	 */
	public final void testGetMaxMessageId() {
		try {
			dm.getMaxMessageId();
		} catch (AISException e) {
			fail( "GetMaxMessageId() " );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getMaxIdFromNewMessages()'
	 */
	public final void testGetMaxIdFromNewMessages() {
		try {
			dm.getMaxIdFromNewMessages();
		} catch (AISException e) {
			fail( "GetMaxMessageId()");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.addNewMessage(NewMessage)'
	 */
	public final void testAddNewMessage() {
		GridServiceObject gso = GridObjectUtils.createGridServiceObject();
		gso.setState("teststate");
		Object[] args = new Object[]{ "test", GUID, gso.getState(), USER_NAME, gso };		
		NewMessage message = new NewMessage( 0, 0 , "registerService", args );
		// The explicit ids 1 and 2 are nonzero, so addNewMessage stores them as given instead of
		// generating one.
		message.setMessageId( 1 );
		message.setSenderId( 1 );		
		try {
		  dm.addNewMessage( message );
		  // The same object is saved again under a new id, in a separate session.
		  message.setMessageId( 2 );
		  dm.addNewMessage( message );
		} catch (AISException e) {
			fail( "error add new message");
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.removeNewMessage(String)'
	 */
	public final void testRemoveNewMessageString() {
		testAddNewMessage();
		try {
			// The string overload is called with the service guid; the test only needs the call
			// not to throw.
			dm.removeNewMessage( GUID );
		} catch (AISException e) {
			e.printStackTrace();
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.removeNewMessage(int)'
	 */
	public final void testRemoveNewMessageInt() {
	  testAddNewMessage();
		try {
			dm.removeNewMessage(0);
		} catch (AISException e) {
			e.printStackTrace();
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getNewMessage(int)'
	 */
	public final void testGetNewMessage() {
		testAddNewMessage();
		try {
			// testAddNewMessage stores ids 1 and 2, so the guid check below runs only if a row
			// with id 0 exists.
			NewMessage m = dm.getNewMessage(0);
			if( m != null ) {
				// Index 4 is the grid service object placed last in the argument array when the
				// message was built.
				GridServiceObject gso = ( GridServiceObject )( m.getArguments()[4] );
				assertTrue( gso.getGuid().equals( GUID ));			
			}
		} catch (AISException e) {
			e.printStackTrace();
			fail( e.getMessage() );
		}
	}

	/**
	 * Test method for 'org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager.getNewMessagesSorted()'
	 */
	public final void testGetNewMessagesSorted() {
	  testAddNewMessage();
		try {
			ArrayList newMessageList = dm.getNewMessagesSorted();
			// Checks each adjacent pair, so ids must be strictly increasing; with the seeded ids 1
			// and 2, this compares 1 < 2.
			for( int i=0; i<newMessageList.size()-1; i++ ) {
				assertTrue( (( NewMessage )newMessageList.get(i)).getMessageId() < ( (NewMessage)newMessageList.get(i+1) ).getMessageId() );
			}
		} catch (AISException e) {
			e.printStackTrace();
			fail( e.getMessage() );
		}
	}
}
