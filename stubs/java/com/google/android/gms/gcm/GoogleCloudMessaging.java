/*
 * Stand-in for Google Play services' cloud messaging client (com.google.android.gms.gcm), which no
 * public registry serves. Google's messaging service can't be had here: register gives this
 * installation a registration id of its own, and messages arrive as the broadcast Intents that
 * the host (or a test) delivers, whose type this class reads.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	/**
	 * Returns this installation's registration id for the senders, made on the first call and
	 * kept after it.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String regId = prefs.getString("registration_id", null);
		// The ID is made locally and never fails. The library's register asks the service and can
		// throw IOException.
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString("registration_id", regId).commit();
		}
		return regId;
	}

	/**
	 * A message's type is its message_type extra; a plain message has none.
	 */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
