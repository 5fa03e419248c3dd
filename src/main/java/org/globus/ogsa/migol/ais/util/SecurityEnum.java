package org.globus.ogsa.migol.ais.util;

/**
 * This enum contains all possible security options.
 */
public enum SecurityEnum {

	/**
	 * SEC_CON : Security Context based GSI.
	 */
	SEC_CON,
	/**
	 * TRANSPORT : Transport level based GSI.
	 */
	TRANSPORT,
	/**
	 * NONE: No security.
	 */
	NONE

}
