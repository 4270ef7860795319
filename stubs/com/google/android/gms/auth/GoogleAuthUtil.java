// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (the auth client
// library needs the Google Play services app, and the sign-in service is outside). This is a
// stand-in: it gives a token for a Google account on the device ("standin." + account name, so the
// backend stand-in can tell whose profile to answer); an account not on the device is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "standin." + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
