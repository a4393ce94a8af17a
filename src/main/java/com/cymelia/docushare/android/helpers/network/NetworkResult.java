/*
 * Holds either a response or an error: the constructor used sets isSuccess, and the other field
 * stays null.
 */
package com.cymelia.docushare.android.helpers.network;

public class NetworkResult<R, E extends Exception> {

    /**
     * Null when isSuccess is false.
     */
    public final ResponseResult<R> responseResult;
    public final E error;
    public final boolean isSuccess;

    public NetworkResult(ResponseResult<R> responseResult) {
        this.responseResult = responseResult;
        this.error = null;
        this.isSuccess = true;
    }

    public NetworkResult(E error) {
        this.responseResult = null;
        this.error = error;
        this.isSuccess = false;
    }
}
