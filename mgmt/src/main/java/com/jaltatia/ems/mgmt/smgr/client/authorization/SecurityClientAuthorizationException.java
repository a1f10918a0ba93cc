/*
 * Checked security client exception for authorization failures, constructed only around an
 * underlying cause.
 */
package com.jaltatia.ems.mgmt.smgr.client.authorization;

import com.jaltatia.ems.mgmt.quantum.SecurityClientException;

public class SecurityClientAuthorizationException extends SecurityClientException {

    private static final long serialVersionUID = -4387153694712003270L;

    public SecurityClientAuthorizationException(Throwable cause) {
        super(cause);
    }
}
