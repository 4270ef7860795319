/*
 * Mutable request outcome: success flag, error text on failure, response body on success.
 */
package com.galmebex.lib.hybridad.ericlib.asynctask;

public class AsyncHttpRequestResult {

    // Field(s):
    public boolean isSuccess;
    public String errMsg;
    public String content;

    public AsyncHttpRequestResult(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
