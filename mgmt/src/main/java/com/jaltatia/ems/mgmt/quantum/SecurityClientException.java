package com.jaltatia.ems.mgmt.quantum;

/**
 * Checked exceptions specific to the Security Client are grouped under this base class.
 */
public class SecurityClientException extends Exception {
    /**
     * Fixed serial version keeps serialized exceptions readable across builds of this class.
     */
    private static final long serialVersionUID = 7390844219174125923L;

    /**
     * Subclasses in other packages build on these constructors, so the full set is kept.
     */
    public SecurityClientException() {
        super();
    }

    public SecurityClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityClientException(String message) {
        super(message);
    }

    public SecurityClientException(Throwable cause) {
        super(cause);
    }
}
