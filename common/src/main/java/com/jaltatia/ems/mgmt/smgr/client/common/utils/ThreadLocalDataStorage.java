package com.jaltatia.ems.mgmt.smgr.client.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a thread safe accessor of thread local storage.
 * It has the ability to store and retrieve name/value pairs associated with the current thread.
 */
public class ThreadLocalDataStorage {
	/**
	 * Thread name -> [Name -> Value].
	 */
	private static final Map<String, ThreadLocal<Map<String, Object>>> storage =
			new HashMap<String, ThreadLocal<Map<String, Object>>>();
	/**
	 * Stores data in the current thread local storage.
	 * 
	 *
	 * @param name the name of the value to store
	 * @param value the value to store
	 */
	public static synchronized void set(final String name, final Object value) {
		if (null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Name is null or empty.");
		}
		// Entries are keyed by thread name, so two threads with the same name share one
		// ThreadLocal in the map, while each still sees only its own Map through it.
		final String threadName = Thread.currentThread().getName();
		ThreadLocal<Map<String, Object>> threadLocal = storage.get(threadName);
		if (null == threadLocal) {
			threadLocal = new ThreadLocal<Map<String, Object>>();
			storage.put(threadName, threadLocal);
		}
		// set runs again on every call even when the map already exists; it is needed on the first
		// call, when a new map has been created.
		Map<String, Object> map = threadLocal.get();
		if (null == map) {
			map = new HashMap<String, Object>();
		}
		//storing the value
		map.put(name, value);
		
		threadLocal.set(map);
	}
	/**
	 * Retrieves the value accosiated with the <code>name</code>
	 * in current thread.
	 * 
	 *
	 * @param name
	 * @return the accociated value or null if none
	 */
	public static synchronized Object get(final String name) {
		if (null == name || name.isEmpty()) {
			return null;
		}
		final String threadName = Thread.currentThread().getName();
		final ThreadLocal<Map<String, Object>> threadLocal = storage.get(threadName);
		if (null == threadLocal) {
			return null;
		}
		final Map<String, Object> map = threadLocal.get();
		if (null == map) {
			return null;
		}
		
		return map.get(name);		
	}
	/**
	 * Removes the value
	 * for current thread.
	 * 
	 *
	 * @param name
	 */
	public static synchronized void clear(final String name) {
		if (null == name || name.isEmpty()) {
			return;
		}
		final String threadName = Thread.currentThread().getName();
		final ThreadLocal<Map<String, Object>> threadLocal = storage.get(threadName);
		if (null == threadLocal) {
			return;
		}
		final Map<String, Object> map = threadLocal.get();
		if (null == map) {
			return;
		}
		
		map.remove(name);
		//finaly, lets cleanup if needed
		if (map.isEmpty()) {
			// Setting null rather than calling remove leaves get returning null, which the null
			// checks above treat as no data.
			threadLocal.set(null);
			storage.remove(threadName);
		}
		
		
	}
}
