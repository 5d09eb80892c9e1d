package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectivityTest extends AppTestBase {
	/**
	 * Sets the shadow's active network and then broadcasts CONNECTIVITY_ACTION, so that receivers
	 * re-read the network; idle lets them run.
	 */
	static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) Constants.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		Constants.ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void pausesTransfersOffWifiAndResumesThemOnWifi() {
		startWithContact();
		waitFor(() -> count("(mtype=92) AND (progress=100)") == 1);
		backend.putFile(false, "a.jpg", new byte[] { 1, 2, 3 });
		backend.putFile(false, "b.jpg", new byte[] { 4, 5 });
		SqlConnector db = db();
		db.addMessage("carol", "alice", "I", Constants.appendAttachmentsPath("a.jpg").toString(), "", "9_x", 10, 0, "", 0);
		db.addMessage("carol", "alice", "I", Constants.appendAttachmentsPath("b.jpg").toString(), "", "10_x", 10, 0, "", 0);
		db.close();
		// Wi-Fi drops while a.jpg is on its way, and is back before that download has ended
		synchronized (backend) {
			Constants.receiveMessages(Constants.ctx);
			idle();
			connect(ConnectivityManager.TYPE_MOBILE);
			assertEquals(2, count("(mtype=10) AND (progress=200)"));
			connect(ConnectivityManager.TYPE_WIFI);
		}
		waitFor(() -> (count("(mtype=10) AND (progress=100)") == 2) && (Constants.downloadTask.getStatus() == AsyncTask.Status.FINISHED));
		// b.jpg was served as two bytes, so a length of 2 shows the file was written whole after
		// the download resumed.
		assertEquals(2, Constants.appendAttachmentsPath("b.jpg").length());
	}
}
