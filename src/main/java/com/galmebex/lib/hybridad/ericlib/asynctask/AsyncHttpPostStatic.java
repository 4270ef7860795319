/*
 * Runs one HTTP POST on a background thread and reports the outcome as an AsyncHttpRequestResult.
 * onPreExecute may show a ProgressDialog. doInBackground opens the connection, lets subclasses
 * adjust it through onConnectionOpened, streams the body as UTF-8 and reads the whole response.
 * onPostExecute or onCancelled then dismiss the dialog. The fluent setters must be called before
 * the task starts.
 */
package com.galmebex.lib.hybridad.ericlib.asynctask;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.ericlib.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncHttpPostStatic<C extends Context> extends AsyncTask<AsyncHttpPostStatic.AsyncHttpPostPara, Void, AsyncHttpRequestResult> {

    // Field(s):

    protected boolean mIsDebug = false;
    protected boolean mLogError = true;
    /**
     * Milliseconds to sleep after a successful request; 0 or less skips the sleep, and failed
     * requests never reach it.
     */
    protected long mTestDelay = 0;

    // Active Data
    protected String mURL;

    // Reference
    protected final WeakReference<C> mCRef;

    // Misc.
    protected final boolean mShowProg;
    protected final int mRequestCode;
    protected final String mProgMsg;

    // Instances
    protected ProgressDialog mProg;

    public AsyncHttpPostStatic(int requestCode, C c) {
        this(requestCode, c, false, null);
    }

    public AsyncHttpPostStatic(int requestCode, C c, boolean showProg) {
        this(requestCode, c, showProg, null);
    }

    public AsyncHttpPostStatic(int requestCode, C c, boolean showProg, String progMsg) {
        mRequestCode = requestCode;
        mCRef = new WeakReference<C>(c);
        mShowProg = showProg;
        mProgMsg = progMsg;
    }

    public AsyncHttpPostStatic(C c) {
        this(0, c);
    }

    @Override
    protected AsyncHttpRequestResult doInBackground(AsyncHttpPostPara... datas) {
        // Starts as a failure, so every early return reports isSuccess false; only the end of the
        // successful path flips it.
        AsyncHttpRequestResult result = new AsyncHttpRequestResult(false);
        OutputStreamWriter  osw = null;
        OutputStream os;
        URL url;
        HttpURLConnection conn = null;

        if (datas == null || datas.length != 1) {
            result.errMsg = "doInBackground(): Argument error.";
            return result;
        }

        mURL = datas[0].urlString;
        if (mIsDebug) Utility.logD("doInBackground(): mURL = " + mURL);

        try {
            url = new URL(datas[0].urlString);
        } catch (MalformedURLException e) {
            result.errMsg = "doInBackground(): " + e.toString();
            return result;
        }

        try {
            conn = (HttpURLConnection) url.openConnection();
            // Runs before setDoOutput and before any bytes are sent, so a subclass can still set
            // headers or timeouts there.
            onConnectionOpened(conn);
            conn.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // fixed Content-Length header.
            conn.setChunkedStreamingMode(0);
            os = new BufferedOutputStream(conn.getOutputStream());
            osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(datas[0].content);
            osw.flush();
            // HttpURLConnection throws IOException here for an error status, so such responses end
            // in the catch branch rather than as content.
            result.content = Utility.inputStreamToString(conn.getInputStream());
            conn.disconnect();
        } catch (IOException e) {
            C context = mCRef.get();
            if (context != null) {
                // With a live context, a device with no network gets the localized no_internet
                // string, and any other I/O error gets its exception text.
                if (Utility.checkNetworkStatus(context)) {
                    result.errMsg = "doInBackground(): " + e.toString();
                } else {
                    result.errMsg = context.getString(R.string.no_internet);
                }
            } else {
                result.errMsg = "doInBackground(): " + e.toString();
            }
            return result;
        } finally {
            // The finally block runs on every exit path, including the return inside the catch, so
            // the writer and the connection are released either way.
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (mTestDelay > 0) {
            try {
                Thread.sleep(mTestDelay);
            } catch (InterruptedException e) {}
        }

        result.isSuccess = true;
        return result;
    }

    /**
     * On API 11 and above plain execute() runs tasks one at a time, so the thread-pool executor is
     * used to let several requests run concurrently.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeParalleled(AsyncHttpPostPara... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    @Override
    protected void onCancelled(AsyncHttpRequestResult result) {
        if (mProg != null) {
            mProg.dismiss();
        }
    }

    protected void onConnectionOpened(HttpURLConnection conn) {}

    /**
     * Subclasses that override this should call super so the dialog is dismissed and failures are
     * logged.
     */
    @Override
    protected void onPostExecute(AsyncHttpRequestResult result) {
        if (mProg != null) {
            mProg.dismiss();
        }
        if (!result.isSuccess && mLogError) {
            Utility.logE("AsyncHttpPost.onPostExecute(): " + mURL + " : " + result.errMsg);
        }
    }

    @Override
    protected void onPreExecute() {
        C c = mCRef.get();
        // No dialog is shown when the context has already been collected, leaving mProg null so
        // both dismiss calls are skipped.
        if (c != null && mShowProg) {
            mProg = new ProgressDialog(c);
            if (mProgMsg != null) {
                mProg.setMessage(mProgMsg);
            }
            mProg.show();
        }
    }

    public AsyncHttpPostStatic<C> setIsDebug(boolean isDebug) {
        mIsDebug = isDebug;
        return this;
    }

    public AsyncHttpPostStatic<C> setLogError(boolean logError) {
        mLogError = logError;
        return this;
    }

    public AsyncHttpPostStatic<C> setTestDelay(long testDelay) {
        mTestDelay = testDelay;
        return this;
    }

    public static class AsyncHttpPostPara {
        private String urlString;
        private String content;

        public AsyncHttpPostPara(String urlString, String content) {
            this.urlString = urlString;
            this.content = content;
        }
    }
}
