package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectivityTest extends AppTestBase {
	static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) Constants.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		Constants.ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void pausesTransfersOffWifiAndResumesThemOnWifi() {
		startWithContact();
		SqlConnector db = db();
		db.addMessage("carol", "alice", "I", Constants.appendAttachmentsPath("pic.jpg").toString(), "", "9_x", 10, 0, "", 0);
		db.close();
		connect(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, count("(mtype=10) AND (progress=200)"));
		backend.putFile(false, "pic.jpg", new byte[] { 1, 2, 3 });
		connect(ConnectivityManager.TYPE_WIFI);
		waitFor(() -> count("(mtype=10) AND (progress=100)") == 1);
		assertEquals(3, Constants.appendAttachmentsPath("pic.jpg").length());
	}
}
