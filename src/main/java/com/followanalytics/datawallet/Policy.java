package com.followanalytics.datawallet;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data wallet policy: the JSON document the server (or the default policy file) gives, with its
 * "version". toString gives the JSON text that the "data_wallet" table stores.
 */
public class Policy {

    /**
     * The policy in force before any other is known.
     */
    public static final Policy VERSION_ZERO =
            new Policy("0", new JSONObject(Collections.singletonMap("version", "0")));

    private final String version;
    private final JSONObject json;

    private Policy(String version, JSONObject json) {
        this.version = version;
        this.json = json;
    }

    /**
     * @throws JSONException when the document has no "version"
     */
    public static Policy fromJson(JSONObject json) throws JSONException {
        return new Policy(json.getString("version"), json);
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
