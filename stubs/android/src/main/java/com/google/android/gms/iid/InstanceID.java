/*
 * Stand-in for Google Play services' instance ID (com.google.android.gms:play-services-iid, which
 * no registry serves): only what the app calls. There is no Play services token store on this
 * machine, so there is never a token to delete and deleteToken returns at once.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
    }
}
