package com.talvetix.util;

/**
 * An enum constant that converts to a value, so that ReverseEnumMap can find it again.
 */
public interface EnumConverter<E, V> {
	V convert();
}
