package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SendingTest extends AppTestBase {
	static void sendText(String text) {
		Constants.chf.editMessage.setText(text);
		Constants.chf.butSend.performClick();
		idle();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Constants.ctx.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void sendsATextEncryptedThroughGcm() {
		MainActivity activity = startWithContact();
		openChat(activity);
		sendText("hello");
		assertTrue(listText(Constants.chf.listConversation, Constants.chf.listConversation.getCount() - 1).contains("hello"));
		waitFor(() -> count("(mtype=0) AND (status=1)") == 1);
		Map<String, String> push = backend.pushes().get(0);
		assertEquals(Constants.REGID, push.get("registration_id"));
		assertEquals("alice", push.get("from_user"));
		assertEquals("carol", push.get("to_user"));
		// The payload differs from the plain text, but SecurityUtils decrypts it back, so the text
		// travels encrypted.
		assertNotEquals("hello", push.get("message"));
		assertEquals("hello", new SecurityUtils().decrypt(push.get("message")));
	}

	@Test
	public void sendsToAnAppleDeviceThroughTheRelay() {
		MainActivity activity = startApp();
		String regid = Constants.REGID;
		// While REGID holds a non-GCM token, registering dave makes the backend store that token
		// as dave's device. Alice is then registered with the real REGID and adds dave. The push
		// carries device_token, a field the backend sets only on its Apple relay path.
		Constants.REGID = "apple-device-token";
		open(activity, 2);
		addAlias(activity, "dave", "pw");
		forgetLocally("dave");
		Constants.REGID = regid;
		addAlias(activity, "alice", "secret");
		open(activity, 0);
		addContact(activity, "dave");
		openChat(activity);
		sendText("hi dave");
		waitFor(() -> count("(mtype=0) AND (status=1)") == 1);
		Map<String, String> push = backend.pushes().get(0);
		assertEquals("apple-device-token", push.get("device_token"));
		assertEquals("hi dave", new SecurityUtils().decrypt(push.get("message")));
	}

	@Test
	public void deletesAMessageToAnUnregisteredDevice() {
		MainActivity activity = startWithContact();
		SqlConnector db = db();
		db.updateCentralidRegid(db.getContactsCentralId("carol", "alice"), "APA91unknown");
		db.close();
		openChat(activity);
		sendText("lost");
		waitFor(() -> count("mtype=0") == 0);
	}

	@Test
	public void retriesUnsentMessagesWhenTheAlarmFires() {
		MainActivity activity = startWithContact();
		String gcmUrl = Constants.GcmUrl;
		// Nothing listens on port 1, so the send fails, the message stays at status 0 and an alarm
		// is scheduled. Restoring the URL and firing that alarm sends the message and leaves no
		// alarm pending.
		Constants.GcmUrl = "http://127.0.0.1:1/gcm/send";
		openChat(activity);
		sendText("later");
		waitFor(() -> alarms().peekNextScheduledAlarm() != null);
		assertEquals(1, count("(mtype=0) AND (status=0)"));
		Constants.GcmUrl = gcmUrl;
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		waitFor(() -> count("(mtype=0) AND (status=1)") == 1);
		waitFor(() -> alarms().peekNextScheduledAlarm() == null);
	}

	@Test
	public void aMessageGoesFromOneIdToAnotherOnThisDevice() {
		MainActivity activity = startApp();
		open(activity, 2);
		addAlias(activity, "alice", "secret");
		// Both IDs are registered with this device's REGID, so the push to bob is addressed back
		// to this device. Delivering it stores the message for ID bob, with alice as the contact.
		addAlias(activity, "bob", "pw");
		open(activity, 0);
		addContact(activity, "bob");
		openChat(activity);
		sendText("Wie geht's?");
		waitFor(() -> backend.pushes().size() == 1);
		assertEquals("Wie geht's?", new SecurityUtils().decrypt(backend.pushes().get(0).get("message")));
		deliver(backend.pushes().get(0));
		SqlConnector db = db();
		assertEquals("Wie geht's?", db.getLastMessage("alice", "bob"));
		assertNotNull(db.getContactsRegid("alice", "bob"));
		db.close();
	}
}
