/*
 * Defines the grid objects namespace string and two qualified names, gso and gmo, in that
 * namespace.
 */
package org.globus.ogsa.migol.gridobjects.impl;

import javax.xml.namespace.QName;

public class GridObjectQNames {
	
	public static final String  NS = "http://migol.ogsa.globus.org/GridObjects";
	
	public static final QName GSO = new QName(NS,
    "gso");
	
	public static final QName GMO = new QName(NS,
	    "gmo");
}
