/*
 * Maps one row of the services table to a JPA entity keyed by guid, holding a service name,
 * status, owning user name and the Grid Service Object stored as a large object. The persistence
 * provider keeps the version column for optimistic locking. After construction, callers can change
 * only the status and the GSO, since guid, name and user name have no setters.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Version;

import org.globus.ogsa.migol.gridobjects.GridServiceObject;

/**
 * A service registered at the AIS: its name, status and owner, and its
 * Grid Service Object (kept in serialized form).
 * The version column lets Hibernate detect concurrent updates
 * (StaleObjectStateException).
 */
@Entity
@Table(name = "services")
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "guid")
    private String guid;

    @Column(name = "service_name")
    private String serviceName;

    @Column(name = "status")
    private String status;

    @Column(name = "user_name")
    private String userName;

    @Lob
    @Column(name = "gso")
    private GridServiceObject gso;

    /**
     * Set by the persistence provider, which raises it on each update and rejects an update that
     * carries an older value; no getter or setter exposes it.
     */
    @Version
    @Column(name = "version")
    private Integer version;

    public Service() {
    }

    public Service(String serviceName, String guid, String status, String userName, GridServiceObject gso) {
        this.serviceName = serviceName;
        this.guid = guid;
        this.status = status;
        this.userName = userName;
        this.gso = gso;
    }

    public String getGuid() {
        return guid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public GridServiceObject getGso() {
        return gso;
    }

    public void setGso(GridServiceObject gso) {
        this.gso = gso;
    }

    /**
     * Only guid and user name are required; a null status, name or GSO still counts as valid.
     */
    public boolean isValid() {
        return guid != null && userName != null;
    }

    public String toString() {
        return "Service guid: " + guid + " name: " + serviceName + " status: " + status + " user: " + userName;
    }
}
