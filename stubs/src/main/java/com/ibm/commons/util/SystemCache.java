package com.ibm.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's named cache: it holds at most size entries and drops the least
 * recently used one past that. Callers synchronize on it.
 */
public class SystemCache {

	private final Map<Object, Object> map;

	public SystemCache(String name, int size) {
		map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > size;
			}
		};
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	public void remove(Object key) {
		map.remove(key);
	}
}
