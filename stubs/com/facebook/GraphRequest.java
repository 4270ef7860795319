// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest (the Graph API service is
// outside). This is a stand-in: the "me" request answers, on the main looper, the profile of the
// stand-in account that LoginManager signs in (the fields the app reads), whatever fields are
// asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				if (accessToken != null && accessToken.getUserId().equals(LoginManager.STANDIN_USER_ID)) {
					try {
						me = new JSONObject()
								.put("id", LoginManager.STANDIN_USER_ID)
								.put("name", "臉書測試會員")
								.put("email", "fb.member@example.com")
								.put("gender", "female")
								.put("birthday", "05/12/1990")
								.put("link", "https://www.facebook.com/app_scoped_user_id/" + LoginManager.STANDIN_USER_ID + "/")
								.put("location", new JSONObject().put("id", "110765362279102").put("name", "Taipei, Taiwan"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}
}
