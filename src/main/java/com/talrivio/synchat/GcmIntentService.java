/*
 * Handles GCM intents on the IntentService worker thread. Registration results are only logged.
 * Received data messages are parsed from string extras, filtered by alias profile, known contact
 * and attachment name, written through SqlConnector and announced by local broadcasts. Chat
 * messages (mtype 0 or 10) may add the sender as a contact, are stored with a follow-up mtype-1
 * record, and end in a click sound or a notification. mtype 1 and 2 mark outgoing messages
 * delivered or read by netmesid.
 */
package com.talrivio.synchat;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// The name passed to super names the worker thread IntentService runs on.
		super("GcmIntentService");
	}

	/**
	 * Accepts an empty name or a bare file name. new File(name).getName() strips any directory
	 * part, so "pics/a.jpg" yields "a.jpg", differs from the input and is rejected, while "a.jpg"
	 * passes; "." and ".." equal their own getName, so they are refused explicitly.
	 */
	private static boolean isAttachmentName(String name) {
		if (name.contentEquals(""))
			return true;
		return new File(name).getName().equals(name) && !name.equals(".") && !name.equals("..");
	}

	public void sendDownloadFileIntent() {

		// With the activity present, its receiver starts the download; without one,
		// Constants.receiveMessages is called directly from this service.
		if (Constants.mainActivity != null) {
			Intent intent = new Intent("SYNchat_download");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} else {
			Constants.receiveMessages(getApplicationContext());
		}
	}

	public void sendListUpdate(String from, String to) {

		// Broadcast whether or not the activity exists, unlike sendIncomingMessage, which needs
		// Constants.mainActivity.
		Intent i = new Intent("SYNchat_updatelist");

		i.putExtra("from", from);
		i.putExtra("to", to);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}

	public void sendIncomingMessage(String from, String to) {

		if (Constants.mainActivity != null) {
			Intent i = new Intent("SYNchat_newmessage");
			i.putExtra("from", from);
			i.putExtra("to", to);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
		}
	}

	public void showMessageNotification(String contact, String alias) {

		String messageText;

		SqlConnector db = new SqlConnector(getApplicationContext());
		db.open();

		// Both texts come from the same contact record and alias id lookups: the summary of all
		// unread messages becomes the title, and the last unread message becomes the body and
		// expanded text.
		messageText = db.getAllUnreadMessages(db.getContactsRecordId(contact, alias), db.getIdFromAlias(alias));

		String messageFromText = db.getLastUnreadMessage(db.getContactsRecordId(contact, alias), db.getIdFromAlias(alias));

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder;
		mBuilder = new NotificationCompat.Builder(this.getApplicationContext());

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(messageFromText);
		bigTextStyle.setBigContentTitle("SYNchat");
		bigTextStyle.setSummaryText(messageText);

		Notification notification = mBuilder
				.setContentTitle(messageText)
				.setContentText(messageFromText)
				.setSmallIcon(R.drawable.notificon)
				.setStyle(bigTextStyle)
				.setPriority(Notification.PRIORITY_MAX)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.build();

		// The id is fixed, so each new notification replaces the previous one instead of stacking.
		Integer notif_id = 1;

		Intent openChat = new Intent();
		openChat.setAction("com.talrivio.synchat.REMOTEMSG");
		openChat.putExtra("MSG_IN_CONTACT", contact);
		openChat.putExtra("MSG_IN_ALIAS", alias);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap always targets the contact and alias of the latest message.
		PendingIntent pendingOpenChat = PendingIntent.getBroadcast(this, notif_id,
				openChat, PendingIntent.FLAG_UPDATE_CURRENT);

		// contentIntent is set on the built Notification itself, after build, rather than through
		// the builder.
		notification.contentIntent = pendingOpenChat;

		db.open();
		// Settings are read from the database before Constants.MuteAlerts is tested.
		db.readSettings();

		if (Constants.MuteAlerts != true) {
			// When not muted, default sound, vibration and lights are added, with a white LED
			// blinking 100 ms on and 100 ms off.
			notification.defaults |= Notification.DEFAULT_ALL;
			notification.ledARGB = 0xFFFFFFFF;
			// Added to the flags the builder set, so auto cancel stays.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledOnMS = 100;
			notification.ledOffMS = 100;
		}

		if (Constants.DEBUG_GCM) {
			Constants.Log("Registering notification " + Integer.toString(db.getContactsRecordId(contact, alias)));
		}

		mNotificationManager.notify(notif_id, notification);
		db.close();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		// getMessageType sorts a RECEIVE intent into send error, deleted notice or normal message.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		SqlConnector db = new SqlConnector(getApplicationContext());

		if (Constants.DEBUG_GCM) {
			Constants.Log( "");
		}

		// Registration results change nothing here: error, unregistered and registration_id are
		// checked in that order only to choose a log line.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			if (Constants.DEBUG_GCM) Constants.Log("GCM REGISTRATION INTENT");

			final String registration_id = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");

			// check for registration response
			if (error != null) {
				if (Constants.DEBUG_GCM) Constants.Log("Registration failed, should try again later.");
			} else if (unregistered != null) {
				if (Constants.DEBUG_GCM)
					Constants.Log("Unregistration done, new messages from the authorized sender will be rejected");
			} else if (registration_id != null) {
				if (Constants.DEBUG_GCM)
					Constants.Log("Registration OK");
			}
		}

		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

			if (Constants.DEBUG_GCM)
				Constants.Log("GCM RECEIVE INTENT");

			// Only the MESSAGE_TYPE_MESSAGE branch does work; send errors and deleted notices are
			// just logged.
			if (!extras.isEmpty()) {
				// has effect of unparcelling Bundle

				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					if (Constants.DEBUG_GCM)
						Constants.Log("GCM_RECVD_MESSAGE_TYPE_SEND_ERROR:"
								+ extras.toString());

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					if (Constants.DEBUG_GCM)
						Constants.Log("GCM_RECVD_MESSAGE_TYPE_DELETED:"
								+ extras.toString());

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {

					String message, from_user, to_user, netmesid,
							attachment, regid, centralid, inetpath, profile;

					Integer mtype, status;

					
					// Each field falls back when its extra is absent: "?ERROR?" for the message,
					// "" for the text fields, -1 for mtype and status, and "1" for profile.
					if (intent.hasExtra("message")) {
						message = extras.getString("message");
						
						//decryption
						SecurityUtils aes = new SecurityUtils();
						// Only non-empty text is passed to SecurityUtils.decrypt; an empty message
						// is stored as it came.
						if (!message.contentEquals(""))
							message=aes.decrypt(message);
					} else {
						message = "?ERROR?";
					}

					if (intent.hasExtra("from_user")) {
						from_user = extras.getString("from_user");
					} else {
						from_user = "";
					}

					if (intent.hasExtra("to_user")) {
						to_user = extras.getString("to_user");
					} else {
						to_user = "";
					}

					if (intent.hasExtra("netmesid")) {
						netmesid = extras.getString("netmesid");
					} else {
						netmesid = "";
					}

					if (intent.hasExtra("mtype")) {
						// mtype and status arrive as strings, and Integer.valueOf throws
						// NumberFormatException for a non-numeric value.
						mtype = Integer.valueOf(extras.getString("mtype"));
					} else {
						mtype = -1;
					}

					if (intent.hasExtra("status")) {
						status = Integer.valueOf(extras.getString("status"));
					} else {
						status = -1;
					}

					if (intent.hasExtra("attachment")) {
						attachment = extras.getString("attachment");
					} else {
						attachment = "";
					}

					if (intent.hasExtra("regid")) {
						regid = extras.getString("regid");
					} else {
						regid = "";
					}

					if (intent.hasExtra("centralid")) {
						centralid = extras.getString("centralid");
					} else {
						centralid = "";
					}

					if (intent.hasExtra("inetpath")) {
						inetpath = extras.getString("inetpath");
					} else {
						inetpath = "";
					}

					if (intent.hasExtra("profile")) {
						profile = extras.getString("profile");
					} else {
						profile = "1";
					}

					if (Constants.DEBUG_GCM)
						Constants.Log("receivingGCMsendmessage:");

					if (Constants.DEBUG_GCM) Constants.Log("   message=" + message);
					if (Constants.DEBUG_GCM) Constants.Log("   from_user=" + from_user);
					if (Constants.DEBUG_GCM) Constants.Log("   to_user=" + to_user);
					if (Constants.DEBUG_GCM) Constants.Log("   netmesid=" + netmesid);
					if (Constants.DEBUG_GCM) Constants.Log("   mtype=" + mtype);
					if (Constants.DEBUG_GCM) Constants.Log("   status=" + status);
					if (Constants.DEBUG_GCM) Constants.Log("   attachment=" + attachment);
					if (Constants.DEBUG_GCM) Constants.Log("   regid=" + regid);
					if (Constants.DEBUG_GCM) Constants.Log("   centralid=" + centralid);
					if (Constants.DEBUG_GCM) Constants.Log("   inetpath=" + inetpath);
					if (Constants.DEBUG_GCM) Constants.Log("   profile=" + profile);

					Boolean go_further = false;
					
					db.open();
					// The checks below treat a negative contact_id or alias_id as not found.
					Integer contact_id = db.getIdFromName(from_user, to_user);
					Integer alias_id = db.getIdFromAlias(to_user);
					Integer aliasprofile = db.getAliasProfileFromId(alias_id);
					
					// alias profile 0 accepts messages from anyone, otherwise only from known contacts
					if (aliasprofile==0)
						go_further=true;
					
					// An alias with any other profile accepts only a sender with contact_id 0 or
					// more. The two checks after this override both cases: for example,
					// aliasprofile 0 with alias_id -1, or an attachment named "../x", still drops
					// the message.
					if ((!go_further) && (contact_id>=0))
						go_further=true;
					
					if (alias_id<0)
					{
						go_further=false;
						if (Constants.DEBUG_MESSAGES) Constants.Log("Unknown alias = " + to_user);
					} 
					
					if (!isAttachmentName(attachment))
					{
						go_further=false;
						if (Constants.DEBUG_MESSAGES) Constants.Log("Invalid attachment name = " + attachment);
					}
					
					db.close();
					
					if (go_further)
					{	
						
						db.open();
						// For a contact with pending entries, its messages with status 1, mtype 0
						// and retry at most 10 get retry set back to 1; those past 10 are left
						// alone.
						if (db.isOnPending(contact_id))
						{						
									ContentValues values = new ContentValues();
									values.put("retry",1);
									
									Integer updated=db.db.update("messages",values,"(contact_id = " + contact_id + ") AND (retry<=10) AND (status=1) AND (mtype=0)",null);
									if (Constants.DEBUG_MESSAGES) Constants.Log("PENDING UPDATED " + updated + " contact " + from_user);
						}
						db.close();
						
						// Values other than 0, 1, 2 and 10, including the default -1, store
						// nothing but still trigger the broadcasts below.
						switch (mtype) {
							case 0:
							case 10:
							{
								db.open();
		
								// unknown contact: add it
								if (contact_id < 0) {

									db.addContact(from_user, "", to_user,regid, centralid, profile);

									// For profile "0" an extra mtype-92 record carrying only
									// centralid is queued, with status 0 on WiFi and 200
									// otherwise.
									if (profile.matches("0"))
									{
										if (Connectivity.isConnectedWifi(getApplicationContext()))
											db.addMessage("", "", "", centralid, "","", 92, 0, "",
													0);	
										else	
											db.addMessage("", "", "", centralid, "","", 92, 0, "",
													200);									
									}
									
									// A download request goes out for every newly added contact,
									// with or without the profile-0 record.
									sendDownloadFileIntent();

									if (Constants.DEBUG_MESSAGES) {
										Constants.Log("Adding new contact/alias pair " + from_user
												+ "/" + to_user);
									}
								}

								// Message already in DB?
								if (!db.foundNetmesid(netmesid, alias_id, contact_id)) {
									if (Constants.DEBUG_MESSAGES)
										Constants.Log("Added incoming message and prepare confirmation to db "
												+ from_user + " / " + to_user
												+ " message " + message
												+ " netmesid " + netmesid
												+ " mtype = "
												+ Integer.toString(mtype));

									// Without an attachment the message is stored as type 10 with
									// status 0 on any connection; with one, the path from
									// Constants.appendAttachmentsPath and inetpath are stored as
									// well.
									if (attachment.contentEquals(""))
										db.addMessage(from_user, to_user, "I", "",
												message, netmesid,
												10, 0,
												"", 0);
									else {
										// Off WiFi the suffix test uses matches, whose dot matches
										// any character. So any name of two or more characters
										// ending in "a", for example "note.a" or "data", gets
										// status 0, and all others get 200.
										if (Connectivity.isConnectedWifi(getApplicationContext()))
										{
											db.addMessage(
											from_user,
											to_user,
											"I",
											Constants.appendAttachmentsPath(attachment).toString(),
											message, netmesid,
													10, 0, inetpath,
													0);
										
										} else
										{
											// without WiFi, only attachment names ending in ".a" get status 0
											if (attachment.substring(Math.max(0, attachment.length()-2), attachment.length()).matches(".a"))
											{
											db.addMessage(
													from_user,
													to_user,
													"I",
													Constants.appendAttachmentsPath(attachment).toString(),
													message, netmesid,
													10, 0, inetpath,
													0);
											
											} else
											{
												db.addMessage(
														from_user,
														to_user,
														"I",
														Constants.appendAttachmentsPath(attachment).toString(),
														message, netmesid,
														10, 0, inetpath,
														200);
											}
											
										}
										// A download is requested for every new attachment,
										// whatever status it was stored with.
										sendDownloadFileIntent();

										if (Constants.DEBUG_MESSAGES)
											Constants.Log("Last incomming message has attachment - download intent sent.");
									}
									
									// A type-1 record with the same netmesid is queued after each
									// new message, and the duplicate branch queues the same
									// record, so a repeated delivery still produces one.
									db.addMessage(from_user, to_user, "I", "", "", netmesid,
											1, 0, "",
											0);
					
									PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
									boolean isScreenOn;
									// isInteractive exists from API 20 (KITKAT_WATCH); older
									// devices fall back to isScreenOn.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {                                    
									    isScreenOn = pm.isInteractive();
									}else {
									    isScreenOn = pm.isScreenOn();
									}
									
									// The click sound replaces the notification only when the
									// screen is on, the activity is not paused, and FragmentChats
									// shows the chat view for this exact partner and alias,
									// compared after cleanName. Any other state, including another
									// open chat, posts a notification.
									if ((isScreenOn) && (Constants.currentFragment!=null) && (!Constants.mainActivity.activityPaused)
											&& (Constants.currentFragment.getClass() ==  FragmentChats.class)
											&& (Constants.CURRENT_CHATS_VIEW.matches("chat"))
											&& (Constants.CURRENT_PARTNER.matches(Constants.cleanName(from_user)))
											&& (Constants.CURRENT_ALIAS.matches(Constants.cleanName(to_user))))
									{
										Constants.playClick(getApplicationContext());
									}
									else
										showMessageNotification(from_user, to_user);
								} else {
								
									db.addMessage(from_user, to_user, "I", "", "", netmesid,1, 0, "",0);
									
									if (Constants.DEBUG_MESSAGES) Constants.Log("Got duplicate message netmesid " + netmesid  + " message " + extras.getString("message"));
								}
		
								db.close();
		
								break;
							}
							case 1:
							{
								// (Outgoing) Message just delivered
								db.open();
								db.updateMessageDelivered(netmesid);
								db.close();
		
								if (Constants.DEBUG_MESSAGES)
									Constants.Log( "Got message delivered confirmation for netmesid " + netmesid);
		
								break;
							}
							case 2:
							{
								// (Outgoing) Message just read
								db.open();
								db.updateMessageRead(netmesid);
								db.close();
		
								if (Constants.DEBUG_MESSAGES) Constants.Log("Got message read confirmation for netmesid " + netmesid);
		
								break;
							}
						}
						// Both broadcasts go out for every allowed message, whatever its mtype; a
						// dropped message sends neither.
						sendIncomingMessage(from_user, to_user);
						sendListUpdate(from_user, to_user);
						
						if (Constants.DEBUG_MESSAGES) Constants.Log("Message processed successfully " + netmesid);
					} else
					{
						if (Constants.DEBUG_MESSAGES) Constants.Log("Message not allowed " + netmesid);
					}
											
					// Runs for allowed and dropped messages alike: this contact's mtype-0 messages
					// on this alias that have status 1 are set to status 0 before sendMessages and
					// receiveMessages start.
					db.open();
					
					
					ContentValues val = new ContentValues();
					val.put("status", 0);
					db.db.update("messages", val, "(contact_id = " + Integer.toString(contact_id) + ") AND (alias_id = "
							+ Integer.toString(alias_id) + ") AND (mtype=0) AND (status=1)", null);

					db.close();

					// Both are started after every received data message, whether or not it was
					// stored.
					Constants.sendMessages(getApplicationContext());
					Constants.receiveMessages(getApplicationContext());
					
				} //onMessage			
				
			} //!Empty extras
		} //GcmReceive
		
		if (Constants.DEBUG_GCM) {
			Constants.Log( "");
		}		
		// The wake lock is released only now, so the device stays awake for all of the work above.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
