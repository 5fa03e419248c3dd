/*
 * Maps one row of the users table to a JPA entity keyed by user name, holding the password value,
 * e-mail address, an integer permission level and the credentials as a byte large object. After
 * construction, only the e-mail and the credentials can be changed, and the password field has
 * neither getter nor setter.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An AIS account: a user name (or GSI identity), the password hash, the
 * permission level and the user's exported credentials.
 */
@Entity
@Table(name = "users")
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "user_name")
    private String userName;

    @Column(name = "password")
    private String password;

    @Column(name = "email")
    private String email;

    @Column(name = "permissions")
    private int permissions;

    @Lob
    @Column(name = "credentials")
    private byte[] credentials;

    /**
     * No-argument constructor for the persistence provider, which fills the fields from a row.
     */
    public User() {
    }

    public User(String userName, String password, String email, int permissions, byte[] credentials) {
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.permissions = permissions;
        this.credentials = credentials;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPermissions() {
        return permissions;
    }

    public byte[] getCredentials() {
        return credentials;
    }

    public void setCredentials(byte[] credentials) {
        this.credentials = credentials;
    }

    /**
     * Only the user name is checked; a null password, e-mail or credential array still counts as
     * valid.
     */
    public boolean isValid() {
        return userName != null;
    }
}
