/*
 * Sets up the SSO client when the servlet starts and lets HTTP requests trigger or redo that
 * setup. init reads the configureClient parameter, then either configures the client through the
 * Configurator singleton or, when the QUANTUM_SERVER_MODE system property is set, initializes
 * server properties instead. The isInitialized flag is shared between init and service; service
 * first handles a reset request, which clears the flag, and then configures the client if the flag
 * is not set, writing an XML-like success or failure element to the response.
 */
package com.jaltatia.ems.mgmt.quantum.servlet;

import com.jaltatia.ems.mgmt.quantum.Configurator;
import com.jaltatia.ems.mgmt.smgr.client.common.utils.ServerProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class InitServlet extends HttpServlet { 
    
	private static final long serialVersionUID = 7699883260359255151L;
	
    private static final Logger LOGGER = Logger.getLogger(InitServlet.class);
    
    private boolean  isInitialized;    
    private boolean configureClient = true;

    @Override
    public void init() throws ServletException {
        super.init();
        
        String configureClientInitParam = super.getInitParameter("configureClient");
        // Without the parameter the field default of true applies, so configuration runs at
        // startup.
        if (null != configureClientInitParam) {
            this.setConfigureClient(Boolean.parseBoolean(configureClientInitParam));
        }
        
        if (isSmgrSsoClientEnvironment()) {
            Configurator configurator =  Configurator.getInstance();
            if (configureClient) {
                doConfiguration(configurator);
            } else {
                // With configureClient false, setup still runs when the Configurator reports the
                // client configured but not initialized; otherwise it waits for the first request.
                if (configurator.isSsoClientConfigured() && !configurator.isSsoClientInitialized()) {
                    // configured but not yet initialized
                    doConfiguration(configurator);
                } else {
                    LOGGER.info("SMGR SSO Client is not configured. As per Application settings, 'configureClient' parameter is set to 'false'. InitServlet will not configure the client during servlet init.");
                }
            }
            
        } else {
            // server mode: initialize the server properties
            new ServerProperties().initialize();
            // set the server initialized flag
            System.setProperty("security.server.initialized", "true");
            isInitialized = true;
        }
    }

    private void doConfiguration(Configurator configurator) {
        try {
            configurator.configureSsoClient();
            isInitialized = true;
        } catch(Exception e) {
            // A failure is rethrown unchecked, so the exception propagates out of init and
            // isInitialized stays false.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Synchronized so concurrent requests to this instance run the reset and configure steps one
     * at a time against the isInitialized flag.
     */
    protected synchronized void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Runs before the flag check, so a request carrying resetClientConfig both clears the
        // configuration and reconfigures in the same call.
        validateReinitializeRequest(req);
        
        
        if (!isInitialized) {
            try {
                Configurator.getInstance().configureSsoClient();
                isInitialized = true;
                resp.getWriter().append("<operationSuccess>SMGR SSO client configured.</operationSuccess>");
            } catch (Exception e) {
                resp.getWriter().append("<operationFailed>SMGR SSO client configuration failed. Error: "
                        + e.getLocalizedMessage() + "</operationFailed>");
            }
        } else {
            resp.getWriter().append("<operationSuccess>SMGR SSO client is already configured.</operationSuccess>");
        }
    }
    
    /**
     * @return the configureClient
     */
    public boolean isConfigureClient() {
        return configureClient;
    }

    /**
     * @param configureClient the configureClient to set
     */
    public void setConfigureClient(boolean configureClient) {
        this.configureClient = configureClient;
    }
    
    private void validateReinitializeRequest(HttpServletRequest request) {
        String resetClientConfig = request.getParameter("resetClientConfig");
        // Only presence matters; any value, even an empty one, triggers the reset.
        if (null != resetClientConfig) {
            Configurator.getInstance().resetSsoClientConfiguration();
            isInitialized = false;
        }
    }
    
    private boolean isSmgrSsoClientEnvironment() {
        // Client mode is the default: the property only needs to exist, with any value, to select
        // server mode.
        String serverMode = System.getProperty("QUANTUM_SERVER_MODE");
        return null == serverMode;
    }
}
