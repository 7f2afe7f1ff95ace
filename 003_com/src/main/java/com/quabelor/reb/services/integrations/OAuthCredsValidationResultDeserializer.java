/*
 * Acts as a Gson deserializer that turns the agent's JSON into an OAuthCredsValidationResult in
 * one pass. The helper text() reduces each field to a string or null before the validity is
 * decided.
 */
package com.quabelor.reb.services.integrations;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads the cloud agent's OAuth validation answer. An explicit "valid" flag is taken as it is;
 * without one the check passed unless an "error" is present. The error text comes from "error",
 * else "message". Anything that is no JSON object counts as a failed check.
 */
public class OAuthCredsValidationResultDeserializer implements JsonDeserializer<OAuthCredsValidationResult> {

    private static final String VALID = "valid";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";

    @Override
    public OAuthCredsValidationResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON null gives an invalid result with no message. A primitive or an array is kept as
        // its JSON text, so the string denied becomes the message "denied", quotes included.
        if (json == null || !json.isJsonObject()) {
            return new OAuthCredsValidationResult(false, json == null || json.isJsonNull() ? null : json.toString());
        }
        JsonObject object = json.getAsJsonObject();
        String error = text(object, ERROR);
        if (error == null) {
            error = text(object, MESSAGE);
        }
        boolean valid;
        // A primitive flag is read with getAsBoolean, so the string "true" also counts and other
        // non-boolean text reads as false. A null or object under valid falls through to the error
        // test.
        if (object.has(VALID) && object.get(VALID).isJsonPrimitive()) {
            valid = object.get(VALID).getAsBoolean();
        } else {
            // Only the error key decides here, not message. For example, {"message":"x"} is valid
            // and carries error text x, while {"error":null} is valid with no text.
            valid = !object.has(ERROR) || object.get(ERROR).isJsonNull();
        }
        return new OAuthCredsValidationResult(valid, error);
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Strings and numbers come back as plain text. Objects and arrays come back as their JSON,
        // so {"code":1} stays that exact text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
