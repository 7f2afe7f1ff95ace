/*
 * Reads typed members from a Gson JsonObject, treating an absent member and an explicit JSON null
 * alike by returning a default. The defaults are an empty array, 0, an empty string, false, or
 * null for objects. A present member of the wrong kind is passed to Gson's getAs conversion, which
 * may throw.
 */
package com.mitebex.apex.dao.nosql.esclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * JsonUtility represents a set of GSON utility functions.
 */
public class JsonUtility {

	public static JsonArray getArray(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return new JsonArray();
		}
		
		// A missing member gives a fresh empty array, so callers can iterate without a null check;
		// changes to that array are not stored in jobject.
		return jobject.get(memberName).getAsJsonArray();
	}

	public static double getDouble(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return 0;
		}
		
		// A numeric string such as "2.5" also converts, since Gson parses the string value of a
		// primitive.
		return jobject.get(memberName).getAsDouble();
	}

	public static long getLong(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return 0;
		}
		
		return jobject.get(memberName).getAsLong();
	}

	public static int getInt(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return 0;
		}

		return jobject.get(memberName).getAsInt();
	}

	public static String getString(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return "";
		}
		
		return jobject.get(memberName).getAsString();
	}
	
	public static boolean getBoolean(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			return false;
		}
		
		return jobject.get(memberName).getAsBoolean();
	}
	
	public static JsonObject getObject(JsonObject jobject, String memberName) {
		JsonElement e = jobject.get(memberName);
		if (e == null || e instanceof JsonNull) {
			// Unlike the other getters, a missing object gives null, so callers must check before
			// reading its members.
			return null;
		}
		
		return jobject.get(memberName).getAsJsonObject();
	}
}
