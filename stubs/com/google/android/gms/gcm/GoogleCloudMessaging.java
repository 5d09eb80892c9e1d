/*
 * Stand-in for Google Cloud Messaging (not served by any registry). register hands out a new
 * registration id in GCM's "APA91..." form; pushes reach the app as the c2dm RECEIVE broadcasts
 * that a test or the start command hands to GcmBroadcastReceiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		SecureRandom random = new SecureRandom();
		StringBuilder id = new StringBuilder("APA91b");
		while (id.length() < 140) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		return id.toString();
	}

	public void unregister() throws IOException {
	}

	/** A push without a "message_type" extra is an ordinary message, as with GCM. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
