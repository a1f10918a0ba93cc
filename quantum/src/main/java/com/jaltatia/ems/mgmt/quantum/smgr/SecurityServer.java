package com.jaltatia.ems.mgmt.quantum.smgr;

/**
 * A node of the management server's geographic redundancy (GR) state, as read by
 * {@link SmgrUtils}.
 */
public class SecurityServer {

    /**
     * Plain holder. Each field stays null until its setter runs, and no setter checks its value.
     */
    private String fqdn;
    private String type;
    private String state;

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "SecurityServer [fqdn=" + fqdn + ", type=" + type + ", state=" + state + "]";
    }
}
