/*
 * Runs Facebook sign-in through the SDK's LoginManager and turns the signed-in profile into a
 * MemberData for the member server. startLogin initializes the SDK, registers callbacks on a fresh
 * CallbackManager and opens the login screen, and the host activity must pass that screen's result
 * to onActivityResult for any callback to fire. On success a Graph "me" request fetches the
 * profile, and a background thread maps it with parsePeople and sends it to UdnMemberStorage with
 * source 2. Cancel, error and an empty profile close the progress dialog here; the success path
 * does not close it in this class.
 */
package com.galmebex.member.snslogin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galmebex.member.MemberData;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Lazily created singleton; it keeps the activity passed to the latest getInstance call.
 */
public class FBLogin {
	
	private FragmentActivity mActivity = null;
	
	private static FBLogin mFBLogin = null;
	
	/**
	 * Null until the first startLogin, and replaced by each later one; onActivityResult feeds
	 * results only to the latest manager.
	 */
	private CallbackManager callbackManager = null;
	
	private FBLogin(FragmentActivity mActivity){
		this.mActivity = mActivity;
	}
	
	
	/**
	 * Later calls return the existing instance with their activity stored, as GPlusLogin does.
	 */
	public static FBLogin getInstance(FragmentActivity mActivity){
		if(mFBLogin == null){
			mFBLogin = new FBLogin(mActivity);
		}
		mFBLogin.mActivity = mActivity;
		
		return mFBLogin;
	}
	
	public void startLogin(FragmentActivity mActivity){
		
		// The SDK has to be initialized before CallbackManager or LoginManager is used.
		FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		((MainActivity) mActivity).showProgressDialog();
		// LoginManager is a process-wide singleton, so the callbacks are tied to the new
		// callbackManager, which receives the login screen's result.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// 登入成功後向 Graph API 取會員資料
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(final JSONObject object, GraphResponse response) {
						// The Graph callback gives a null object when the request fails, so the
						// dialog is closed and nothing is sent.
						if (object == null) {
							((MainActivity) mActivity).closeProgressDialog();
							return;
						}
						// 會員資料要送到會員伺服器，網路動作不能在主執行緒
						new Thread(new Runnable() {
							public void run() {
								// parsePeople also runs on this thread, so its SharedPreferences
								// write happens off the main thread too.
								UdnMemberStorage.sendToUdnMemberServer(mActivity, mActivity.getApplicationContext(), 2, parsePeople(object));
							}
						}).start();
					}
				});
				Bundle parameters = new Bundle();
				// Limits the reply to these keys; parsePeople reads them with optString, so an
				// absent key becomes an empty string.
				parameters.putString("fields", "id,name,email,gender,birthday,link,location");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				((MainActivity) mActivity).closeProgressDialog();
			}

			@Override
			public void onError(FacebookException error) {
				error.printStackTrace();
				((MainActivity) mActivity).closeProgressDialog();
			}
		});
		// Email, birthday and location are only returned when the matching permission is granted,
		// so the requested permissions must stay in step with the fields asked for above.
		LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email", "user_birthday", "user_location"));
	}
	
	/** Facebook 登入畫面的結果 (由 MainActivity.onActivityResult 交回) */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before any startLogin are ignored.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	private MemberData parsePeople(JSONObject people_obj) {
		MemberData mMemberData = new MemberData();
		String id = people_obj.optString("id");
		mMemberData.setFrom("2");
		mMemberData.setAccount(id);
		mMemberData.setUID(id);
		SharedPreferences sp = mActivity.getSharedPreferences("SNS_ids", Context.MODE_PRIVATE);
		// Saved under the same "SNS_ids" file the other login classes use, with its own key.
		sp.edit().putString("FB_ID", id).apply();
		mMemberData.setName(people_obj.optString("name"));
		mMemberData.setEmail(people_obj.optString("email"));
		mMemberData.setGender(people_obj.optString("gender"));
		mMemberData.setLink(people_obj.optString("link"));
		// 頭像網址：UdnMemberStorage 會加上 ?redirect=0... 向 Graph API 取得圖片位址
		mMemberData.setImage("https://graph.facebook.com/" + id + "/picture");
		// Facebook 的生日是 MM/dd/yyyy，與 Google+ 一樣存成 yyyyMMdd
		String birthday = people_obj.optString("birthday");
		// Only a full ten-character MM/dd/yyyy value is converted: "ab/cd/efgh" becomes "efgh" +
		// "ab" + "cd" = "efghabcd". Shorter values, such as a birthday without the year, leave the
		// birthday unset.
		if (birthday.length() == 10) {
			mMemberData.setBirthday(birthday.substring(6) + birthday.substring(0, 2) + birthday.substring(3, 5));
		}
		// optJSONObject returns null when location is missing or not an object, so location stays
		// unset.
		JSONObject location = people_obj.optJSONObject("location");
		if (location != null) {
			mMemberData.setLocation(location.optString("name"));
		}
		return mMemberData;
	}
	

}
