package com.talrivio.synchat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * Turns a picked or recorded video into the ".v" clip that is sent, writes its thumb, then puts the
 * clip in the message row in place of the VIDEO_CONVERSION_IN_PROGRESS marker and starts sending.
 * The clip keeps the source's encoding; no transcoder is bundled.
 */
public class ResizeVideo extends AsyncTask<Void, Void, Void> {
	public File aviFile = null;
	public Integer dbid = 0;
	public String from_user = "";
	public String to_user = "";
	Context ctx = null;
	File clip = null;

	public ResizeVideo(Context c) {
		ctx = c;
	}

	@Override
	protected void onPreExecute() {
		Constants.resizeTasks++;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// "clip.mp4" becomes "clip.v", the name the chat list looks for while the conversion runs
		String path = aviFile.getAbsolutePath();
		clip = new File(path.substring(0, path.length() - 3) + "v");
		try {
			MainActivity.copy(new FileInputStream(aviFile), clip);
			aviFile.delete();
			Constants.resampleThumb(clip.getAbsolutePath());
		} catch (Exception e) {
			Constants.Log("video conversion error " + e.toString());
			clip = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		SqlConnector db = new SqlConnector(ctx);
		db.open();
		if (clip == null) db.deleteMessage(dbid.toString());
		else db.updateMessageAttachment(dbid, clip.getAbsolutePath());
		db.close();
		// Counted down only once the row no longer holds the marker, so that a send pass running
		// meanwhile does not start this conversion again.
		Constants.resizeTasks--;
		Intent intent = new Intent("SYNchat_updatelist");
		intent.putExtra("from", to_user);
		intent.putExtra("to", from_user);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		Constants.sendMessages(ctx);
	}
}
