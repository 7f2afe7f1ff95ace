package com.mitebex.apex.dao.nosql.esclient.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This class is used to implement JsonDeserializer from gson interface.
 */
public class BulkResultDeserializer implements JsonDeserializer<BulkResult> {

	/**
	 * Deserializes a JSON into a BulkResult.
	 */
	@Override
	public BulkResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
		// object.
		return new BulkResult(json.getAsJsonObject());
	}

}
