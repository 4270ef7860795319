/*
 * Logs in to the member service with an email and password. startLogin builds a JSON body with the
 * email, the password and a fixed site name, and a background thread posts it over HTTPS with
 * sendRequest and parses the JSON reply. On status "000" the email is saved in SharedPreferences
 * and a MemberData with source 1 goes to UdnMemberStorage. A reply that is not JSON, or a status
 * other than "000", shows an alert on the UI thread with status_message, and the progress dialog
 * opened in startLogin is closed there.
 */
package com.galmebex.member.snslogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.galmebex.member.MemberData;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UdnLogin {
	
	private static final String UDN_MEMBER_LOGIN_URI = "https://member.example/official/Member/memberLogin.php";
	private static UdnLogin mUdnLogin = null;
	private FragmentActivity mActivity = null;
	/**
	 * Holds the server's last error message. When a reply is not JSON it is not updated, so the
	 * alert shows whatever it held from earlier attempts.
	 */
	private String status_message = "";
	
	private UdnLogin(FragmentActivity mActivity) {
		this.mActivity = mActivity;
	}
	
	/**
	 * Unlike the other login classes, the stored activity is not replaced on later calls;
	 * startLogin and showAlterDialog use the activity passed to them instead.
	 */
	public static UdnLogin getInstance(FragmentActivity mActivity) {
		if (mUdnLogin == null) {
			mUdnLogin = new UdnLogin(mActivity);
		}
		return mUdnLogin;
	}
	
	/**
	 * Returns the reply body, or an empty string on any failure; startLogin cannot parse the empty
	 * string as JSON and shows the error dialog.
	 */
	private String sendRequest(MemberData mMemberData, String password) {
		
		JSONObject post_object = new JSONObject();
		
		try {
			post_object.put("email", mMemberData.getEmail());
			post_object.put("password", password);
			post_object.put("site", "traffic");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		HttpsURLConnection connect = null;
		InputStream in = null;
		try {
			URL url = new URL(UDN_MEMBER_LOGIN_URI);
			connect = (HttpsURLConnection) url.openConnection();
			connect.setRequestMethod("POST");
			// The JSON body is sent as UTF-8 bytes.
			byte[] postDataBytes = post_object.toString().getBytes("UTF-8");
			OutputStream out = connect.getOutputStream();
			try {
				out.write(postDataBytes);
			} finally {
				out.close();
			}
			in = new BufferedInputStream(connect.getInputStream());
			// Lines are joined again with "\n", which does not affect the JSON parse in
			// startLogin.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
			StringBuilder sBuilder = new StringBuilder();
			String line = null;
			while ((line = bReader.readLine()) != null) {
				sBuilder.append(line + "\n");
			}
			in.close();
			bReader.close();
			
			return sBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Closing here covers the paths where an exception skipped the close above.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connect != null) {
				connect.disconnect();
			}
		}
	}
	
	private String readResponseXML(InputStream mInputStream) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(mInputStream);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Element root = document.getDocumentElement();
		String status = root.getElementsByTagName("status").item(0).getTextContent();
		status_message = root.getElementsByTagName("message").item(0).getTextContent();
		
		return status;
	}
	
		
	public void startLogin(final FragmentActivity mActivity, final String email, final String password) {
		
		// Built before the thread starts; UID and account are filled in only when the login
		// succeeds.
		final MemberData mMemberData = new MemberData();
		mMemberData.setEmail(email);
		mMemberData.setFrom("1");
		((MainActivity) mActivity).showProgressDialog();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject response = null;
				try {
					// An empty or non-JSON reply throws here and leaves response null, which leads
					// to the error dialog below.
					response = new JSONObject(sendRequest(mMemberData, password));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (response != null) {
					try {
						// A reply without "status" throws JSONException and ends in the last
						// catch, where only the stack trace is printed and no dialog is shown.
						String status = response.getString("status");
						if (response.getString("status") != null) {
							if (status.equals("000")) {
								SharedPreferences sp = mActivity.getSharedPreferences("SNS_ids", Context.MODE_PRIVATE);
								// Saved in the same "SNS_ids" file as FB_ID and GPLUS_ID, under
								// its own key.
								sp.edit().putString("UDN_ID", email).apply();
								// The "udnmember" value is used as both UID and account; if it is
								// missing, the catch below skips the send.
								mMemberData.setUID(response.getString("udnmember"));
								mMemberData.setAccount(response.getString("udnmember"));
								// The image is the literal "udn" rather than a picture URL.
								mMemberData.setImage("udn");
								// Source 1 matches setFrom("1") above.
								UdnMemberStorage.sendToUdnMemberServer(mActivity, mActivity.getApplicationContext(), 1, mMemberData);
							} else {
								// Set before posting to the UI thread, where showAlterDialog reads
								// it.
								status_message = response.getString("message");
								// The dialog has to be built on the UI thread, since this code
								// runs on the worker thread.
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										showAlterDialog(mActivity);
										
									}
								});
							}
						} else {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showAlterDialog(mActivity);
									
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showAlterDialog(mActivity);
							
						}
					});
				}
			}
		}).start();
		
	}
	
	/**
	 * Every path that shows this alert also closes the progress dialog here. The OK button does
	 * nothing beyond dismissing, and setCancelable lets the back key dismiss it too.
	 */
	private void showAlterDialog(final FragmentActivity mActivity) {
		AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
			.setTitle("錯誤訊息")
			.setCancelable(true)
			.setMessage(status_message)
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			})
			.create();
		mAlertDialog.show();
		((MainActivity) mActivity).closeProgressDialog();
	}
	
}
