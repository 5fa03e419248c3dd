/*
 * Serializable holder for a delegated credential: the caller's id, a maximum lifetime, a private
 * key, a certificate chain and a refresh flag. The constructor sets everything except the flag,
 * which keeps its default until setIsRefresh is called.
 */
package org.globus.ogsa.migol.ais.impl;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class DelegatedCredential implements Serializable {
    
    X509Certificate [] certs;  
    String callersId = null;
    Integer maxLifeTime = null ;
    /**
     * The refresh state is kept as the text "false" or another string rather than a boolean.
     */
    String isRefresh = "false";
    PrivateKey key;
    
    /**
     * The key and certificate array are stored as references, and serializing this object writes
     * them together with the other fields.
     */
    public DelegatedCredential(String callersId, Integer maxLifeTime, PrivateKey key, X509Certificate[] certs) {
		super();
		this.callersId = callersId;
		this.maxLifeTime = maxLifeTime;
		this.key = key;
		this.certs = certs;
	}
    
	public String getCallersId() {
		return callersId;
	}
	
	public void setCallersId(String callersId) {
		this.callersId = callersId;
	}
	
	public X509Certificate[] getCerts() {
		return certs;
	}
	
	public void setCerts(X509Certificate[] certs) {
		this.certs = certs;
	}
	
	public String getIsRefresh() {
		return isRefresh;
	}
	
	public void setIsRefresh(String isRefresh) {
		this.isRefresh = isRefresh;
	}
	
	public PrivateKey getKey() {
		return key;
	}
	
	public void setKey(PrivateKey key) {
		this.key = key;
	}
	
	public Integer getMaxLifeTime() {
		return maxLifeTime;
	}
	
	public void setMaxLifeTime(Integer maxLifeTime) {
		this.maxLifeTime = maxLifeTime;
	}

}
