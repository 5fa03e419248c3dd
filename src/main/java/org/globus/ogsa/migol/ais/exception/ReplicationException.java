/*
 * Replication-specific AIS error that keeps the parent's constructors but uses its own default
 * message.
 */
package org.globus.ogsa.migol.ais.exception;

public class ReplicationException extends AISException {

	public ReplicationException(){
		super("internal replication error");
	}
	
	public ReplicationException(String s){
		super(s);
	}
	
	public ReplicationException(String s,Exception e){
		super(s,e);
	}
}
