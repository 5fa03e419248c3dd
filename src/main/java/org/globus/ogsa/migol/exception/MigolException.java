/*
 * A checked exception built from a message alone, with no cause constructor.
 */
package org.globus.ogsa.migol.exception;

public class MigolException extends Exception {

	public MigolException(String s) {
		super(s);
	}
}
