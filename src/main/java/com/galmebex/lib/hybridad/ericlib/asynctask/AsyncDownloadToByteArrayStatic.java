/*
 * Downloads one URL on an AsyncTask worker thread into a single byte array. doInBackground reads
 * the response in 4096-byte chunks and publishes percentage progress when the length is known. It
 * then joins the chunks and passes them to onGotFinalByteData, which subclasses override. The
 * returned result carries only a status code and error text. A partial wake lock is acquired in
 * onPreExecute and released in onPostExecute or onCancelled. The context is held weakly so the
 * task does not keep it alive.
 */
package com.galmebex.lib.hybridad.ericlib.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import com.galmebex.lib.hybridad.ericlib.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

//
//Suggest to set Content-Length field in your server header field.
//
public class AsyncDownloadToByteArrayStatic<C extends Context> extends AsyncTask<String, Integer, AsyncDownloadToByteArrayStatic<C>.AsyncDownloadToByteArrayResult>
{
	private static final int LEN_4096 = 4096; //4 * 1024
	private static final int PROGRESS_MAX = 100;

	public static final int RESULT_CANCEL = 0; //background task is cancelled.
	public static final int RESULT_FAIL = -1; //background task is not cancelled and HTTP connection has problem.
	public static final int RESULT_SUCCESS = 1; //background task is not cancelled and got the byte array

	/**
	 * The context may be cleared by the time onPreExecute runs, in which case no wake lock is
	 * taken.
	 */
	protected final WeakReference<C> mCRef;

	private PowerManager.WakeLock mWakeLock;

	public class AsyncDownloadToByteArrayResult
	{
		public AsyncDownloadToByteArrayResult(int result, String errMsg)
		{
			this.result = result;
			this.errMsg = errMsg;
		}

		public int result;
		public String errMsg;
	}

	public AsyncDownloadToByteArrayStatic(C c)
	{
		mCRef = new WeakReference<C>(c);
	}

	protected boolean mIsDebug = false;
	protected String mURL;
	protected long mTestDelay = 0;

	/**
	 * Returns false only when the thread pool rejects the task; on older platforms execute() is
	 * used and true is returned.
	 */
	public boolean executeParalleled(String... params)//Concurrency. API Level >= 11
	{
		if(Build.VERSION.SDK_INT >= 11)
		{
			try{ executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params); }
			catch(RejectedExecutionException e){ Utility.logE("executeParalleled(): e = " + e); return false; }
		}
		else
			execute(params);
		return true;
	}

	@Override
	protected AsyncDownloadToByteArrayStatic<C>.AsyncDownloadToByteArrayResult doInBackground(String... params)
	{
		AsyncDownloadToByteArrayResult result = null;
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		byte[] finalByteData;
		try
		{
			// Only the first parameter is used as the URL; any extra parameters are ignored.
			mURL = params[0];
			if(mIsDebug)
				Utility.logD("doInBackground(): mURL = " + mURL);

			URL url = new URL(Utility.encodeURLSpace(params[0]));
			conn = (HttpURLConnection)url.openConnection();

			final int respCode = conn.getResponseCode();
			// Any status other than 200 ends the task with RESULT_FAIL, using the server's status
			// line as the message.
			if(respCode != HttpURLConnection.HTTP_OK)
			{
				String msg = "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
				result = new AsyncDownloadToByteArrayResult(RESULT_FAIL, msg);
				return result;
			}

			int contLength = conn.getContentLength();
			inputStream = conn.getInputStream();
			List<PrvData> dataList = new ArrayList<PrvData>();
			int sumOfCount = 0;
			// Each read fills a fresh 4096-byte buffer. Cancellation is checked only after a read
			// returns data, so a cancel waits for the next chunk.
			for(; ;)
			{
				PrvData data = new PrvData();
				data.count = inputStream.read(data.data);
				if(data.count == -1)
					break;
				else if(isCancelled())
				{
					inputStream.close();
					result = new AsyncDownloadToByteArrayResult(RESULT_CANCEL, "");
					return result;
				}
				sumOfCount += data.count;
				dataList.add(data);
				// Progress is sent only when the server sends Content-Length, for example 2048 of
				// 8192 bytes gives 2048 * 100 / 8192 = 25. The product is computed in long
				// arithmetic.
				if(contLength > 0)
					publishProgress((int)((long)sumOfCount * PROGRESS_MAX / contLength));
			}
			// The chunks are copied in order into an array sized to the bytes actually read, so
			// the result is correct even without a Content-Length.
			finalByteData = new byte[sumOfCount];
			int tmpCnt = 0;
			for(PrvData data : dataList)
				for(int j = 0; j < data.count; ++j)
					finalByteData[tmpCnt++] = data.data[j];
		}
		catch(Exception e)
		{
			// Any failure here, such as a bad URL or a read error, returns RESULT_FAIL with the
			// exception text, and onGotFinalByteData is not called.
			result = new AsyncDownloadToByteArrayResult(RESULT_FAIL, e.toString());
			return result;
		}
		finally
		{
			if(inputStream != null)
			{
				try{ inputStream.close(); }
				catch(IOException e){}
			}
			if(conn != null)
				conn.disconnect();
		}

		if(mTestDelay > 0)
		{
			try{ Thread.sleep(mTestDelay); }
			catch(InterruptedException e){}
		}

		// Runs on the worker thread, before the success result reaches onPostExecute.
		onGotFinalByteData(finalByteData);
		result = new AsyncDownloadToByteArrayResult(RESULT_SUCCESS, "");
		return result;
	}

	protected void onGotFinalByteData(byte[] finalByteData)
	{

	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		C c = mCRef.get();
		if(c != null)
		{
			PowerManager powerManager = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
			// The wake lock is tagged with the runtime class name, so each subclass gets its own
			// tag.
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPostExecute(AsyncDownloadToByteArrayResult result)
	{
		if(mWakeLock != null)
			mWakeLock.release();
	}

	@Override
	protected void onCancelled()
	{
		if(mWakeLock != null)
			mWakeLock.release();
	}

	public AsyncDownloadToByteArrayStatic<C> setIsDebug(boolean isDebug)
	{
		mIsDebug = isDebug;
		return this;
	}

	public AsyncDownloadToByteArrayStatic<C> setTestDelay(long testDelay)
	{
		mTestDelay = testDelay;
		return this;
	}

	private class PrvData
	{
		int count = 0;
		byte[] data = new byte[LEN_4096];
	}
}
