/*
 * Base checked remote exception for AIS errors, with a default message or a caller-supplied
 * message and cause.
 */
package org.globus.ogsa.migol.ais.exception;

import java.rmi.RemoteException;

public class AISException extends RemoteException {

	public AISException(){
		super("internal AIS Error");
	}
	public AISException(String s){
		super(s);
	}
	public AISException(String s,Exception e){
		super(s,e);
	}
	
}
