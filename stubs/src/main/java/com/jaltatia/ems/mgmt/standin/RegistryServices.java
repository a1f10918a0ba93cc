/*
 * Part of the stand-in security server (stubs/): the management server's registry web services.
 * Filled in with the registry jobs.
 */
package com.jaltatia.ems.mgmt.standin;

import java.util.Map;

class RegistryServices {

    static final String PATH = "/ws/registry/";

    private final StandInData data;

    RegistryServices(StandInData data) {
        this.data = data;
    }

    String answer(String service, Map<String, String> form) {
        return null;
    }
}
