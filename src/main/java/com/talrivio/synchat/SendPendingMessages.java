/*
 * Sends the messages that are still pending in the local messages table, running as a background
 * task that holds a partial wake lock. Rows with a video still being converted restart a resize
 * job, rows whose file is not yet uploaded are handed to the shared upload task, and all other
 * rows are posted as a push notification to one of two HTTP endpoints, chosen by the partner's
 * registration id. Each post's reply is read line by line to mark the row sent or delete it. When
 * the pass ends, a repeat alarm is set or cancelled from the count still pending, and a local
 * broadcast is sent if any row was marked sent.
 */
package com.talrivio.synchat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs on an AsyncTask worker thread; the result type is HttpResponse, but doInBackground always
 * returns null.
 */
public class SendPendingMessages extends AsyncTask<Void, Void, HttpResponse>
{
	public List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	/**
	 * Set only by a successful reply in either send method, and read once after the loop to decide
	 * whether to broadcast the list update.
	 */
	Boolean change = false;
	/**
	 * Together with to_user, this is overwritten by each successful send, so the broadcast carries
	 * only the last pair sent in this pass.
	 */
	String from_user = "";
	String to_user = "";
	/**
	 * Reset at the start of each run and set true after the loop; the loop's exit condition checks
	 * it too.
	 */
	Boolean finished = false;
	Context ctx = null;
	/**
	 * Acquired at the start of doInBackground and released just before it returns, so the device
	 * stays awake for the whole pass.
	 */
	PowerManager.WakeLock wakeLock = null;
	

	public SendPendingMessages(Context context)
	{
		ctx = context;
	}

	
	/**
	 * Does the full pass on the worker thread: it restarts any stalled video resize, dispatches
	 * each pending row, then stores the remaining count in Constants.toSend and sets or cancels
	 * the alarm.
	 */
	@Override
	protected HttpResponse doInBackground(Void... params)
	{
		PowerManager pw = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire();
		
		finished = false;
		if (Constants.DEBUG_MESSAGES) Constants.Log("SEND PENDING MESSAGES STARTED (WL)");
		
		// With no connection, nothing is read or sent, but the wake lock below is still released.
		if (Constants.isInternetConnected(ctx))
		{
			SqlConnector db = new SqlConnector(ctx);
    		db.open();
    		
    		// check for and restart resizeTasks
    		if (Constants.resizeTasks == 0)
    		{
    			// Runs only while Constants.resizeTasks is zero, so a resize is restarted only
    			// when none is counted as running.
    			Cursor mcursor = db.db.query("messages", Constants.messages_allColumns, "(attachment LIKE '%VIDEO_CONVERSION_IN_PROGRESS%')", null, null, null, null);
    			if (mcursor.getCount() > 0)
    			{
    				if (Constants.DEBUG_MEDIA) Constants.Log("SendPendingMessages found unfinished resizeTasks");
    				mcursor.moveToFirst();
    				// Only the first matching row is restarted per pass; any other marked rows
    				// wait for later runs.
    				ResizeVideo rt = new ResizeVideo(Constants.ctx);
					// strip the conversion marker prefix to get the file path
					String filename = mcursor.getString(3).substring(29, mcursor.getString(3).length());
					File vfile = new File(filename);
    				if (Constants.DEBUG_MEDIA) Constants.Log("SendPendingMessages starting resize task for file " + vfile.getAbsolutePath());
    				rt.aviFile = vfile;
    				rt.dbid = mcursor.getInt(0);
    				// Alias comes from column 9 and name from column 1, the same pairing the send
    				// methods use to find the partner.
    				rt.from_user = db.getAliasFromId(mcursor.getInt(9));
    				rt.to_user = db.getNameFromId(mcursor.getInt(1));
    				rt.execute();
    			}
    			mcursor.close();
    		}
    		
    		
    		// Selects unsent rows (status 0) of message types 0 to 3 and 91, leaving out rows
    		// whose video conversion is still marked in progress, grouped by contact through the
    		// ordering on contact_id.
    		Cursor cursor = db.db.query("messages", Constants.messages_allColumns, "(attachment NOT LIKE '%VIDEO_CONVERSION_IN_PROGRESS%') AND (status=0) AND ((mtype=0) OR (mtype=1) OR (mtype=2) OR (mtype=3) OR (mtype=91))", null, null, null, "contact_id");
    		if (cursor.getCount() != 0)
    		{
    			cursor.moveToFirst();
    			// The loop stops early if the connection drops or finished becomes true, and it
    			// ends after the last row.
    			do
    			{
    				// Type 91 rows go to uploadContact only while no shared upload is running;
    				// otherwise they fall through to the attachment checks below.
    				if ((cursor.getInt(7) == 91) && ((Constants.uploadTask == null) || (Constants.uploadTask.getStatus() != Status.RUNNING)))
    				{
    					uploadContact(cursor);	
    				}
    				else
    				{
    					// An attachment with an empty column 12 while an upload is running matches
    					// no branch, so that row is skipped until a later pass.
    					if (cursor.getString(3).matches("")) sendDirectNotification(cursor); //no attachment -> normal message
    					else if (cursor.getString(12).matches("") && ((Constants.uploadTask == null) || (Constants.uploadTask.getStatus() != Status.RUNNING)))
    					{
    						uploadAttachment(cursor);
    					}
    					else if(!cursor.getString(12).matches("")) sendDirectNotification(cursor); //attachment already uploaded
    				}
    			}
    			while ((!finished) && (cursor.getCount() != 0) && (Constants.isInternetConnected(ctx)) && (!cursor.isLast()) && cursor.moveToNext());
    			finished = true;
    			
    			// Re-runs the same query, so the count reflects rows that the sends in this pass
    			// marked sent or deleted.
    			cursor.requery();
    			Constants.toSend = cursor.getCount();
    			
    			if (Constants.DEBUG_MESSAGES) Constants.Log("SEND PENDING MESSAGES TO SEND " + Constants.toSend);
    			
    			// Any row left unsent schedules another run through Constants.SetAlarm; an empty
    			// result cancels the alarm.
    			if (cursor.getCount() > 0)
    			{
    				//still pending messages
    				Constants.SetAlarm(ctx, 600000);
    			}
    			else
    			{
    				//no pending messages
    				Constants.CancelAlarm(ctx);
    			}
    		}
    		else
    		{
    			// No pending rows were found, so the count is reset and no alarm call is made in
    			// this branch.
    			Constants.toSend = 0;
    			if (Constants.DEBUG_MESSAGES) Constants.Log("SEND PENDING MESSAGES TO SEND " + Constants.toSend);
    		}
    		cursor.close();
    		db.close();
    		
    		
    		// change is set only by a send whose reply was accepted, so failed or skipped rows
    		// trigger no list refresh.
    		if (change)
    		{
    			Intent intent = new Intent("SYNchat_updatelist");
			    intent.putExtra("from", from_user);
			    intent.putExtra("to", to_user);
			    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			}
		}
		if (Constants.DEBUG_MESSAGES) Constants.Log("SEND PENDING MESSAGES FINISHED (RWL)");
		wakeLock.release();
		return null;
		
	}
	
