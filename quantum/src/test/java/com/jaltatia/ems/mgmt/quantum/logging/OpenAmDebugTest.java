/*
 * Checks that, once the client is configured, the SDK's Debug output reaches the log4j logger
 * openam.client.log. It also checks that message and warning calls map to the DEBUG and WARN
 * levels and that filtering follows the stored debug level.
 */
package com.jaltatia.ems.mgmt.quantum.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ems.mgmt.quantum.SsoClientFixture;
import com.sun.identity.shared.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class OpenAmDebugTest {

    @Test
    public void theSdksDebugOutputGoesThroughLog4jAtTheConfiguredLevel() throws Exception {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        // The logger is set to DEBUG so that log4j drops nothing and any filtering comes from the
        // stored debug level. The appender is attached before configuration.
        Logger logger = Logger.getLogger("openam.client.log");
        logger.setLevel(Level.DEBUG);
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Keeps only lines from the "amTest" debug instance, ignoring whatever
                // configuration itself logs.
                if (event.getRenderedMessage().startsWith("amTest: ")) {
                    events.add(event);
                }
            }

            // AppenderSkeleton requires these two methods. This appender uses no layout and holds
            // nothing to close.
            public boolean requiresLayout() {
                return false;
            }

            public void close() {
            }
        });
        SsoClientFixture.configure();

        Debug debug = Debug.getInstance("amTest");
        debug.message("a message");
        debug.warning("a warning");

        // the stored level is "message", so both pass
        assertEquals(2, events.size());
        // The message call maps to DEBUG and the warning to WARN, in the order they were made.
        assertEquals(Level.DEBUG, events.get(0).getLevel());
        assertTrue(events.get(0).getRenderedMessage().endsWith(": a message"));
        assertEquals(Level.WARN, events.get(1).getLevel());
    }
}
