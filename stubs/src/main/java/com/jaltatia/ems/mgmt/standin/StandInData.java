/*
 * Part of the stand-in security server (stubs/): the users, the application user, the policies and
 * the session times that the stand-ins answer from, read from a small properties file.
 */
package com.jaltatia.ems.mgmt.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StandInData {

    /** System property naming the data file; the default is the resource standin-data.properties. */
    public static final String DATA_PROPERTY = "standin.data";

    private final Map<String, String> passwords = new HashMap<String, String>();
    /** service/resource -> user -> action -> values */
    private final Map<String, Map<String, Map<String, Set<String>>>> policies =
            new HashMap<String, Map<String, Map<String, Set<String>>>>();
    /** services the policy service knows, with or without policies */
    private final Set<String> services = new LinkedHashSet<String>();
    private final String applicationUser;
    private final long maxSeconds;
    private final long idleSeconds;
    private final String backupSite;

    public StandInData(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.startsWith("user.")) {
                passwords.put(key.substring(5), value);
            } else if (key.equals("services")) {
                for (String service : value.split(",")) {
                    services.add(service.trim());
                }
            } else if (key.startsWith("policy.")) {
                String[] parts = key.split("\\.");
                services.add(parts[1]);
                Map<String, Map<String, Set<String>>> byUser = policies.get(parts[1] + "/" + parts[2]);
                if (null == byUser) {
                    byUser = new HashMap<String, Map<String, Set<String>>>();
                    policies.put(parts[1] + "/" + parts[2], byUser);
                }
                Map<String, Set<String>> actions = new LinkedHashMap<String, Set<String>>();
                for (String decision : value.split(",")) {
                    String[] actionAndValues = decision.trim().split(":");
                    Set<String> values = new LinkedHashSet<String>();
                    for (String actionValue : actionAndValues[1].split("\\|")) {
                        values.add(actionValue);
                    }
                    actions.put(actionAndValues[0], values);
                }
                byUser.put(parts[3], actions);
            }
        }
        applicationUser = properties.getProperty("application.user", "amldapuser");
        passwords.put(applicationUser, properties.getProperty("application.password", ""));
        maxSeconds = Long.parseLong(properties.getProperty("session.max.seconds", "7200"));
        idleSeconds = Long.parseLong(properties.getProperty("session.idle.seconds", "1800"));
        backupSite = properties.getProperty("backup.site", "").trim();
    }

    /**
     * Reads the file named by the system property {@value #DATA_PROPERTY}, or the bundled
     * standin-data.properties.
     */
    public static StandInData load() {
        String path = System.getProperty(DATA_PROPERTY);
        Properties properties = new Properties();
        try {
            InputStream in = null == path ? StandInData.class.getResourceAsStream("/standin-data.properties")
                    : new FileInputStream(path);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data " + path, e);
        }
        return new StandInData(properties);
    }

    public boolean isValidLogin(String user, String password) {
        return null != user && null != password && password.equals(passwords.get(user));
    }

    public String getApplicationUser() {
        return applicationUser;
    }

    public String getApplicationPassword() {
        return passwords.get(applicationUser);
    }

    /** The distinguished name under which the stand-ins report a user. */
    public String getPrincipalName(String user) {
        return "uid=" + user + ",ou=people,dc=openam,dc=example";
    }

    /**
     * @return the user's decisions on the resource (action to values), empty when no policy
     *         applies, or null when the service is unknown
     */
    public Map<String, Set<String>> getDecisions(String service, String resource, String user) {
        if (!services.contains(service)) {
            return null;
        }
        Map<String, Map<String, Set<String>>> byUser = policies.get(service + "/" + resource);
        Map<String, Set<String>> decisions = null == byUser ? null : byUser.get(user);
        return null == decisions ? new HashMap<String, Set<String>>() : decisions;
    }

    public long getMaxSeconds() {
        return maxSeconds;
    }

    public long getIdleSeconds() {
        return idleSeconds;
    }

    public String getBackupSite() {
        return backupSite;
    }
}
