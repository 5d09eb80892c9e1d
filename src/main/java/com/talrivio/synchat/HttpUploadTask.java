/*
 * Uploads one file as a multipart POST and records the outcome in the local message database. The
 * caller sets filename, dbid, ftype, from and to before executing. onPreExecute takes a partial
 * wake lock. doInBackground streams the file and reports percentages through updateProgress.
 * onPostExecute stores the final progress, sent flag and server URL, broadcasts a list refresh,
 * then releases the lock. Because doInBackground always returns null, the error field is what
 * tells onPostExecute whether the upload failed.
 */
package com.talrivio.synchat;

import static com.talrivio.synchat.Constants.*;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUploadTask  extends AsyncTask<Void, Integer, String> {

	public String filename     = "";
	public long dbid           = 0;
	public String ftype        = "";
	/**
	 * Reset in onPreExecute and set in doInBackground on a non-200 response or on any exception;
	 * onPostExecute reads it to store progress 100 or 0.
	 */
	private Boolean error      = false;
	public String from         = "";
	public String to           = "";
	/**
	 * Chosen in doInBackground from ftype; on success it is stored as the message's internet path.
	 */
	public String urlServer    = "";
	Context ctx          = null;
	PowerManager.WakeLock wl   = null; 

	public HttpUploadTask(Context c){
		ctx = c; 
	}

	protected void onPreExecute(){
		super.onPreExecute();
		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the transfer goes on; it is released
		// as the last step of onPostExecute.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		if (DEBUG_HTTP) Log("HTTP UPLOAD TASK STARTED" + filename + "WLA");
		error = false;
	}


	protected String doInBackground(Void... params) {
		String lineEnd     = "\r\n";
		String twoHyphens  = "--";
		String boundary    = "*****";	
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		final int maxBufferSize = 1024*100;

		if (DEBUG_HTTP) Log("connecting to http");

		// matches is a whole-string regex test, so only an ftype of exactly "pic" goes to the
		// picture endpoint; any other value, including the empty default, goes to the attachment
		// endpoint.
		if (ftype.matches("pic")) {
			urlServer = UploadHost + "/synchat//uploadpic.php";
		} else {
			urlServer = UploadHost + "/synchat//uploadattach.php";
		}

		try {
			FileInputStream fileInputStream = new FileInputStream(new File(filename));
			URL url = new URL(urlServer);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// Sent as HTTP Basic auth; NO_WRAP keeps the Base64 output on one line, as a header
			// value must be.
			String creds = String.format("%s:%s",httpUsername,httpPassword);
			String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty ("Authorization", auth);	

			String connString1 = twoHyphens + boundary + lineEnd;
			String connString2 = "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filename + "\"" + lineEnd;
			String tailString1 = twoHyphens + boundary + twoHyphens + lineEnd;

			// Fixed-length streaming requires this to equal the bytes written exactly. It counts
			// the opening boundary, the part header, a blank line, the file, the line end and the
			// closing boundary; writeBytes writes one byte per char, so String lengths match.
			// Example: a 10-char path to a 1000-byte file gives 9 + 75 + 2 + 1000 + 2 + 11 = 1099.
			long requestLength = connString1.length() + connString2.length() + 
					lineEnd.length() + new File(filename).length() + lineEnd.length() + tailString1.length();
			conn.setFixedLengthStreamingMode((int)requestLength);

			conn.connect();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(connString1);
			dos.writeBytes(connString2);			
			dos.writeBytes(lineEnd);

			Integer bytesUploaded = connString1.length() + connString2.length() + lineEnd.length();
			// Multiplying by 100L keeps the product in long arithmetic; with the 1099-byte example
			// the header is 86 bytes, giving 8600 / 1099 = 7 percent.
			Integer progress = (int) (bytesUploaded*100L / requestLength);

			dos.flush();
			updateProgress(progress);

			// Chunk size is available() capped at 100 KiB; at end of file available() is 0, so
			// read is asked for 0 bytes, returns 0 and ends the loop, and an empty file never
			// enters it.
			bytesAvailable = fileInputStream.available();
			bufferSize     = Math.min(bytesAvailable, maxBufferSize);
			buffer         = new byte[bufferSize];
			bytesRead      = fileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize     = Math.min(bytesAvailable, maxBufferSize);
				bytesRead      = fileInputStream.read(buffer, 0, bufferSize);
				bytesUploaded = bytesUploaded + bytesRead;
				dos.flush();
				progress = (int) (bytesUploaded*100L / requestLength);
				updateProgress(progress);
			}

			dos.writeBytes(lineEnd);
			dos.writeBytes(tailString1);

			// Reading the response code completes the request, so it comes only after the closing
			// boundary has been written.
			Integer serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();
			if (DEBUG_HTTP) Log("HTTP Response Code " + serverResponseCode + " / Response Message " + serverResponseMessage);

			// Only a 200 response reports 100% here; any other code is an error, like an exception.
			if(serverResponseCode == HttpURLConnection.HTTP_OK){
				updateProgress(100);
			} else error = true;

			fileInputStream.close();
			dos.flush();
			dos.close();

		} catch (Exception e) {
			// The exact class is compared, so subclasses of FileNotFoundException skip this
			// branch; a missing source file deletes the message row by dbid, and error is still
			// set below.
			if (e.getClass() == FileNotFoundException.class) {
				if (DEBUG_MEDIA) Log("upload file not found. deleting message " + e.toString());
				SqlConnector db = new SqlConnector(Constants.ctx);
				db.open();
				db.deleteMessage(String.valueOf(dbid));
				db.close();
			}
			if (DEBUG_HTTP) Log("http upload error" + e.toString());
			error = true;
		}
		return null;
	}

	/**
	 * Called directly on the background thread, not through publishProgress. For non-picture
	 * uploads it writes the percentage to the message row. It broadcasts the percentage, with
	 * dbid, from and to, only while the chats fragment is showing the "chat" view.
	 */
	public void updateProgress(Integer p){
		if (!ftype.matches("pic")) {
			SqlConnector db = new SqlConnector(Constants.ctx);
			db.open();
			db.setProgress(dbid, p);
			db.close();

			if ((currentFragment != null) && (currentFragment.getClass() == FragmentChats.class)){		
				if(CURRENT_CHATS_VIEW.matches("chat")) {
					Intent i = new Intent("SYNchat_updateprogress");
					i.putExtra("dbid", Long.toString(dbid));
					i.putExtra("progress", p.toString());
					i.putExtra("from",from);
					i.putExtra("to",to);


					LocalBroadcastManager.getInstance(Constants.ctx).sendBroadcast(i);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		SqlConnector db = new SqlConnector(ctx);

		// On success, pictures are also marked sent here; other attachments only get progress 100
		// and the endpoint URL as their internet path.
		if (!error) {
			if (DEBUG_HTTP) Log("http upload successfull");

			db.open();
			db.setProgress(dbid, 100);
			if (ftype.matches("pic")) {
				db.setSent(dbid, "1");
			}
			db.setInetPath(dbid, urlServer);
			db.close();
		} else {
			db.open();
			db.setProgress(dbid, 0);
			db.close();
			if (DEBUG_HTTP) Log("http upload error ");
		}

		Intent intent = new Intent("SYNchat_updatelist");
		intent.putExtra("from",from);
		intent.putExtra("to",to);

		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

		// Runs after every upload, whether it succeeded or failed.
		sendMessages(ctx);

		if (DEBUG_HTTP) Log("HTTP UPLOAD TASK FINISHED" + filename + "WLR");
		wl.release();
		super.onPostExecute(result);
	}
}
