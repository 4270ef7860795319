// Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging (the
// client library needs the Google Play services app, and the messaging service is outside). This
// is a stand-in: register() gives a registration id made from the sender id and the app, and
// getMessageType reads the received intent's "message_type" extra (none = a plain message).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = context.getPackageName();
		for (String id : senderIds) {
			key += "/" + id;
		}
		return "standin-" + UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
