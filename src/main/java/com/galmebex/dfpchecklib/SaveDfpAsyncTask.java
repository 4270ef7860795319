/*
 * Downloads text from mDfpUrl on a background thread and saves it as udnDfp.json in the app's
 * external files directory, the file DfpCheck reads. doInBackground returns the body or null.
 * onPostExecute then either writes the file or reports the error, and the AsyncResponse callback
 * receives onSuccess("yes") or onError with a message. The execute parameters are not used; the
 * URL comes from the constructor.
 */
package com.galmebex.dfpchecklib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SaveDfpAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Must be non-null, because every outcome ends in a call on it.
     */
    public AsyncResponse mAsyncResponse = null;
    public String mDfpUrl;
    public Context mContext;
    /**
     * Written on the background thread and read in onPostExecute after that thread finishes.
     */
    private String mErrorMessage = null;
    public SaveDfpAsyncTask(Context _Context, String _DfpUrl, AsyncResponse asyncResponse) {
        mDfpUrl = _DfpUrl;
        mAsyncResponse = asyncResponse;
        mContext =_Context;
    }

    /**
     * Both callbacks run on the UI thread, from onPostExecute.
     */
    public interface AsyncResponse {
        void onSuccess(String output);
        void onError(String output);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mDfpUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            // Both the connect step and each read of the response are bounded to 5 seconds.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            // Only https URLs get the custom socket factory; plain http connections are left as
            // opened.
            if (urlConnection instanceof HttpsURLConnection) {
                SSLSocketFactory sslSocketFactory = createTrustAllSslSocketFactory();
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslSocketFactory);
            }
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder sBuilder = new StringBuilder();
            // readLine drops line terminators, so each line gets "\n" back. A body of {"a":1} with
            // no final newline is returned as {"a":1} plus "\n".
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line + "\n");
            }
            inputStream.close();
            return sBuilder.toString();
        }
        catch (MalformedURLException e) {
            // Errors are recorded here and reported once from onPostExecute on the UI thread.
            mErrorMessage = String.valueOf(e);
            e.printStackTrace();
        }
        catch (IOException e) {
            mErrorMessage = String.valueOf(e);
            e.printStackTrace();
        }
        catch (Exception e) {
            mErrorMessage = String.valueOf(e);
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including after the body string has been built for return.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // A null result makes onPostExecute report the recorded error.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(result != null) {
            SaveJsonData(result);
        }
        else
        {
            // A null result with no recorded message is reported as the text "null".
            mAsyncResponse.onError(mErrorMessage != null ? mErrorMessage : "null");
        }
    }

    public void SaveJsonData(String mJsonResponse){
        try {
            File dir = mContext.getExternalFilesDir(null);
            if (dir == null) {
                mAsyncResponse.onError("External storage unavailable");
                return;
            }
            // FileWriter without append truncates, so each download replaces the whole previous
            // file.
            FileWriter file = new FileWriter(dir.getAbsolutePath()+"/udnDfp.json");
            try {
                file.write(mJsonResponse);
                file.flush();
            } finally {
                file.close();
            }
            // Success is reported only after the write and the close have both completed; a
            // failure in either goes to the catch.
            mAsyncResponse.onSuccess("yes");
        } catch (IOException e) {
            mAsyncResponse.onError(String.valueOf(e));
            e.printStackTrace();
        }
    }

    public SSLSocketFactory createTrustAllSslSocketFactory() throws Exception {
        // A new TLS context is built for every HTTPS download.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers: the platform defaults validate the server chain
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
