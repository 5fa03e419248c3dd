/*
 * Stores users, services, messages and new messages through Hibernate. The data operations each
 * open their own session and transaction, then commit and close before returning, so no entity
 * stays attached between calls. The constructor first builds the shared session factory in
 * HibernateUtil from the given config file. It then looks up the AIS configuration through JNDI
 * and seeds the admin accounts. Writing methods are synchronized on the instance, which keeps the
 * read of the highest new-message id together with the insert that uses it.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.AISConfig;
import org.globus.ogsa.migol.ais.impl.dataManagement.exception.NotRegisteredException;
import org.globus.ogsa.migol.util.MigolConstants;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class HibernateDataManager implements DataManager {
  private static Log log = LogFactory.getLog( HibernateDataManager.class.getName() );
  
  /**
   * Login name of the built-in administrator that createAdminUser makes sure is stored.
   */
  private static String AIS_ADMIN = "AISAdmin";
  // AISImpl.getHash of the admin password "<AIS_ADMIN_PASSWORD>" (Monitoring logs in with it)
  private static String AIS_ADMIN_PWD = "50196caaf321f5fb32f2";
	
  /**
   * Cached AIS configuration. It is filled by the first successful JNDI lookup in
   * getAISConfiguration and stays null after a failed one, so the next call tries the lookup
   * again.
   */
  private AISConfig aisConfig;
  
  /**
   * The order matters: the session factory must exist before createAdminUser queries the user
   * table. When no configuration is found, the admin DN is passed as null and only the AISAdmin
   * account is seeded.
   */
  public HibernateDataManager( String hibernateCfg ) {
    HibernateUtil.init(hibernateCfg);
    AISConfig config = getAISConfiguration();
    createAdminUser(config == null ? null : config.getAdminDN());
  }
  
  /**
   * Creates the default AISAdmin user and the admin DN user if they are missing
   *
   */
  private void createAdminUser( String adminDn ) {
    try {
      if( getUser( AIS_ADMIN) == null ) {
        log.debug("create user: " + AIS_ADMIN);      
        // The stored password is the precomputed hash held in AIS_ADMIN_PWD, not a plain value.
        User user = new User(AIS_ADMIN, AIS_ADMIN_PWD, "first@mail.example", MigolConstants.AIS_PERMISSIONS_ADMIN, null );
        try {
          addUser(user);
        } catch( Exception e ) {
          log.warn("Error adding admin user: " + e.getMessage());
        }	      
      }
      if( adminDn != null ) {
        if( getUser( adminDn) == null ) {
          log.debug("create user: " + adminDn);        
          // The DN account gets a null password, so getUser(name, pwd) with a non-null password
          // can never match it.
          User user = new User(adminDn, null, "", MigolConstants.AIS_PERMISSIONS_ADMIN, new byte[]{} );
          try {
            addUser(user);
          } catch( Exception e ) {
            log.warn("Error adding admin user: " + e.getMessage());
          }	 
        }
      }
    } catch ( AISException e ) {
      log.error("Error getting admin user from db");
    }
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#addUser(org.globus.ogsa.migol.ais.impl.dataManagement.User)
   */
  public synchronized void addUser(User user) throws AISException {
    if(!user.isValid())
      throw new IllegalArgumentException("user is not valid");
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    try {
      session.save(user);
      tx.commit();
    } catch (RuntimeException e) {
      tx.rollback();
      throw e;
    } finally {
      session.close();
    }
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#updateUser(org.globus.ogsa.migol.ais.impl.dataManagement.User)
   */
  public synchronized void updateUser(User user) throws AISException {
    if(!user.isValid())
      throw new IllegalArgumentException("user is not valid");
    if( getUser( user.getUserName() ) != null ) {
      Session session = HibernateUtil.getSessionFactory().openSession();
      Transaction tx = session.beginTransaction();
      session.update(user);
      tx.commit();
      session.close();     
      return;
    }
    throw new NotRegisteredException("user with name not registered");
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#removeUser(java.lang.String)
   */
  public synchronized boolean removeUser(String userName) throws AISException {
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    User user = (User)session.get(User.class, userName);
    if(user != null)
      session.delete(user);
    tx.commit();
    session.close();
    return true;  
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getUser(java.lang.String)
   */
  public User getUser(String userName) throws AISException {
  	log.debug("Get User: " + userName);
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    User user = ( User )session.get(User.class, userName);
    tx.commit();
    session.close();
    return user;
  }
  
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getAllUsers()
   */
  public List<User> getAllUsers() throws AISException {
  	log.debug("Get all users.");
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    List<User> users = session.createCriteria( User.class ).list();
    tx.commit();
    session.close();
    return users;
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getUser(java.lang.String, java.lang.String)
   */
  public User getUser(String userName, String pwd) throws AISException {
        log.debug("Get User: " + userName);
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    User user = ( User )session.createCriteria(User.class)
    	.add(Expression.eq("userName", userName))
    	.add(Expression.eq("password", pwd ))
    	.uniqueResult();
    tx.commit();
    session.close();
    return user;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#addService(org.globus.ogsa.migol.ais.impl.dataManagement.Service)
   */
  public synchronized void addService(Service service) throws AISException {
  	// The service is logged before validation, so rejected services also appear in the debug log.
  	log.debug(service);
    if(!service.isValid())
      throw new IllegalArgumentException("service is not valid: " + service.toString());
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    session.save(service);
    tx.commit();
    session.close();
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#updateService(org.globus.ogsa.migol.ais.impl.dataManagement.Service)
   */
  public synchronized void updateService(Service service) throws AISException {
    if(!service.isValid())
      throw new IllegalArgumentException("service is not valid");
    if( getService( service.getGuid() ) != null ) {
      Session session = HibernateUtil.getSessionFactory().openSession();
      Transaction tx = session.beginTransaction();
      session.saveOrUpdate(service);
      tx.commit();
      session.close();
      return;
    }
    throw new NotRegisteredException("service with guid not registered");
  }
   
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#removeService(java.lang.String)
   */
  public synchronized boolean removeService(String guid) throws AISException {
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Service service = (Service)session.get(Service.class, guid);
    if(service != null)
      session.delete(service);
    tx.commit();
    session.close();
    return true;
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getService(java.lang.String)
   */
  public Service getService(String guid) throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Service service = ( Service )( session.get( Service.class, guid ) );
    tx.commit();
    session.close();
    return service;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getServiceForUpdate(java.lang.String)
   */
  public Service getServiceForUpdate(String guid) throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Service service = ( Service )( session.get( Service.class, guid ) );
    if( service != null )
      session.lock(service, LockMode.READ);
    tx.commit();
    session.close();
    return service;  
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly#getServices(java.lang.String, java.lang.String, java.lang.String)
   */
  public synchronized ArrayList<Service> getServices(String userName, String serviceName, String status) throws AISException {
   	
  	// "*" or null means no restriction; user and service names match as substrings
  	Criterion userCriterion = null;
  	Criterion serviceCriterion = null;
  	Criterion statusCriterion = null;
  	  	
  	// For example, userName "nd" becomes the pattern %nd%, which matches "undertest". A value of
  	// "*" or null adds no criterion, so getServices("*", "*", "*") lists every service.
  	if( userName != null && !userName.equals("*") ) {
  		userCriterion = Expression.like("userName", "%" + userName + "%"); 
  	} 
  	if( serviceName != null && !serviceName.equals("*") ) {
  		serviceCriterion = Expression.like("serviceName", "%" + serviceName + "%");
  	}
  	if( status != null && !status.equals("*") ) {
  		// No wildcards are added around status, so it matches exactly unless the caller includes %
  		// or _ in it.
  		statusCriterion = Expression.like("status", status);
  	}
  	
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();

    // Criteria added to one Criteria are combined with AND, so a service must satisfy every filter
    // that was given.
    Criteria criteria = session.createCriteria(Service.class);
    if( userCriterion != null ) criteria.add( userCriterion );
    if( serviceCriterion != null ) criteria.add( serviceCriterion );
    if( statusCriterion != null ) criteria.add( statusCriterion );
       
    // The list is copied into an ArrayList to fit the return type. Its rows are detached once the
    // session closes.
    ArrayList<Service> result = new ArrayList<Service>( criteria.list() );
       
    tx.commit();
    session.close();
   
    return result;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#addMessage(org.globus.ogsa.migol.ais.impl.dataManagement.Message)
   */
  public synchronized void addMessage(Message message) throws AISException {
    if(!message.isValid())
      throw new IllegalArgumentException("message is not valid");
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    session.save(message);
    tx.commit();
    session.close();
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#removeMessage(int)
   */
  public synchronized boolean removeMessage(int messageId) throws AISException {
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Message msg = (Message)session.get(Message.class, messageId);
    if(msg != null)
      session.delete(msg);
    tx.commit();
    session.close();
    return true;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#getMessage(int)
   */
  public Message getMessage(int messageId) throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Message Message = ( Message )session.get(Message.class, messageId);
    tx.commit();
    session.close();
    return Message;  	  	
  }
  
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#getMaxMessageId()
   */
  public int getMaxMessageId() throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Integer result = ( Integer )( session.createQuery("select max(messageId) from Message as m").uniqueResult() );
    tx.commit();
    session.close();
    // max over an empty table is null, which is mapped to 0, so a caller that adds 1 starts
    // numbering at 1.
    return result==null?0:result.intValue();
  }

  /**
   * Same query as getMaxMessageId, but over NewMessage rows. It is not part of DataManager, and
   * addNewMessage uses it to generate ids.
   */
  public int getMaxIdFromNewMessages() throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    Integer result = ( Integer )( session.createQuery("select max(messageId) from NewMessage as m").uniqueResult() );
    tx.commit();
    session.close();
    return result==null?0:result.intValue();
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#addNewMessage(org.globus.ogsa.migol.ais.impl.dataManagement.NewMessage)
   */
  public synchronized void addNewMessage( NewMessage newMessage ) throws AISException {
    if(!newMessage.isValid())
      throw new IllegalArgumentException("newMessage is not valid");
    // An id of 0 means none was set, and the next id is the current maximum plus one; for example,
    // stored ids 1 and 2 give 3. A nonzero id is saved as given. Because the read and the insert
    // run under this instance's lock, two callers on the same manager cannot generate the same id.
    if( newMessage.getMessageId() == 0 ) {
    	log.debug( "generate NEW Message ID" );
      newMessage.setMessageId( getMaxIdFromNewMessages() +1 );   	
    }
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    session.save(newMessage);
    tx.commit();
    session.close();
    log.debug("Added new message: " + newMessage );
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#removeNewMessage(java.lang.String)
   */
  public synchronized boolean removeNewMessage( String guid ) throws AISException {
    return false;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#removeNewMessage(int)
   */
  public synchronized boolean removeNewMessage( int id ) throws AISException {
    log.debug("remove message " + id + " from db");    
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    NewMessage msg = (NewMessage)session.get(NewMessage.class, id);
    if(msg != null)
      session.delete(msg);
    tx.commit();
    session.close();

    return true;
  }
  
  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#getNewMessage(int)
   */
  public NewMessage getNewMessage( int id ) throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    NewMessage message = ( NewMessage )session.get(NewMessage.class, id);
    tx.commit();
    session.close();
    return message;
  }

  /* (non-Javadoc)
   * @see org.globus.ogsa.migol.ais.impl.dataManagement.DataManager#getNewMessagesSorted()
   */
  public ArrayList getNewMessagesSorted() throws AISException {
  	Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    List newMessageList = session.createCriteria(NewMessage.class).addOrder( Order.asc("messageId")).list(); 
    tx.commit();
    session.close();
   
    log.debug("getNewMessagesSorted () return " + newMessageList.size() + " messages" );
    return new ArrayList( newMessageList );
  	
  }
  
  /**
   * Removes all entries from db.
   *
   */
  protected void clean() {
    Session session = HibernateUtil.getSessionFactory().openSession();
    Transaction tx = session.beginTransaction();
    session.createQuery("delete from Service").executeUpdate();
    session.createQuery("delete from User").executeUpdate();
    session.createQuery("delete from NewMessage").executeUpdate();
    session.createQuery("delete from Message").executeUpdate();
    tx.commit();
    session.close();
  }
  
  /**
   * Returns the cached configuration when one is present. Otherwise it builds a JNDI name from the
   * current resource context's service name and looks it up. Any context or naming error is
   * printed and null is returned, so callers must handle a missing configuration.
   */
  private AISConfig getAISConfiguration() {
    if( aisConfig == null ) {
      try {
        ResourceContext ctx = ResourceContext.getResourceContext();
        String confLoc = "java:comp/env//services//" + ctx.getService() + "/aisConfig";
        log.info("lookup " + confLoc);
        Context initial = new InitialContext();
        aisConfig = (AISConfig) initial.lookup( confLoc );
        return aisConfig;
      } catch (ResourceContextException e) {
        e.printStackTrace();
      } catch (NameNotFoundException e) {
        e.printStackTrace();
      } catch (NamingException e) {
        e.printStackTrace();
      }
      return null;
    }
    return aisConfig;
  }
}
