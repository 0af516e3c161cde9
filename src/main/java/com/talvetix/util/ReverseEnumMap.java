package com.talvetix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each constant's convert() value back to the constant.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {

	private final Map<V, E> _map = new HashMap<>();

	public ReverseEnumMap(Class<E> enumClass) {
		for (E constant : enumClass.getEnumConstants()) {
			_map.put(constant.convert(), constant);
		}
	}

	/**
	 * The constant for value, or null when none converts to it.
	 */
	public E get(V value) {
		return _map.get(value);
	}
}
