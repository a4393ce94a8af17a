package com.dorbevex.android.internal.object;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;

/**
 * The details attached to a log: either a plain string or a map of values. They travel through
 * intents and the "logs" table as JSON text (forStorage), a quoted string or an object, and are
 * read back with buildFromFAJSON.
 */
public class Details {

    private final Object value;

    public Details(String value) {
        this.value = value;
    }

    public Details(Map<String, ?> value) {
        this.value = value == null ? null : new JSONObject(value);
    }

    private Details(JSONObject value) {
        this.value = value;
    }

    /**
     * Returns null for null or unreadable text, so a log without details stays without details.
     * Example: "\"pdf\"" gives string details "pdf", "{\"k\":1}" gives map details.
     */
    public static Details buildFromFAJSON(String json) {
        if (json == null) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(json).nextValue();
            if (parsed instanceof JSONObject) {
                return new Details((JSONObject) parsed);
            }
            return parsed == JSONObject.NULL ? null : new Details(parsed.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the JSON text of the details: a quoted string, an object, or null
     */
    public String forStorage() {
        if (value instanceof JSONObject) {
            return value.toString();
        }
        return value == null ? null : JSONObject.quote((String) value);
    }

    /**
     * @return the value for a JSON document: a String or a JSONObject
     */
    public Object toJsonValue() {
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
