/*
 * Holds a key and value as plain objects, copied from a map entry or given separately, and exposes
 * them through read-only getters.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.util.Map;

public class ScriptObjectMapEntry {

	private Object key;
	private Object value;
	public static int z;

	/**
	 * Leaves key and value null.
	 */
	ScriptObjectMapEntry(){
	}
	
	ScriptObjectMapEntry(Map.Entry<Object, Object> javaMapEntry) {
		int count = z;
	    this.key = javaMapEntry.getKey();
	    this.value = javaMapEntry.getValue();
	    // Static z goes up by one per entry-based construction only while EngineSetting.z is true.
	    if(EngineSetting.z) {
	    	z =  count+1;
	    }
	}
	
	ScriptObjectMapEntry(Object key, Object value) {
	    this.key = key;
	    this.value = value;
	}

	public Object getKey() {
		return key;
	}
	
	public Object getValue() {
		return value;
	}

}
