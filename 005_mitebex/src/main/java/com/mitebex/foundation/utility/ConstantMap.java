package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the base class of an encapsulated hashmap used for any mapping of unique values in a
 * {@link FoundationObject}. Note that unchecked errors are thrown if any of the contracts for any methods
 * in this class fail.
 * 
 * @see HashMap
 */
public abstract class ConstantMap<K, V> extends FoundationObject {

	/**
	 * Creates an empty map.
	 */
	protected ConstantMap() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param keys
	 *            Parallel with values
	 * 
	 * @param values
	 *            Parallel with keys
	 */
	protected ConstantMap(K[] keys, V[] values) {
		super();

		if (keys == null) {

			throw new FoundationNullArgumentException(STRINGS[2]);
		}
		if (values == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}
		if (keys.length != values.length) {

			throw new FoundationInvalidArgumentException(logString(LogMessages.CONSTANT_MAP_SIZE_MISMATCH, keys.length, values.length));
		}

		for (int i = 0; i < keys.length; i++) {

			add(keys[i], values[i]);
		}
	}

	/**
	 * Add a mapping between some key and value. Any value that may have previously been mapped to the same key
	 * will be returned from this method. Calling this method on this map will make it known for lookups
	 * performed with {@link #lookup(Object)}.
	 * 
	 * @param key
	 *            The key to map
	 * 
	 * @param value
	 *            The value to map
	 * 
	 * @return The replaced mapping, if one was successfully replaced
	 */
	protected V add(K key, V value) {

		if (key == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		return map.put(normalize(key), value);
	}

	/**
	 * Lookup a mapping value given a key. An exception is thrown if the key is not mapped.
	 * 
	 * @param key
	 *            The key with which to lookup a value
	 * 
	 * @return The mapped value
	 */
	public V lookup(K key) {

		if (key == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		final K normalizedKey = normalize(key);

		if (!map.containsKey(normalizedKey)) {

			throw new FoundationInvalidArgumentException(logString(LogMessages.UNRECOGNIZED_CONSTANT, key, map.keySet()));
		}

		return map.get(normalizedKey);
	}

	/**
	 * This method exists to allow instances to normalize keys before they are stored in the internhal
	 * map. Instances of the map may choose to remove or add any arbitrary characters as long as those
	 * operations all produce the same result for an object.
	 * 
	 * @param key
	 *            The non-null key
	 * 
	 * @return The normalized equivalent
	 */
	protected K normalize(K key) {

		return key;
	}

	private final Map<K, V> map = new HashMap<K, V>();

	/* Custom string declarations */
	private static final String[] STRINGS;

	/* Static block for initializing strings */
	static {
		String[] flat = new String[3];
		flat[0] = xorString("".toCharArray());
		flat[1] = xorString("".toCharArray());
		flat[2] = xorString("".toCharArray());
		STRINGS = flat;
	}

	/* String decoding function */

	private static String xorString(char[] chars) {
		final int[] key = { 46, 28, 55, 96, 62 };
		for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ key[i % 5]);
		return new String(chars).intern();
	}
}
