/*
 * Adapts the OpenAM debug interface onto one shared log4j logger, "openam.client.log", keeping a
 * numeric level for each debug name. The constructor reads a level name from the server properties
 * and passes it through setDebug(String), which maps it to 0..3, and then through setDebug(int),
 * which clamps it. The enabled checks compare that level against thresholds: error needs above 0,
 * warning above 1, and message above 2 with log4j debug also on. Each emitted line is prefixed
 * with the debug name and the current thread.
 */
package com.jaltatia.ems.mgmt.quantum.logging;

import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;
import com.sun.identity.shared.debug.IDebug;

import java.util.Properties;

import org.apache.log4j.Logger;

/*
 Error is 1
 Warning is 2
 Message is 3

 */
public class SmgrOpenAMClientDebugImpl implements IDebug {
	
    private static final Logger LOGGER = Logger.getLogger("openam.client.log");
    
    private String debugName = "debug-name-undefined";
    private boolean isInitialized = false;
    
    private int debugLevel = 0;

    public SmgrOpenAMClientDebugImpl(String debugName) {
        this.debugName = debugName;
        
        initialize();
    }
    
    
    private void initialize() {
        Properties serverProperties = new ServerProperties().getServerProperties();        
        
        // Default to off
		String debugLogLevel = serverProperties.getProperty("security.client.openam.debug.level");
		// A missing or empty property falls back to "off", level 0, so error, warning and message
		// output all stay disabled.
		if ( null == debugLogLevel || debugLogLevel.isEmpty()) {
			debugLogLevel = "off";
		}		
		this.setDebug(debugLogLevel);		
    }
    
    private String getMessagePrefix() {
        return (this.debugName + ": " + Thread.currentThread().toString() + ": ");
    }

    @Override
    public void error(String message, Throwable throwable) {
        if (this.errorEnabled()) {
            LOGGER.error(this.getMessagePrefix() + message, throwable);
        }
    }

    @Override
    public boolean errorEnabled() {
        return (debugLevel > 0);
    }

    @Override
    public String getName() {
        return debugName;
    }

    @Override
    public int getState() {
        return debugLevel;
    }

    @Override
    public void message(String message, Throwable throwable) {
        if (this.messageEnabled()) {
            LOGGER.debug(this.getMessagePrefix() + message, throwable);
        }
    }

    @Override
    public boolean messageEnabled() {
        // Level 3 alone is not enough; if log4j has debug off for this logger, messages are
        // dropped even at level 4.
        return (LOGGER.isDebugEnabled() && debugLevel > 2);
    }

    @Override
    public void resetDebug(String debugName) {
        
    }

    @Override
    public void setDebug(int level) {
        switch (level) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            this.debugLevel = level;
            break;
        // Any value outside 0..4, such as -1 or 7, resets to 0 rather than being rejected.
        default:
            this.debugLevel = 0;
            break;
        }
    }

    @Override
    public void setDebug(String level) {
        // Unrecognized names, such as "ERROR" in upper case or "debug", keep this default of 0
        // because the comparisons below are exact and case-sensitive.
        int debugLevel = 0;
        
        if ( null != level && 0 < level.trim().length()) {
        	if (level.equals("off")) {
	            debugLevel = 0;
	        } else if (level.equals("error")) {
	            debugLevel = 1;
	        } else if (level.equals("warning")) {
	            debugLevel = 2;
	        } else if (level.equals("message")) {
	            debugLevel = 3;
	        }
        }
        
        LOGGER.info("Setting debug log lelvel for " + debugName + " to " + debugLevel);
        this.setDebug(debugLevel);
    }

    @Override
    public void warning(String message, Throwable throwable) {
        if (this.warningEnabled()) {
            LOGGER.warn(this.getMessagePrefix() + message, throwable);
        }
    }

    @Override
    public boolean warningEnabled() {
        return (debugLevel > 1);
    }
}
