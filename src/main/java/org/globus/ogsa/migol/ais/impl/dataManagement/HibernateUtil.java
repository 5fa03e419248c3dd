package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.io.File;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Hibernate Utility class with a convenient method to get Session Factory object.
 * 
 * 
 */
public class HibernateUtil {
	
 /**
  * Built once, either by an explicit init call or lazily on the first getSessionFactory call; a
  * later init call replaces it.
  */
 private static SessionFactory sessionFactory;

	public static void init(String hibernateCfg) {
    try {
      // Create the SessionFactory from the given config file or the default hibernate.cfg.xml
      if( hibernateCfg != null ) {
        sessionFactory = new AnnotationConfiguration().configure(new File( hibernateCfg ))
          .buildSessionFactory();
      } else {
        sessionFactory = new AnnotationConfiguration().configure()
          .buildSessionFactory();        
      }
    } catch (Throwable ex) {
      // Any configuration or mapping failure, including Errors, surfaces as an Error, so callers
      // catching only Exception will not see it.
      throw new ExceptionInInitializerError(ex);
    }    
	}
  public static synchronized SessionFactory getSessionFactory() {
  	// A null path makes init read hibernate.cfg.xml from the classpath.
  	if( sessionFactory == null ) {
  		init(null);
  	}
      return sessionFactory;
  }

  public static void shutdown() {
    getSessionFactory().close();
  }
}
