package com.dorbevex.android.internal.network;

/**
 * The HTTP methods the SDK uses; toString gives the name HttpURLConnection expects.
 */
enum HTTPMethod {
    GET,
    POST
}
