/*
 * Wraps a LinkedHashMap so scripts walk its entries through one stored cursor. getNext and hasNext
 * create the cursor on first use and share it. put and remove drop it, so the next call restarts
 * at the first entry.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectXmlStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public class ScriptObjectLinkedHashMap
{
	private LinkedHashMap<Object, Object> linkedMap;
	private Iterator<Entry<Object, Object>> iterator;
	/**
	 * False unless set by the three-argument constructor, which means entries keep insertion
	 * order.
	 */
	private boolean accessOrder;
	
	public ScriptObjectLinkedHashMap()
	{
		// Insertion order, with an initial capacity of 25 entries.
		linkedMap = new LinkedHashMap<Object, Object>(25, .75F, false);
	}
	
	public ScriptObjectLinkedHashMap(int capacity)
	{
		linkedMap = new LinkedHashMap<Object, Object>(capacity);
	}
	
	public ScriptObjectLinkedHashMap(int capacity, float loadFactor, boolean useAccessOrder)
	{
		linkedMap = new LinkedHashMap<Object, Object>(capacity,loadFactor, useAccessOrder);
		accessOrder = useAccessOrder;
	}

	public void put(Object key, Object value)
	{
		if (iterator != null) {
			iterator = null;
		}
		
		linkedMap.put(key, value);
	}
	
	public void remove(Object key)
	{
		if (iterator != null) {
			iterator = null;
		}
		
		linkedMap.remove(key);
	}
	
	public ScriptObjectMapEntry getNext() 
	{ 
		if (linkedMap.size() <= 0) {
			return null;
		}
		
		if (iterator == null) {
			iterator = linkedMap.entrySet().iterator();
		}
		
		// An exhausted cursor keeps returning null until put, remove or clearIterator drops it.
		if (iterator.hasNext()) {
			return new ScriptObjectMapEntry(iterator.next());
		} else {
			return null;
		}
	}
	
	public boolean hasNext()
	{
		if (linkedMap.size() <= 0) {
			return false;
		}
		
		if (iterator == null) {
			iterator = linkedMap.entrySet().iterator();
		}
		
		return iterator.hasNext();	
	}
	
	public int size()
	{
		return linkedMap.size();
	}
	
	public Object get(Object key)
	{
		// Only access order lets get move an entry to the end, which changes the map under the
		// cursor.
		if (accessOrder && iterator != null) {
			iterator = null;
		}
		
		return linkedMap.get(key);
	}
	
	public boolean containsKey(Object key)
	{
		return linkedMap.containsKey(key);
	}

	public void clearIterator() {
		iterator = null;
	}	
	
	public String getSerializedEntrySet() {

		// Keys and values go into a HashMap by their toString forms, so order is lost and keys
		// with equal strings keep the last value.
		HashMap<String,String> stringLMap = new HashMap<String,String>();
		Iterator<Entry<Object, Object>> iterator = linkedMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Object,Object> entry = iterator.next();
			stringLMap.put(entry.getKey().toString(), entry.getValue().toString());
		}

		return getXStream().toXML(stringLMap);
	}
	
	protected XStream getXStream() {
		return ScriptObjectXmlStreamFactory.getXStream();
	}
	
}
