package com.talrivio.synchat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * State shared by the activity, its fragments, the receivers and the background tasks, with the
 * helpers they all use.
 */
public class Constants {
	public static boolean DEBUG_ACTIVITY = false;
	public static boolean DEBUG_DB = false;
	public static boolean DEBUG_GCM = false;
	public static boolean DEBUG_HTTP = false;
	public static boolean DEBUG_LISTS = false;
	public static boolean DEBUG_MEDIA = false;
	public static boolean DEBUG_MESSAGES = false;

	public static Context ctx = null;
	public static MainActivity mainActivity = null;
	public static FragmentChats chf = null;
	public static FragmentContacts cof = null;
	public static FragmentAliases alf = null;
	public static Fragment currentFragment = null;
	public static BroadcastReceiver Receiver_listUpdate = null;
	public static BroadcastReceiver Receiver_stopAudio = null;
	public static BroadcastReceiver Receiver_listUpdateProgress = null;
	public static BroadcastReceiver Receiver_listUpdateContactPics = null;

	/** "main" for the conversation list, "chat" for one conversation. */
	public static String CURRENT_CHATS_VIEW = "main";
	public static String CURRENT_PARTNER = "";
	public static String CURRENT_ALIAS = "";
	public static String CURRENT_DETAILS = "";

	public static final String[] aliases_allColumns = { "id", "name", "details", "centralid", "profile" };
	public static final String[] contacts_allColumns = { "id", "name", "details", "alias_id", "regid", "centralid", "profile" };
	public static final String[] messages_allColumns = { "id", "contact_id", "direction", "attachment", "time", "message",
		"netmesid", "mtype", "status", "alias_id", "read", "progress", "inetpath", "retry" };
	public static final String[] pending_allColumns = { "id", "message_id", "contact_id" };
	public static final String[] settings_allColumns = { "autoplayaudio", "mutealerts", "regid", "settings4", "settings5", "settings6" };

	public static final String NOTFOUND = "NOTFOUND";
	/** A line break, which no line read from a response holds. */
	public static final String SCRAMBLED = "\n";

	public static String REGID = "";
	public static String settingsREGID = "";

	public static Boolean AutoPlayAudio = false;
	public static Boolean MuteAlerts = false;
	public static Boolean HidePictures = false;
	public static Boolean AudioInProgress = false;
	public static Boolean deleteChat = false;
	public static Boolean settingAliasPicture = false;
	public static String settingAliasPictureCentralid = "";

	public static Integer listMessagesScroll = 20;
	public static Integer toSend = 0;
	public static Integer resizeTasks = 0;
	public static int LIST_WIDTH = 0;

	public static HttpUploadTask uploadTask = null;
	public static HttpDownloadTask downloadTask = null;

	public static String httpUsername = "synchat";
	public static String httpPassword = "synchat-http";
	public static String SenderID = "482917365021";
	public static String GcmUrl = "https://android.googleapis.com/gcm/send";
	public static String GcmAuthKey = "key=synchat-gcm-server-key";
	public static String AppleUrl = "https://chat-backend.example/synchat/apple_push.php";
	/** The backend's hosts; tests and the start command point them at the stand-in. */
	public static String BackendHost = "https://chat-backend.example";
	public static String UploadHost = "https://upload-server.example";
	public static String DownloadHost = "https://downloads.example";
	public static String AppleUser = "synchat";
	public static String ApplePass = "synchat-apple";

	public static void Log(String s) {
		android.util.Log.d("SYNchat", s);
	}

	/** The app's folder on external storage, made with its userpic subfolder when missing. */
	public static String getAttachmentsPath() {
		File path = new File(Environment.getExternalStorageDirectory(), ctx.getPackageName());
		File userpic = new File(path, "userpic");
		if (!userpic.exists()) userpic.mkdirs();
		return path.getAbsolutePath();
	}

	public static File appendAttachmentsPath(String filename) {
		return new File(getAttachmentsPath(), filename);
	}

	public static boolean isInternetConnected(Context c) {
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (ni != null) && ni.isConnected();
	}

	/** The name as it is sent to the server. */
	public static String stdName(String name) {
		return name.trim();
	}

	/** The name quoted, so that String.matches compares it literally. */
	public static String cleanName(String name) {
		return Pattern.quote(name);
	}

	/**
	 * Posted to the main thread, like receiveMessages, so that an upload task calling this from its
	 * onPostExecute no longer counts as running when the pending rows are read.
	 */
	public static void sendMessages(final Context c) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new SendPendingMessages(c).execute();
			}
		});
	}

	/**
	 * Posted to the main thread, so that a download task calling this from its onPostExecute has
	 * finished when the next download is chosen.
	 */
	public static void receiveMessages(final Context c) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if ((downloadTask != null) && (downloadTask.getStatus() == AsyncTask.Status.RUNNING)) return;
				SqlConnector db = new SqlConnector(c);
				db.open();
				Cursor cursor = db.db.query("messages", messages_allColumns,
					"((mtype=10) OR (mtype=92)) AND (attachment>'') AND (progress<100)", null, null, null, "id", "1");
				if (cursor.moveToFirst()) {
					downloadTask = new HttpDownloadTask(c);
					downloadTask.dbid = cursor.getLong(0);
					if (cursor.getInt(7) == 92) {
						// a contact picture row holds the contact's centralid as its attachment
						downloadTask.filename = cursor.getString(3);
						downloadTask.ftype = "pic";
					} else {
						downloadTask.filename = new File(cursor.getString(3)).getName();
						downloadTask.inetpath = cursor.getString(12);
						downloadTask.from = db.getNameFromId(cursor.getInt(1));
						downloadTask.to = db.getAliasFromId(cursor.getInt(9));
					}
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				cursor.close();
				db.close();
			}
		});
	}

	/** The pending messages are sent again when the alarm fires, through the connectivity receiver. */
	public static void SetAlarm(Context c, long ms) {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, alarmIntent(c));
	}

	public static void CancelAlarm(Context c) {
		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(c));
	}

	private static PendingIntent alarmIntent(Context c) {
		return PendingIntent.getBroadcast(c, 0, new Intent(c, InternetStatusBroadcastReceiver.class), 0);
	}

	/** Writes a small copy of the picture, or a frame of the video, beside it with "thumb" appended. */
	public static void resampleThumb(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap == null) {
			Log("no thumbnail for " + path);
			return;
		}
		int width = Math.min(bitmap.getWidth(), 320);
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		try {
			FileOutputStream out = new FileOutputStream(path + "thumb");
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (Exception e) {
			Log("thumbnail error " + e.toString());
		}
	}

	public static void convertContactThumb(File file) {
		resampleThumb(file.getAbsolutePath());
	}

	public static void playClick(Context c) {
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
}
