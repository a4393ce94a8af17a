package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.object.Log;

import java.util.List;

/**
 * The SDK's server requests for callers outside this package. Each sends its HTTPMessage through
 * HTTPRequest.send, which retries; null means every attempt failed.
 */
public final class Requests {

    private Requests() {
    }

    public static HTTPResponse campaigns() {
        return HTTPRequest.send(new HTTPCampaign());
    }

    public static HTTPResponse dataWalletPolicy(String policyVersion) {
        return HTTPRequest.send(new HTTPDataWallet.RetrievePolicy(policyVersion));
    }

    public static HTTPResponse pushSettings() {
        return HTTPRequest.send(new HTTPPushNotification());
    }

    public static HTTPResponse gdpr(GDPR gdpr) {
        return HTTPRequest.send(new HTTPGDPR(gdpr));
    }

    public static HTTPResponse logs(List<Log> logs) {
        return HTTPRequest.send(new HTTPLogs(logs));
    }
}
