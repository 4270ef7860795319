/*
 * Wraps one URL string in a package-private field for request tasks.
 */
package com.galmebex.lib.hybridad.ericlib.asynctask;

public class AsyncHttpRequestPara {

    // Field(s):
    String urlString;

    public AsyncHttpRequestPara(String urlString) {
        this.urlString = urlString;
    }
}
