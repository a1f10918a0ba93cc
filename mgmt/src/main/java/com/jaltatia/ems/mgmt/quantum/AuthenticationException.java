package com.jaltatia.ems.mgmt.quantum;

/**
 * The <code>Authenticator</code> validates username and password. This exception is thrown when the username and/or
 * password provided to an implementation of the <code>Authenticator</code> fails to be validated successfully.
 */
public class AuthenticationException extends Exception {
    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 3394587167594713300L;

    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level cause while keeping a caller-supplied message, so the original stack
     * trace survives.
     */
    public AuthenticationException(String localizedMessage, Throwable e) {
        super(localizedMessage, e);
    }

    public AuthenticationException(Exception e) {
        super(e);
    }
}
