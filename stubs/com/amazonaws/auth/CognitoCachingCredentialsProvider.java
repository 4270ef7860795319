// Stand-in for the AWS Mobile SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider
// (aws-android-sdk-core; Amazon Cognito is outside). This is a stand-in: the identity id is made
// on the device once per identity pool and cached in the app's preferences, as the real provider
// caches the id Cognito gives.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoCachingCredentialsProvider {

	private final SharedPreferences prefs;
	private final String identityPoolId;
	private final Regions region;

	public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
		this.prefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
		this.identityPoolId = identityPoolId;
		this.region = region;
	}

	public synchronized String getIdentityId() {
		String key = identityPoolId + ".identityId";
		String id = prefs.getString(key, null);
		if (id == null) {
			id = region.getName() + ":" + UUID.randomUUID();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
