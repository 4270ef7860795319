/*
 * Performs one HTTP GET on an AsyncTask worker thread and returns the body as a string in an
 * AsyncHttpRequestResult. The caller passes exactly one AsyncHttpRequestPara. onPreExecute may
 * show a ProgressDialog on the weakly held context. doInBackground opens the connection, lets
 * subclasses adjust it through onConnectionOpened, follows one Location header and reads the body.
 * onPostExecute or onCancelled dismisses the dialog. Failures leave isSuccess false and put the
 * reason in errMsg.
 */
package com.galmebex.lib.hybridad.ericlib.asynctask;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.ericlib.Utility;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncHttpGetStatic<C extends Context> extends AsyncTask<AsyncHttpRequestPara, Void, AsyncHttpRequestResult>
{
	private boolean mIsDebug = false;
	private boolean mLogError = true;
	/**
	 * Kept for subclasses to tell requests apart; this class never reads it.
	 */
	protected final int mRequestCode;
	protected final WeakReference<C> mCRef;
	private final boolean mShowProg;
	private final String mProgMsg;
	protected String mURL;
	private ProgressDialog mProg;
	private long mTestDelay = 0;

	public AsyncHttpGetStatic(C iContext){ this(0, iContext, false, null); }
	public AsyncHttpGetStatic(int iRequestCode, C iContext){ this(iRequestCode, iContext, false, null); }

	public AsyncHttpGetStatic(int iRequestCode, C iContext, boolean iIsShowProg)
	{
		this(iRequestCode, iContext, iIsShowProg, null);
	}

	public AsyncHttpGetStatic(int iRequestCode, C iContext, boolean iIsShowProg, String iProgMsg)
	{
		mRequestCode = iRequestCode;
		mCRef = new WeakReference<C>(iContext);
		mShowProg = iIsShowProg;
		mProgMsg = iProgMsg;
	}

	@SuppressLint("ObsoleteSdkInt")
	public void executeParalleled(AsyncHttpRequestPara... params)//Concurrency. API Level >= 11
	{
		if(Build.VERSION.SDK_INT >= 11)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			execute(params);
	}

	@Override
	protected AsyncHttpRequestResult doInBackground(AsyncHttpRequestPara... params)
	{
		AsyncHttpRequestResult result = new AsyncHttpRequestResult(false);
		// Anything other than a single parameter fails before any connection is made.
		if(params == null || params.length != 1)
		{
			result.errMsg = "doInBackground(): Argument error.";
			return result;
		}
		mURL = params[0].urlString;
		if(mIsDebug)
			Utility.logD("doInBackground(): mURL = " + mURL);
		URL url = null;
		try
		{
			url = new URL(params[0].urlString);
		}
		catch(MalformedURLException e)
		{
			result.errMsg = "doInBackground(): " + e.toString();
			return result;
		}
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)url.openConnection();
			// Subclasses must set request headers here, because reading the Location header on the
			// next line sends the request.
			onConnectionOpened(conn);

			String redirect = conn.getHeaderField("Location");
			// Only one Location header is followed, and the new connection is opened without
			// calling onConnectionOpened again.
			if(redirect != null)
			{
				URL new_url = new URL(redirect);
				conn.disconnect();
				conn = (HttpURLConnection)new_url.openConnection();
			}
			if(mIsDebug)
				Utility.logD("doInBackground(): conn.getResponseCode() = " + conn.getResponseCode());
			result.content = Utility.inputStreamToString(conn.getInputStream());
			// An exception thrown before this line leaves the disconnect to the finally block.
			conn.disconnect();
		}
		catch(IOException e)
		{
			C c = mCRef.get();
			if(c != null)
			{
				// When Utility.checkNetworkStatus returns false, the localized no_internet string
				// replaces the exception text; without a live context the exception text is kept.
				if(Utility.checkNetworkStatus(c))
					result.errMsg = "doInBackground(): " + e.toString();
				else
					result.errMsg = c.getString(R.string.no_internet);
			}
			else
				result.errMsg = "doInBackground(): " + e.toString();
			return result;
		}
		catch(Exception e)
		{
			// Exceptions other than I/O ones get the same message handling and also become a
			// failed result.
			C c = mCRef.get();
			if(c != null)
			{
				if(Utility.checkNetworkStatus(c))
					result.errMsg = "doInBackground(): " + e.toString();
				else
					result.errMsg = c.getString(R.string.no_internet);
			}
			else
				result.errMsg = "doInBackground(): " + e.toString();
			return result;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
		if(mTestDelay > 0)
		{
			try{ Thread.sleep(mTestDelay); }
			catch(InterruptedException e){}
		}
		// Reached only after the body was read, and the test delay, if any, runs before success is
		// set.
		result.isSuccess = true;
		return result;
	}

	@Override
	protected void onCancelled(AsyncHttpRequestResult result)
	{
		if(mProg != null)
			mProg.dismiss();
	}

	protected void onConnectionOpened(HttpURLConnection iConn)
	{
		return;
	}

	@Override
	protected void onPostExecute(AsyncHttpRequestResult result)
	{
		if(mProg != null)
			mProg.dismiss();
		// Failures are logged unless setLogError(false) was called; a cancelled task skips this
		// because onCancelled runs instead.
		if(!result.isSuccess && mLogError)
			Utility.logE("AsyncHttpGet.onPostExecute(): " + mURL + " : " + result.errMsg);
	}

	@Override
	protected void onPreExecute()
	{
		C c = mCRef.get();
		// The dialog is shown only when it was requested at construction and the context is still
		// reachable.
		if(c != null && mShowProg)
		{
			mProg = new ProgressDialog(c);
			if(mProgMsg != null)
				mProg.setMessage(mProgMsg);
			mProg.show();
		}
	}

	public AsyncHttpGetStatic<C> setIsDebug(boolean isDebug)
	{
		mIsDebug = isDebug;
		return this;
	}

	public AsyncHttpGetStatic<C> setLogError(boolean isLogError)
	{
		mLogError = isLogError;
		return this;
	}

	public AsyncHttpGetStatic<C> setTestDelay(long testDelay)
	{
		mTestDelay = testDelay;
		return this;
	}
}
