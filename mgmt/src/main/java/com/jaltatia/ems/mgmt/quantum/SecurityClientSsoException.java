package com.jaltatia.ems.mgmt.quantum;

/**
 * Checked exception for single sign on failures, thrown by the <code>SessionManager</code>.
 */
public class SecurityClientSsoException extends SecurityClientException {
    /**
     * Serial version is pinned explicitly; changing fields without updating it breaks
     * deserialization of stored instances.
     */
    private static final long serialVersionUID = 1L;

    public SecurityClientSsoException(Throwable cause) {
        super(cause);
    }

    public SecurityClientSsoException(String message) {
        super(message);
    }

    public SecurityClientSsoException(String message, Throwable cause) {
        super(message, cause);
    }
}
