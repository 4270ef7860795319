// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the
// client library needs the Google Play services app). This is a stand-in: Play services always
// count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** SUCCESS 時沒有對話框（null），其他錯誤碼給一個說明錯誤碼的對話框 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.create();
	}
}