	/**
	 * Starts the shared upload task for a type 91 row with the row's file and id, tagged "pic" and
	 * with empty from/to fields.
	 */
	private void uploadContact(Cursor mcursor)
	{
		Constants.uploadTask = new HttpUploadTask(ctx);
		
		Constants.uploadTask.filename = mcursor.getString(3);
		Constants.uploadTask.dbid = mcursor.getLong(0);
		Constants.uploadTask.ftype = "pic";
		Constants.uploadTask.from = "";
		Constants.uploadTask.to = "";
		// executeOnExecutor marks the task RUNNING at once, so later rows in the same pass see it
		// running and skip the upload branches.
		Constants.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	/**
	 * Looks up both names before starting the upload, then closes its own database handle; the
	 * caller's cursor stays open.
	 */
	private void uploadAttachment(Cursor mcursor)
	{
		SqlConnector db = new SqlConnector(ctx);
		db.open();
		
		// Here "from" is the contact name from column 1 and "to" is the alias from column 9, the
		// reverse of the from_user/to_user fields the send methods post.
		String from = db.getNameFromId(mcursor.getInt(1));
		String to = db.getAliasFromId(mcursor.getInt(9));
		db.close();
		Constants.uploadTask = new HttpUploadTask(ctx);
		Constants.uploadTask.filename = mcursor.getString(3);
		Constants.uploadTask.dbid = mcursor.getLong(0);
		Constants.uploadTask.from = from;
		Constants.uploadTask.to = to;
		Constants.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	/**
	 * Builds an HTTP Basic header value; for example, login "u" and pass "p" encode "u:p". The
	 * URL_SAFE flag uses - and _ in place of + and /, and NO_WRAP keeps it on one line.
	 */
	private String getB64Auth (String login, String pass)
	{
	 String source=login+":"+pass;
	 return "Basic "+Base64.encodeToString(source.getBytes(),Base64.URL_SAFE|Base64.NO_WRAP);
	}
	
	/**
	 * Reached only from sendDirectNotification when the partner's regid does not start with "APA".
	 * It posts the same data as that method, with unprefixed field names, to Constants.AppleUrl
	 * using Basic auth.
	 */
	public void sendDirectNotificationApple(Cursor mcursor)
	{
		SecurityUtils crypter = new SecurityUtils();
		List <NameValuePair> formparams = new ArrayList <NameValuePair>();
		SqlConnector db = new SqlConnector(ctx);
		db.open();
		// The partner's registration id is keyed by the contact name (column 1) and the alias
		// (column 9).
		String regid = db.getContactsRegid(db.getNameFromId(mcursor.getInt(1)), db.getAliasFromId(mcursor.getInt(9)));
		String centralid = db.getCentralIdFromAlias(db.getAliasFromId(mcursor.getInt(9)));
		String netmesid;
		// Type 0 rows get an id of row id + "_" + column 4, which is saved back to the row before
		// sending; for example, id 42 and column 4 "900" give "42_900". Other types reuse the id
		// stored in column 6.
		if (mcursor.getInt(7) == 0) 
		{
			netmesid = mcursor.getString(0) + "_" + mcursor.getString(4);
			
			ContentValues values = new ContentValues();
			values.put("netmesid", netmesid);
			db.db.update("messages", values, "id = " + mcursor.getInt(0), null);
		}
		else netmesid = mcursor.getString(6);
		String message = db.sqlUnPrep(mcursor.getString(5));
		// When the attachment file exists, the posted text is replaced by its size, so the file's
		// content is never sent here.
		if (mcursor.getString(3).trim().length() > 0)
		{
			File attachment = new File(mcursor.getString(3));
			if (attachment.exists())
			{
				Long flen = attachment.length();
				
				// Whole kilobytes, truncated: 500,000 bytes gives 488, so "488KB". Exactly
				// 1,048,576 bytes gives kb=1024, which is not above 1024 and stays "1024KB".
				int kb = (int) (flen / 1024);
				
				String fl = 0 + "";
				
				// more than 1MB
				if (kb > 1024)
				{
					int mb = kb / 1024;
					// The megabyte remainder is turned into tenths. For example, 1,572,864 bytes
					// gives mb=1 and kb=5, so the text reads "1,5MB".
					kb = (int) (flen % (1024 * 1024)) * 10 / (1024 * 1024);
					fl = Integer.toString(mb) + "," + Integer.toString(kb) + "MB";
				}
				else 
				{
					fl = Integer.toString(kb) + "KB";
				}
				message = fl;
			}
		}
		
		
		if (Constants.DEBUG_MESSAGES) 
		{
			Constants.Log("sendingAPPLEsendmessage");
			Constants.Log("  message:" + message);
			Constants.Log("  partner:" + db.getNameFromId(mcursor.getInt(1)));
			Constants.Log("  alias:" + db.getAliasFromId(mcursor.getInt(9)));
			Constants.Log("  centralid:" + centralid);
			Constants.Log("  partner device token:" + regid);
			Constants.Log("  own regid:" + Constants.REGID);
			Constants.Log("  netmesid:" + netmesid);
			Constants.Log("  mtype:" + mcursor.getString(7));
			Constants.Log("  attachment:" + mcursor.getString(3));
			Constants.Log("  inetpath:" + mcursor.getString(12));
		}
		String alias = db.getAliasFromId(mcursor.getInt(9));
		String name = db.getNameFromId(mcursor.getInt(1));
		Integer profile = db.getAliasProfileFromId(mcursor.getInt(9));
		
		// Only the attachment's file name is posted; inet_path carries column 12, and the message
		// text is encrypted by SecurityUtils before sending.
		formparams.add(new BasicNameValuePair("device_token", regid));
		formparams.add(new BasicNameValuePair("message", crypter.encrypt(message)));
		formparams.add(new BasicNameValuePair("from_user", alias));
		formparams.add(new BasicNameValuePair("to_user", name));
		formparams.add(new BasicNameValuePair("netmesid", netmesid));
		formparams.add(new BasicNameValuePair("mtype", mcursor.getString(7)));
		formparams.add(new BasicNameValuePair("regid", Constants.REGID));
		formparams.add(new BasicNameValuePair("central_id", centralid));
		formparams.add(new BasicNameValuePair("attachment", new File(mcursor.getString(3)).getName()));
		formparams.add(new BasicNameValuePair("inet_path", mcursor.getString(12)));
		formparams.add(new BasicNameValuePair("profile", profile.toString()));
		
		db.close();
		HttpParams httpParameters = new BasicHttpParams();
		// The connection attempt is limited to 5 seconds and each socket read to 10 seconds, so a
		// stalled server cannot hold the wake lock indefinitely.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(Constants.AppleUrl);
		
		httpPost.setHeader("Authorization", getB64Auth(Constants.AppleUser, Constants.ApplePass));
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(formparams, "utf-8"));
			HttpResponse httpRes = httpclient.execute(httpPost);
			if (httpRes != null)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(httpRes.getEntity().getContent()));
				String inputLine;
				// Each reply line is judged on its own; any line without "Error" marks the row
				// sent, so a multi-line reply can update the row more than once.
				if (in != null) while ((inputLine = in.readLine()) != null)
				{
					if (Constants.DEBUG_GCM) Constants.Log("Apple send reply:" + inputLine);
					
					if (inputLine.contains("Unauthorized"))
					{
						db.open();
						db.deleteMessage(mcursor.getString(0));
						db.close();
					}
					if (inputLine.contains("Error"))
					{
						db.open();
						// Only these two error kinds delete the row; any other error leaves it at
						// status 0 so the next pass retries it.
						if (inputLine.contains("InvalidRegistration"))
						{
							db.deleteMessage(mcursor.getString(0));
						}
						if (inputLine.contains("NotRegistered"))
						{
							if (Constants.DEBUG_MESSAGES) Constants.Log("Error sending " + inputLine);
							db.deleteMessage(mcursor.getString(0));
						}
						db.close();
						if (Constants.DEBUG_MESSAGES) Constants.Log("Error sending " + inputLine);
					}
					else
					{
						// The database is reopened here because it was closed before the network
						// call.
						db.open();
						db.setSent(mcursor.getLong(0), netmesid);
						db.close();
						change = true;
						from_user = name;
						to_user = alias;
						
						if (Constants.DEBUG_MESSAGES) Constants.Log("GCMsend_response: " + inputLine);
					}
				}
			}
			else if (Constants.DEBUG_MESSAGES) Constants.Log("APPLE send null response");
		}
		catch (IOException e)
		{
			Constants.Log("APPLEsend IOException " + e.toString());
		}
		// Frees the client's connections on every path, including after an IOException.
		httpclient.getConnectionManager().shutdown();
		Constants.Log("");
	}
	
	/**
	 * Entry point for each row that is ready to send. The registration id decides the route:
	 * "APA91x" or any id of three characters or fewer stays here and posts to Constants.GcmUrl,
	 * while "abcd1234" goes to sendDirectNotificationApple.
	 */
	public void sendDirectNotification(Cursor mcursor)
	{
		SecurityUtils crypter = new SecurityUtils();
		List <NameValuePair> formparams = new ArrayList <NameValuePair>();
		SqlConnector db = new SqlConnector(ctx);
		db.open();
		String regid =  db.getContactsRegid(db.getNameFromId(mcursor.getInt(1)), db.getAliasFromId(mcursor.getInt(9)));
		// The database is closed before delegating, because the Apple method opens its own handle.
		if((regid.length() > 3) && (!regid.substring(0, 3).matches("APA")))
		{
			db.close();
			sendDirectNotificationApple(mcursor);
			return;
		}
		
		String centralid = db.getCentralIdFromAlias(db.getAliasFromId(mcursor.getInt(9)));
		String netmesid;
		// Same netmesid rule as the Apple path, so a retried type 0 row gets the same id again,
		// provided column 4 is unchanged.
		if (mcursor.getInt(7) == 0) 
		{
			netmesid = mcursor.getString(0) + "_" + mcursor.getString(4);
			
			ContentValues values = new ContentValues();
			values.put("netmesid", netmesid);
			db.db.update("messages", values, "id = " + mcursor.getInt(0), null);
		}
		else netmesid = mcursor.getString(6);
		String message = db.sqlUnPrep(mcursor.getString(5));
		if (mcursor.getString(3).trim().length() > 0)
		{
			File attachment = new File(mcursor.getString(3));
			if (attachment.exists())
			{
				Long flen = attachment.length();
				
				int kb = (int) (flen / 1024);
				
				String fl = 0 + "";
				
				// more than 1MB
				if (kb > 1024)
				{
					int mb = kb / 1024;
					// The megabyte remainder is turned into tenths. For example, 1,572,864 bytes
					// gives mb=1 and kb=5, so the text reads "1,5MB".
					kb = (int) (flen % (1024 * 1024)) * 10 / (1024 * 1024);
					fl = Integer.toString(mb) + "," + Integer.toString(kb) + "MB";
				}
				else 
				{
					fl = Integer.toString(kb) + "KB";
				}
				message = fl;
			}
		}
		
		
		if (Constants.DEBUG_MESSAGES) 
		{
			Constants.Log("sendingGCMsendmessage");
			Constants.Log("  message:" + message);
			Constants.Log("  partner:" + db.getNameFromId(mcursor.getInt(1)));
			Constants.Log("  alias:" + db.getAliasFromId(mcursor.getInt(9)));
			Constants.Log("  centralid:" + centralid);
			Constants.Log("  partner regid:" + regid);
			Constants.Log("  own regid:" + Constants.REGID);
			Constants.Log("  netmesid:" + netmesid);
			Constants.Log("  mtype:" + mcursor.getString(7));
			Constants.Log("  attachment:" + mcursor.getString(3));
			Constants.Log("  inetpath:" + mcursor.getString(12));
		}
		String alias = db.getAliasFromId(mcursor.getInt(9));
		String name = db.getNameFromId(mcursor.getInt(1));
		Integer profile = db.getAliasProfileFromId(mcursor.getInt(9));
		
		// The registration_id field plus data.-prefixed payload fields form the form-encoded
		// request; data.status is always posted as "0".
		formparams.add(new BasicNameValuePair("registration_id", regid));
		formparams.add(new BasicNameValuePair("data.message", crypter.encrypt(message)));
		formparams.add(new BasicNameValuePair("data.from_user", alias));
		formparams.add(new BasicNameValuePair("data.to_user", name));
		formparams.add(new BasicNameValuePair("data.netmesid", netmesid));
		formparams.add(new BasicNameValuePair("data.mtype", mcursor.getString(7)));
		formparams.add(new BasicNameValuePair("data.status", "0"));
		formparams.add(new BasicNameValuePair("data.regid", Constants.REGID));
		formparams.add(new BasicNameValuePair("data.centralid", centralid));
		formparams.add(new BasicNameValuePair("data.attachment", new File(mcursor.getString(3)).getName()));
		formparams.add(new BasicNameValuePair("data.inetpath", mcursor.getString(12)));
		formparams.add(new BasicNameValuePair("data.profile", profile.toString()));
		
		db.close();
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(Constants.GcmUrl);
		
		// Constants.GcmAuthKey is used as the full header value, without the Basic encoding used
		// on the Apple path.
		httpPost.setHeader("Authorization", Constants.GcmAuthKey);
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(formparams, "utf-8"));
			HttpResponse httpRes = httpclient.execute(httpPost);
			if (httpRes != null)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(httpRes.getEntity().getContent()));
				String inputLine;
				// The reply rules match the Apple path: Unauthorized, InvalidRegistration and
				// NotRegistered delete the row, and any line without "Error" marks it sent.
				if (in != null) while ((inputLine = in.readLine()) != null)
				{
					if (Constants.DEBUG_GCM) Constants.Log("GCMsend reply:" + inputLine);
					
					if (inputLine.contains("Unauthorized"))
					{
						db.open();
						db.deleteMessage(mcursor.getString(0));
						db.close();
					}
					if (inputLine.contains("Error"))
					{
						db.open();
						if (inputLine.contains("InvalidRegistration"))
						{
							db.deleteMessage(mcursor.getString(0));
						}
						if (inputLine.contains("NotRegistered"))
						{
							if (Constants.DEBUG_MESSAGES) Constants.Log("Error sending " + inputLine);
							db.deleteMessage(mcursor.getString(0));
						}
						db.close();
						if (Constants.DEBUG_MESSAGES) Constants.Log("Error sending " + inputLine);
					}
					else
					{
						db.open();
						db.setSent(mcursor.getLong(0), netmesid);
						db.close();
						change = true;
						from_user = name;
						to_user = alias;
						
						if (Constants.DEBUG_MESSAGES) Constants.Log("GCMsend_response: " + inputLine);
					}
				}
			}
			else if (Constants.DEBUG_MESSAGES) Constants.Log("GCMsend null response");
		}
		catch (IOException e)
		{
			// An IOException only logs; the row stays unsent and is retried when the alarm
			// triggers the next pass.
			Constants.Log("GCMsend IOException " + e.toString());
		}
		httpclient.getConnectionManager().shutdown();
		Constants.Log("");
	}
}
