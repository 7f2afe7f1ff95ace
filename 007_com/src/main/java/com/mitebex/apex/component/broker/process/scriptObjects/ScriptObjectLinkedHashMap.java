package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectXmlStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is an interface object for works with LinkedHashMap within the script language
 * 
 */
public class ScriptObjectLinkedHashMap {
	private LinkedHashMap<Object,Object> linkedMap;
	private Iterator<Map.Entry<Object,Object>> iterator;
	private boolean accessOrder;
	
	/**
	 * Default constructor
	 * 
	 */
	public ScriptObjectLinkedHashMap() {
		super();
		
		this.linkedMap = new LinkedHashMap<Object,Object>(25, 0.75f, false);
	}
	
	/**
	 * Constructor with initial capacity
	 * 
	 */
	public ScriptObjectLinkedHashMap(int initialCapacity) {
		super();
		
		this.linkedMap = new LinkedHashMap<Object,Object>(initialCapacity);
	}
	
	/**
	 * Constructor with initial capacity, load factor, and access to the linked list
	 * 
	 */
	public ScriptObjectLinkedHashMap(int initialCapacity, float loadFactor, 
					boolean accessOrder) {
		super();
		
		this.linkedMap = 
			new LinkedHashMap<Object,Object>(initialCapacity,
							loadFactor, accessOrder);
		this.accessOrder = accessOrder;
	}
	
	/**
	 * Put a key, value pair in the map
	 * 
	 */
	public void put(Object key, Object value) {
		if(this.iterator != null) {
			this.iterator = null;
		}
		this.linkedMap.put(key, value);
	}
	
	/**
	 * Remove a key value pair from the map
	 * 
	 */
	public void remove(Object key) {
		if(this.iterator != null) {
			this.iterator = null;
		}
		this.linkedMap.remove(key);
	}
	
	/**
	 * Returns the next entry in the map
	 * 
	 * @return the next entry in the map, null if there is nothing left
	 *
	 */
	public ScriptObjectMapEntry getNext() {
		if(this.linkedMap.size() <= 0) {
			return null;
		}
		
		if(this.iterator == null) {
			this.iterator = this.linkedMap.entrySet().iterator();
		}
		
		if(this.iterator != null) {
			if(this.iterator.hasNext()) {
				return new ScriptObjectMapEntry(this.iterator.next());
			}
		}
		return null;
	}
	
	/**
	 * Determines whether the map has more entries than the current one
	 * 
	 * @return true if there are more entries in sequence than the current one,
	 *		false otherwise
	 */
	public boolean hasNext() {
		if(this.linkedMap.size() <= 0) {
			return false;
		}
		
		if(this.iterator == null) {
			this.iterator = this.linkedMap.entrySet().iterator();
		}
		
		if(this.iterator != null) {
			return this.iterator.hasNext();
		}
		return false;
	}
	
	/**
	 * The size of the LinkedHashMap
	 * 
	 * @return the size of the LinkedHashMap in entries
	 * 
	 */
	public int size() {
		return this.linkedMap.size();
	}
	
	/**
	 * Get a key value on the map
	 * 
	 */
	public Object get(Object key) {
		if(this.accessOrder && this.iterator != null) {
			this.iterator = null;
		}
		return this.linkedMap.get(key);
	}
	
	/**
	 * Determines whether the map contains a key.
	 * 
	 * @param key the key to check for
	 * @return true if the map contains the key, false otherwise
	 * 
	 */
	public boolean containsKey(Object key) {
		return this.linkedMap.containsKey(key);
	}
	
	/**
	 * Simple method to clear the internal iterator
	 * 
	 */
	public void clearIterator() {
		if(this.iterator != null) {
			this.iterator = null;
		}
	}
	
	/**
	 * Get a serialization of all of the entries in the linked hash map
	 * 
	 * @return a serialization of keys and values as the entries of a hash map,
	 *		all the keys and values are serialized as string objects using the
	 *		toString() method
	 * 
	 */
	public String getSerializedEntrySet() {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<Map.Entry<Object,Object>> iterator =
			this.linkedMap.entrySet().iterator();
		
		// Iterate through all of the entries
		while(iterator.hasNext()) {
			Map.Entry<Object,Object> entry = iterator.next();
			map.put(entry.getKey().toString(), entry.getValue().toString());
		}
		
		return getXStream().toXML(map);
	}
	
	/**
	 * Obtain a configured XStream instance
	 * 
	 * @return an xstream
	 * 
	 * @see XStream
	 * 
	 */
	protected XStream getXStream() {
		return ScriptObjectXmlStreamFactory.getXStream();
	}
}
