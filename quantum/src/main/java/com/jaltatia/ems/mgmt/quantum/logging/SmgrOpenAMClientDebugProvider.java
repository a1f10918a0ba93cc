/*
 * Hands out one debug object per debug name, creating it on the first request and caching it in a
 * map; the synchronized method makes concurrent first requests for the same name share one
 * instance.
 */
package com.jaltatia.ems.mgmt.quantum.logging;

import com.sun.identity.shared.debug.IDebug;
import com.sun.identity.shared.debug.IDebugProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmgrOpenAMClientDebugProvider implements IDebugProvider {
    
    private static final Logger LOGGER = Logger.getLogger(SmgrOpenAMClientDebugProvider.class);
    
    private Map<String, IDebug> debugMap = new HashMap<>();
    
    @Override
    public synchronized IDebug getInstance(String debugName) {
        LOGGER.info("Initializing debug logger for: " + debugName );
        IDebug debug = debugMap.get(debugName);
        // A null lookup means the name is new; the constructor reads the server properties, so
        // that work happens once per name.
        if (debug == null) {
            debug = new SmgrOpenAMClientDebugImpl(debugName);
            debugMap.put(debugName, debug);        
        }
        LOGGER.info("Debug logger successfully initialized for: " + debugName );
        return debug;
    }    
}
