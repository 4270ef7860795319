/*
 * Runs one HTTP request off the main thread with OkHttp and hands the body text back on the main
 * thread. The constructor picks the mode: a key/value listener makes doInBackground build a POST
 * form, and a query string makes it a GET. The setters return this, so they chain before execute.
 * onPreExecute may show a progress dialog, which onPostExecute dismisses before it calls the
 * result listener.
 */
package com.galmebex.offer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 以 OkHttp 連線的 AsyncTask：execute 的第一個參數是網址。
 * 有 OnKeyValueHelperListener 時把 key/value 以 POST 表單送出，否則用 GET（字串參數接在網址後）。
 * 結果字串交給 OnPostExecuteListener；連線失敗時結果為 null。
 */
public class OkHttpTaskTools extends AsyncTask<String, Void, String> {

	private Context mContext;
	private OnKeyValueHelperListener onKeyValueHelperListener;
	private OnPostExecuteListener onPostExecuteListener;
	private String query = "";
	private boolean showProgressDialog = false;
	private ProgressDialog progressDialog;

	public OkHttpTaskTools(Context context, OnKeyValueHelperListener onKeyValueHelperListener) {
		mContext = context;
		this.onKeyValueHelperListener = onKeyValueHelperListener;
	}

	public OkHttpTaskTools(Context context, String query) {
		mContext = context;
		this.query = query;
	}

	public OkHttpTaskTools setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
		return this;
	}

	public OkHttpTaskTools setProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showProgressDialog && mContext instanceof Activity) {
			progressDialog = ProgressDialog.show(mContext, "", "載入中...");
		}
	}

	@Override
	protected String doInBackground(String... params) {
		Request.Builder builder = new Request.Builder();
		if (onKeyValueHelperListener != null) {
			String[] keys = onKeyValueHelperListener.onBuildKey();
			String[] values = onKeyValueHelperListener.onBuildValue();
			FormBody.Builder formBody = new FormBody.Builder();
			// Keys and values pair by index; values must have at least as many entries as keys, or
			// the loop throws.
			for (int i = 0; i < keys.length; i++) {
				formBody.add(keys[i], values[i]);
			}
			builder.url(params[0]).post(formBody.build());
		} else {
			// Example: URL U with query "id=3" requests U?id=3, and an empty query requests U
			// itself.
			builder.url(query.length() == 0 ? params[0] : params[0] + "?" + query).get();
		}

		try {
			Response response = new OkHttpClient().newCall(builder.build()).execute();
			// 只收成功的回應
			if (response.isSuccessful()) {
				return response.body().string();
			}
			// A non-2xx response is closed and falls through to null, the same result as a network
			// failure.
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// progressDialog is only set when mContext is an Activity, so the cast holds; a finishing
		// Activity is left alone.
		if (progressDialog != null && progressDialog.isShowing() && !((Activity) mContext).isFinishing()) {
			progressDialog.dismiss();
		}
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onCustomPostExecute(result);
		}
	}

	public interface OnKeyValueHelperListener {
		String[] onBuildKey();

		String[] onBuildValue();
	}

	public interface OnPostExecuteListener {
		void onCustomPostExecute(String result);
	}
}
