package com.jaltatia.ems.mgmt.quantum;

/**
 * An <code>Authenticator</code> validates username and password.
 */
public interface Authenticator {
    /**
     * Validates both the username and password
     *
     * @param username the username
     * @param password the password
     * @return the Single Sign On Token holding the user information.
     * @throws AuthenticationException when username and/or password is not validated successfully.
     */
    public SsoToken validateUsernameAndPassword(String username, String password) throws AuthenticationException;

    /**
     * Validates both the username and password
     *
     * @param username the username
     * @param password the password
     * @param domain the authentication domain/realm
     * @return the Single Sign On Token holding the user information.
     * @throws AuthenticationException when username and/or password is not validated successfully.
     */
    public SsoToken validateUsernameAndPassword(String username, String password, String domain) throws AuthenticationException;
}
