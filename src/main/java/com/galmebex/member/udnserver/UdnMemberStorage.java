/*
 * Static helpers that log a member in and keep favorites in step with the server.
 * sendToUdnMemberServer turns MemberData into JSON and posts it to the member bridge. It writes
 * the profile to the app's files directory and stores the returned member id in the "MemberID"
 * preferences. A worker thread downloads the profile picture, then shows the login dialog on the
 * UI thread and pulls favorites. The static context, mActivity, fsql and ImageUrl are set during
 * that call and read later by the thread and the dialog, so it must run before either. The
 * remaining methods build, post and fetch favorite sync JSON.
 */
package com.galmebex.member.udnserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.galmebex.api.API_Connection;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.member.MemberData;
import com.galmebex.metropolis.traffic.taipei.FragmentHomepage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UdnMemberStorage {
	/**
	 * The response body from this endpoint is taken as the member id.
	 */
	private static final String MEMBER_DATA_STORAGE_URI = "https://member-bridge.example/official/Member/member_bridge.php";
	private static final String DrawerChoose = "DrawerChoose";
	private static SharedPreferences settings;
	/**
	 * Subdirectory of the app files directory holding user_data.json and userimg.png.
	 */
	private static final String userPATH = "/userdata";
	private static SharedPreferences SelectSyncData;
	/**
	 * Each public entry point replaces this instance; saveUserData uses the one made by
	 * sendToUdnMemberServer.
	 */
	static FavoriteSQLite fsql;

	/**
	 * Written by saveUserData and read by its image thread once that thread starts.
	 */
	private static String ImageUrl = "";
	private static Context context = null;
	private static FragmentActivity mActivity = null;

	/**
	 * Performs blocking HTTP on the calling thread, so it has to be called off the main thread.
	 * The member id is saved only when the bridge returns a non-empty body; a failed post or
	 * non-200 status gives "" and nothing is stored.
	 */
	public static void sendToUdnMemberServer(FragmentActivity mActivity, Context context, int key, MemberData mMemberData) {
		UdnMemberStorage.context = context;
		UdnMemberStorage.mActivity = mActivity;
		fsql = new FavoriteSQLite(context);
		if (mMemberData != null) {
			String json_member = generateJSONObj(mMemberData);
			String member_id = sendRequest(json_member);
			try {
				// Any JSONException here skips the profile file, the image thread, the dialog and
				// the database update, but the member id below is still saved.
				saveUserData(json_member);
			}catch (JSONException e){
				e.printStackTrace();
			}
			Log.d("SNSTest","session  =  member_id:" + member_id);
			if (member_id != null && member_id.length() > 0) {
				saveToPref(context, key, member_id);
			}
		}
	}

	/**
	 * OK and cancel both reset DrawerId to 0, put FragmentHomepage into R.id.main and refresh the
	 * user status. Only OK switches sync on and starts a bus group task.
	 */
	private static void showAlterDialog(){
		AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
				.setTitle("會員登入")
				.setCancelable(true)
				.setMessage("登入成功")
				.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings = context.getSharedPreferences(DrawerChoose, android.content.Context.MODE_PRIVATE);
						settings.edit().putInt("DrawerId", 0).commit();
						FragmentTransaction tx = mActivity.getSupportFragmentManager().beginTransaction();
						tx.replace(R.id.main, Fragment.instantiate(mActivity.getApplicationContext(), FragmentHomepage.class.getName()));
						tx.commit();
						((MainActivity) mActivity).UserStatusSetting();
						SelectSyncData = context.getSharedPreferences("sync_select", android.content.Context.MODE_PRIVATE);
						SelectSyncData.edit().putString("sync_select", "on").commit();
						// With a null body, SyncBusGroup_Task skips the upload and only fetches
						// the server's bus groups.
						SyncBusGroup_Task mSyncBusGroup_Task = new SyncBusGroup_Task(context,null);
						mSyncBusGroup_Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).create();
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				settings = context.getSharedPreferences(DrawerChoose, android.content.Context.MODE_PRIVATE);
				settings.edit().putInt("DrawerId", 0).commit();
				FragmentTransaction tx = mActivity.getSupportFragmentManager().beginTransaction();
				tx.replace(R.id.main, Fragment.instantiate(mActivity.getApplicationContext(), FragmentHomepage.class.getName()));
				tx.commit();
				((MainActivity) mActivity).UserStatusSetting();
			}
		});
		// If the activity is finishing, neither the progress dialog is closed nor the alert shown.
		if (!mActivity.isFinishing()) {
			((MainActivity) mActivity).closeProgressDialog();
			mAlertDialog.show();
		}
	}

	/**
	 * Picks the avatar address and display name, then writes the profile. A profile_picture of
	 * "udn" gives the default image and the uid as name. A "from" of "3" keeps the picture address
	 * as it is. Any other source gets "?redirect=0&height=80&type=normal&width=80" appended, and
	 * the thread later reads that address as JSON. Missing keys throw JSONException to the caller.
	 */
	private static void saveUserData(String json_obj) throws JSONException {
		final JSONObject userjson_obj = new JSONObject(json_obj);

		final String UserName;
		if(!userjson_obj.getString("profile_picture").equals("udn")) {
			if(userjson_obj.getString("from").equals("3")) {
				ImageUrl =  userjson_obj.getString("profile_picture");
			} else {
				ImageUrl = userjson_obj.getString("profile_picture") + "?redirect=0&height=80&type=normal&width=80";
			}
			UserName = userjson_obj.getString("name");
		} else {
			ImageUrl = API_Connection.user_default_img;
			UserName = userjson_obj.getString("uid");
		}
		File mediaDir = new File(context.getFilesDir() + userPATH);
		if(!mediaDir.exists()){
			// mkdir creates one level only, which is enough because getFilesDir already exists.
			mediaDir.mkdir();
		}
		try {
			// Overwrites the previous login's profile each time.
			FileWriter out = new FileWriter(new File(context.getFilesDir() + userPATH, "user_data.json"));
			out.write(userjson_obj.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Network work runs on a separate thread; afterwards it posts the dialog to the UI thread
		// and then syncs favorites from this thread.
		Runnable getUserImage = new Runnable() {
			@Override
			public void run() {
				try{
					String img_url = null;
					// For these sources ImageUrl answers with JSON whose data.url holds the real
					// picture address. Any failure leaves img_url null, so the download below is
					// skipped.
					if(!userjson_obj.getString("from").equals("3") && !userjson_obj.getString("profile_picture").equals("udn")) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpPost = new HttpGet(ImageUrl);
						try {
							HttpResponse httpResponse = httpClient.execute(httpPost);
							HttpEntity httpEntity = httpResponse.getEntity();
							InputStream inputStream = httpEntity.getContent();
							BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
							StringBuilder sBuilder = new StringBuilder();
							String line = null;
							while ((line = bReader.readLine()) != null) {
								sBuilder.append(line + "\n");
							}
							inputStream.close();
							JSONObject object = new JSONObject(sBuilder.toString());
							img_url = object.getJSONObject("data").getString("url");
						} catch (IOException ex) {
							ex.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// Reached for source "3" or "udn"; an empty ImageUrl falls back to the
						// default image.
						if(UdnMemberStorage.ImageUrl != null && UdnMemberStorage.ImageUrl.length() > 0){
							img_url = UdnMemberStorage.ImageUrl;
						}else{
							img_url = API_Connection.user_default_img;
						}
					}

					if(img_url != null) {
						URL url = new URL(img_url);
						URLConnection connection = url.openConnection();
						connection.connect();
						int lenghtOfFile = connection.getContentLength();
						// download the file
						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = null;
						try {
							// Each login overwrites the same file, whose path was already written
							// to the database.
							output = new FileOutputStream(context.getFilesDir() + userPATH + "/userimg.png");
							byte data[] = new byte[1024];
							long total = 0;
							int count;
							while ((count = input.read(data)) != -1) {
								total += count;
								// writing data to file
								output.write(data, 0, count);
							}
							// flushing output
							output.flush();
						} finally {
							// closing streams
							try {
								if (output != null) {
									output.close();
								}
							} finally {
								input.close();
							}
						}
					}
				}catch (MalformedURLException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is shown whether or not the picture arrived, since every exception
				// above is caught.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAlterDialog();
					}
				});
				try {
					// The result is discarded; only the local favorite update made by
					// FavoriteSQLite matters here.
					UdnMemberStorage.GetMemberFavorite(context);
				}catch (JSONException e){
					e.printStackTrace();
				}

			}
		};
		new Thread(getUserImage).start();

		// Runs on the calling thread right after the thread starts, so the stored image path may
		// point to a file not yet written.
		fsql.updateUserData(userjson_obj.getString("uid"), UserName, context.getFilesDir() + userPATH + "/userimg.png", userjson_obj.getString("email"));
	}

	/**
	 * A failure at any field keeps the fields already put and drops the rest; the caller has
	 * already checked that mMemberData is not null.
	 */
	private static String generateJSONObj(MemberData mMemberData) {
		JSONObject json_obj = new JSONObject();

		try {
			json_obj.put("account",mMemberData.getAccount());
			json_obj.put("from",mMemberData.getFrom());
			json_obj.put("uid", mMemberData.getUID());
			json_obj.put("name", mMemberData.getName());
			json_obj.put("email", mMemberData.getEmail());
			json_obj.put("birthday", mMemberData.getBirthday());
			json_obj.put("gender", mMemberData.getGender());
			json_obj.put("location", mMemberData.getLocation());
			json_obj.put("link", mMemberData.getLink());
			json_obj.put("profile_picture", mMemberData.getImage());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException ex){
			ex.printStackTrace();
		}
		return json_obj.toString();
	}

	/**
	 * Both branches send sync_object unchanged, but Post_type must not be null. Returns the body
	 * on 200, "Sync Fail" on another status, and "" when the request throws.
	 */
	public static String SyncMemberFavorite(Context context, String Post_type, String sync_object)  {
		fsql = new FavoriteSQLite(context);
		String jsonarray;
		if(Post_type.equals("insert")) {
			jsonarray = sync_object;
		}else{
			jsonarray = sync_object;
		}
		HttpPost mHttpPost = new HttpPost(API_Connection.SyncMember_Post);
		String response = "";
		try {

			StringEntity mStringEntity = new StringEntity(jsonarray, "UTF-8");
			mHttpPost.setEntity(mStringEntity);
			HttpResponse mHttpResponse = new DefaultHttpClient().execute(mHttpPost);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
			}else{
				response = "Sync Fail";
			}
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public static String GetMemberFavorite(Context context)throws JSONException {
		fsql = new FavoriteSQLite(context);
		String Favorite_Result = "";
		String Userid = getMemberIDFromPref(context, Context.MODE_PRIVATE);
		// A guest returns this text without any network call.
		if(Userid.equals("guest")) {
			return "guest permission denied";
		}
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(API_Connection.SyncMember_Get + Userid);
		try {
			HttpResponse response = client.execute(request);
			Favorite_Result = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a request failure the empty string is handed to FavoriteSQLite, whose return value
		// becomes this method's result.
		return fsql.SyncMemberFavorite(Favorite_Result);
	}

	/**
	 * Returns the body on a 200 answer and "" otherwise; sendToUdnMemberServer treats "" as no
	 * member id.
	 */
	private static String sendRequest(String json_obj){
		HttpPost mHttpPost = new HttpPost(MEMBER_DATA_STORAGE_URI);
		String response = "";
		try {

			StringEntity mStringEntity = new StringEntity(json_obj, "UTF-8");
			mHttpPost.setEntity(mStringEntity);
			HttpResponse mHttpResponse = new DefaultHttpClient().execute(mHttpPost);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
			}

		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	public static void saveToPref(Context context, int key, String value) {
		SharedPreferences sp = context.getSharedPreferences("MemberID", context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		String from = "userid";
		spe.putString(from, value);
		// apply writes to disk in the background, but later reads of the same preferences see the
		// new value at once.
		spe.apply();
	}

	public static String getMemberIDFromPref(Context context, int key) {
		SharedPreferences sp = context.getSharedPreferences("MemberID", context.MODE_PRIVATE);
		String from = "userid";
		// "guest" is the value that GetMemberFavorite and SyncBusGroup_Task treat as not logged
		// in.
		String member_id = "guest";
		return sp.getString(from, member_id);
	}

	/**
	 * Builds a two-element array, always "insert" then one object whose fields depend on type. For
	 * example, "busstop" with name "A", routeID "12" and goback "0" gives
	 * ["insert",{"type":"busstop","Userid":…,"name":"A","routeID":"12","goback":"0"}]. For the
	 * parking types, address is sent as parkingid and latitude as city. An unknown type yields
	 * ["insert",{}].
	 */
	public static String setSyncObject(String type,String Userid,String name,String address,String latitude,String longitude,String routeID,String goback) {
		JSONArray sync_array = new JSONArray();
			sync_array.put("insert");
		JSONObject sync_object = new JSONObject();
		try {
			if(type.equals("busstop")) {
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("name", name);
				sync_object.put("routeID", routeID);
				sync_object.put("goback", goback);
			}else if(type.equals("scene")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("name", name);
				sync_object.put("address", address);
				sync_object.put("latitude", latitude);
				sync_object.put("longitude", longitude);
			}else if(type.equals("store")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("name", name);
				sync_object.put("address", address);
				sync_object.put("latitude", latitude);
				sync_object.put("longitude", longitude);
			}else if(type.equals("bikesite")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("name", name);
				sync_object.put("address", address);
				sync_object.put("latitude", latitude);
				sync_object.put("longitude", longitude);
			}else if(type.equals("hsrail")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("name", name);
			}else if(type.equals("motorparking")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("parkingid", address);
				sync_object.put("city", latitude);
			}else if(type.equals("carparking")){
				sync_object.put("type", type);
				sync_object.put("Userid", Userid);
				sync_object.put("parkingid", address);
				sync_object.put("city", latitude);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sync_array.put(sync_object);
		return sync_array.toString();
	}

}
