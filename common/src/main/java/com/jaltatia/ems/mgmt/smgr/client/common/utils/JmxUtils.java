package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the security client's standard MBeans in the platform MBean server and hands out the
 * services they expose.
 */
public final class JmxUtils {

	private static final JmxUtils THIS = new JmxUtils();

	private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

	/**
	 * The names registered through this class, searched by {@link #getBean(Class)}.
	 */
	private final Set<ObjectName> registeredNames = new CopyOnWriteArraySet<ObjectName>();

	private JmxUtils() {
	}

	public static JmxUtils getInstance() {
		return THIS;
	}

	/**
	 * Registers a standard MBean under a name made from its class, for instance
	 * <code>com.example.jmx:type=ExampleService</code>; an earlier registration under that name is
	 * replaced.
	 *
	 * @param mbean the MBean, an instance of a class that implements its <code>...MBean</code>
	 *            interface
	 * @throws JMException when the MBean cannot be registered
	 */
	public void registerSingletonMBean(final Object mbean) throws JMException {
		Validate.notNull(mbean);
		final Class<?> mbeanClass = mbean.getClass();
		// Every instance of a class maps to the same name, so registering a second instance
		// replaces the first.
		final ObjectName name = new ObjectName(mbeanClass.getPackage().getName() + ":type=" + mbeanClass.getSimpleName());
		// The check, unregister and register steps stay together only with respect to other calls
		// on this object. Registrations made directly on the platform server are not held off.
		synchronized (this) {
			if (mbeanServer.isRegistered(name)) {
				mbeanServer.unregisterMBean(name);
			}
			mbeanServer.registerMBean(mbean, name);
			// The set keeps each name once, and in first-registration order.
			registeredNames.add(name);
		}
	}

	/**
	 * Returns the attribute named by the simple name of the given type (for instance
	 * <code>SessionManager</code> for the SessionManager interface) from the registered MBeans.
	 *
	 * @param type the type of the service asked for
	 * @return the service
	 * @throws JMException when no registered MBean has such an attribute
	 */
	public Object getBean(final Class<?> type) throws JMException {
		Validate.notNull(type);
		final String attributeName = type.getSimpleName();
		for (final ObjectName name : registeredNames) {
			// Names that were unregistered outside this class are skipped, not removed.
			if (!mbeanServer.isRegistered(name)) {
				continue;
			}
			// The first registered MBean with a matching attribute wins, following the set's
			// insertion order.
			for (final MBeanAttributeInfo attribute : mbeanServer.getMBeanInfo(name).getAttributes()) {
				if (attribute.getName().equals(attributeName)) {
					// Matching uses only the simple name, so types with the same simple name in
					// different packages resolve to the same attribute.
					return mbeanServer.getAttribute(name, attributeName);
				}
			}
		}
		throw new InstanceNotFoundException("No registered MBean provides " + attributeName
				+ ". Is the security client configured?");
	}
}
