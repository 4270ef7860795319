/*
 * Signs in with a Google account on the device and turns its Google+ profile into a MemberData for
 * the member server. A token for the plus.login scope is fetched with GoogleAuthUtil, the people
 * "me" endpoint is read over HTTPS, and parsePeople maps the JSON with source "3", getting the
 * email with a second token for the userinfo.email scope. The account is picked either by index
 * into getAccountNames or by name, and each startLogin works on its own thread and hands
 * UdnMemberStorage the result, which is null when any step failed. When a token needs the user's
 * consent, the consent screen is started with request code 0, and onActivityResult retries with
 * the account remembered in user_selectID or selectedAccountName.
 */
package com.galmebex.member.snslogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galmebex.member.MemberData;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GPlusLogin{
	/**
	 * The "oauth2:" prefix marks the string for GoogleAuthUtil.getToken as an OAuth 2.0 scope.
	 */
	private static final String PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	private static final String PLUS_SCOPE_email = "oauth2:https://www.googleapis.com/auth/userinfo.email";
	private static final String API_BASE_URL = "https://www.googleapis.com/plus/v1/people";
	private FragmentActivity mActivity = null;
	private static GPlusLogin mGPlusLogin = null;
	
	/**
	 * Static, so the index chosen by the last index-based login survives the consent round trip
	 * and is reused by OnActivityLogin.
	 */
	public static int user_selectID = 0;

	/**
	 * Passed by the name-based startLogin, where the account name is non-null, so
	 * getAccessEmailToken does not read it.
	 */
	int selected = 0;
	// The account of the last login by name; null after an index-based one.
	private String selectedAccountName = null;
	
	
	private GPlusLogin(FragmentActivity mActivity) {
		this.mActivity = mActivity;
	}
	
	public static GPlusLogin getInstance(FragmentActivity mActivity) {
		if (mGPlusLogin == null) {
			mGPlusLogin = new GPlusLogin(mActivity);
		}
		mGPlusLogin.mActivity = mActivity;
		return mGPlusLogin;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// -1 is Activity.RESULT_OK; a cancelled consent screen does not retry.
			if (resultCode == -1) {
				// Retries with the account of the last login: its name, or else user_selectID.
				if (selectedAccountName != null) mGPlusLogin.startLogin(mActivity, selectedAccountName);
				else mGPlusLogin.startLogin(mActivity, user_selectID);
			}
			break;
		}
	}
	
	/**
	 * The indices passed to startLogin and getAccessToken refer to this array's order, which is
	 * read from AccountManager on every call.
	 */
	public String[] getAccountNames() {
		AccountManager mAccountManager = AccountManager.get(mActivity);
		Account[] accounts = mAccountManager.getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}
	
	private String getAccessToken(int selected) throws UserRecoverableAuthException, IOException, GoogleAuthException {
		
		String[] account_name = getAccountNames();
		
		// selected must be a valid index into the array read just above.
		String token = GoogleAuthUtil.getToken(mActivity, account_name[selected], PLUS_SCOPE);
		return token;
	}
	
	private String getAccessEmailToken(int selected, String accountName) throws UserRecoverableAuthException,
			IOException, GoogleAuthException {
		
		String token = null;
		
		// A name takes precedence over the index; the index is used only when no name was given.
		if(accountName != null){
			token = GoogleAuthUtil.getToken(mActivity, accountName, PLUS_SCOPE_email);
		} else {
			String[] account_name = getAccountNames();
			token = GoogleAuthUtil.getToken(mActivity, account_name[selected], PLUS_SCOPE_email);
		}
		return token;
	}

	/**
	 * All chunks are collected before decoding, so a multi-byte UTF-8 character split across two
	 * 2048-byte reads still decodes correctly.
	 */
	private static String readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = new byte[2048];
		int len = 0;
		while ((len = is.read(data, 0, data.length)) >= 0) {
			bos.write(data, 0, len);
		}
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * Returns an empty string for any status other than 200; parsePeople cannot parse that and
	 * returns null.
	 */
	private String LinkGPlusApi(String api_url, int account_select) throws IOException, GoogleAuthException {
		
		String s = "";
		String token = getAccessToken(account_select);
		URL url = new URL(api_url + "?access_token=" + token);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setRequestProperty("accept-charset", "UTF-8");
		if (con.getResponseCode() == 200) {
			InputStream is = con.getInputStream();
			s = readResponse(is);
			is.close();
		}
		return s;
		
	}
	
	/**
	 * Same request as above, but with a token already fetched by account name.
	 */
	private String LinkGPlusApi(String api_url, String token) throws IOException, GoogleAuthException {
		
		String s = "";
		URL url = new URL(api_url + "?access_token=" + token);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setRequestProperty("accept-charset", "UTF-8");
		if (con.getResponseCode() == 200) {
			InputStream is = con.getInputStream();
			s = readResponse(is);
			is.close();
		}
		return s;
		
	}
	
	/**
	 * Uses a separate token for the email scope on the same endpoint; returns an empty string when
	 * the status is not 200.
	 */
	private String getUserEmail(String api_url, int selected, String accountName) throws IOException,
			GoogleAuthException, JSONException, NullPointerException {
		
		String s = "";
		String token_email = getAccessEmailToken(selected, accountName);
		URL url_email = new URL(api_url + "?access_token=" + token_email);
		HttpsURLConnection con_email = (HttpsURLConnection) url_email.openConnection();
		con_email.setRequestProperty("accept-charset", "UTF-8");
		if (con_email.getResponseCode() == 200) {
			InputStream is_email = con_email.getInputStream();
			String response_email = readResponse(is_email);
			JSONObject people_emailObject = new JSONObject(response_email);
			is_email.close();
			// Only the first entry of "emails" is read; a missing or empty array throws
			// JSONException, which parsePeople catches and treats as a failed lookup.
			s = people_emailObject.getJSONArray("emails").getJSONObject(0).getString("value");
		}
		return s;
		
	}
	
	private MemberData parsePeople(String json_people, int selected, String accountName) {
		JSONObject people_obj;
		MemberData mMemberData = new MemberData();
		try {
			//people
			people_obj = new JSONObject(json_people);
			// "3" matches the source code 3 passed to sendToUdnMemberServer.
			mMemberData.setFrom("3");			
			// getString throws JSONException on a missing key, so a profile lacking id,
			// displayName, gender, image.url or url makes the whole result null.
			mMemberData.setAccount(people_obj.getString("id"));
			mMemberData.setUID(people_obj.getString("id"));
			Log.d("googleID", "googleID:"+people_obj.getString("id"));
			SharedPreferences sp = mActivity.getSharedPreferences("SNS_ids", Context.MODE_PRIVATE);
			sp.edit().putString("GPLUS_ID", people_obj.getString("id")).apply();
			
			mMemberData.setName(people_obj.getString("displayName"));
			mMemberData.setGender(people_obj.getString("gender"));
			mMemberData.setImage(people_obj.getJSONObject("image").getString("url"));
			mMemberData.setLink(people_obj.getString("url"));
			// Birthday is optional; removing the dashes turns "abcd-ef-gh" into "abcdefgh", the
			// same form FBLogin produces.
			if(people_obj.has("birthday")){
				mMemberData.setBirthday(people_obj.getString("birthday").replaceAll("-", ""));
			}
			// The email is fetched after the profile fields, so a failure here also drops the
			// whole member.
			mMemberData.setEmail(getUserEmail(API_BASE_URL + "/me", selected, accountName));
			//placeslived
			try{
				// Location is optional: the inner catch leaves it unset when placesLived is
				// missing or empty, without failing the profile.
				mMemberData.setLocation(people_obj.getJSONArray("placesLived").getJSONObject(0).getString("value"));
			}catch(JSONException e){
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (UserRecoverableAuthException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (GoogleAuthException e) {
			e.printStackTrace();
			return null;
		}
		return mMemberData;
	}
	
	private MemberData getPeople(String user_id, int account_select) throws IOException, GoogleAuthException {
		MemberData mMemberData = null;
		String api_url =  API_BASE_URL + "/me";
		if (user_id != "") {
			api_url =  API_BASE_URL + "/" + user_id;
		}
		// The profile token is requested for account_select, the same account used for the email
		// token below.
		String json_people = LinkGPlusApi(api_url, account_select);
		// Passes account_select, so the email token is requested for the same account as the
		// profile.
		mMemberData = parsePeople(json_people, account_select, null);
		return mMemberData;
	}
	
	public void startLogin(final FragmentActivity mActivity, final int account_select) {
		// Cleared so that a consent retry from onActivityResult goes by index.
		selectedAccountName = null;
		// GoogleAuthUtil.getToken and the HTTPS calls must not run on the main thread, so the work
		// is done on a new thread.
		new Thread(new Runnable() {
			public void run() {
				((MainActivity) mActivity).showProgressDialog();
				MemberData mMemberData = null;
				try {
					// Stored before the request so that a consent retry or OnActivityLogin uses
					// the same index.
					user_selectID = account_select;
					mMemberData = getPeople("", account_select);
				} catch (UserRecoverableAuthException e) {
					// Request code 0 is the one onActivityResult matches. The progress dialog is
					// closed here because the retry opens its own, and execution then goes on to
					// the send below with mMemberData still null.
					mActivity.startActivityForResult(e.getIntent(), 0);
					((MainActivity) mActivity).closeProgressDialog();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				}
				// Reached on every path, with null when the token, request or parsing failed.
				UdnMemberStorage.sendToUdnMemberServer(mActivity, mActivity.getApplicationContext(), 3, mMemberData);
			}
		}).start();
	}
	
	public void startLogin(final FragmentActivity mActivity, final String Account_name) {
		// Remembered so that onActivityResult retries with this account by name.
		selectedAccountName = Account_name;
		new Thread(new Runnable() {
			public void run() {
				((MainActivity) mActivity).showProgressDialog();
				MemberData mMemberData = null;
				try {
					
					// The token comes straight from the account name, so getAccountNames and the
					// index are not used on this path.
					String token = GoogleAuthUtil.getToken(mActivity, Account_name, PLUS_SCOPE);
					String api_url =  API_BASE_URL + "/me";
					String json_people = LinkGPlusApi(api_url, token);
					mMemberData = parsePeople(json_people, selected, Account_name);
					
				} catch (UserRecoverableAuthException e) {
					mActivity.startActivityForResult(e.getIntent(), 0);
					((MainActivity) mActivity).closeProgressDialog();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				}
				UdnMemberStorage.sendToUdnMemberServer(mActivity, mActivity.getApplicationContext(), 3, mMemberData);
			}
		}).start();
	}
	
	/**
	 * Repeats the index-based login with the stored user_selectID; unlike startLogin, it leaves
	 * selectedAccountName unchanged.
	 */
	public void OnActivityLogin(){
		new Thread(new Runnable() {
			public void run() {
				((MainActivity) mActivity).showProgressDialog();
				MemberData mMemberData = null;
				try {
					mMemberData = getPeople("", user_selectID);
				} catch (UserRecoverableAuthException e) {
					mActivity.startActivityForResult(e.getIntent(), 0);
					((MainActivity) mActivity).closeProgressDialog();
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				}
				UdnMemberStorage.sendToUdnMemberServer(mActivity, mActivity.getApplicationContext(), 3, mMemberData);
			}
		}).start();
	}
	
}
