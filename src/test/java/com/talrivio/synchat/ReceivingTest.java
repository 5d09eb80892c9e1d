/*
 * Feeds pushes to the app as if from GCM and checks what it stores, shows and answers. A message
 * from a new sender adds the contact, is confirmed back through the backend and raises a
 * notification. The tests also cover refused, repeated and confirmation pushes, and a notification
 * tap that opens the chat. notifications and statusIcon read results back through Robolectric
 * shadows.
 */
package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;

public class ReceivingTest extends AppTestBase {
	static int notifications() {
		// Counts the notifications currently posted to the shadow NotificationManager.
		return shadowOf((NotificationManager) Constants.ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	static int statusIcon(View row) {
		// Returns the resource id the row's status image was created from, so tests can compare
		// drawables by resource.
		return shadowOf(((ImageView) row.findViewById(R.id.imageStatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void storesAMessageFromANewSenderConfirmsItAndNotifies() {
		startWithAlice();
		deliver(push("carol", "alice", "hi alice", "7_x", "0"));
		SqlConnector db = db();
		assertTrue(db.getContactsRecordId("carol", "alice") >= 0);
		assertEquals("hi alice", db.getLastMessage("carol", "alice"));
		db.close();
		assertEquals(1, notifications());
		// The confirmation is sent in the background, so the test polls for it; it carries mtype
		// "1" and the received netmesid, and is addressed back to the sender.
		waitFor(() -> backend.pushes().size() == 1);
		Map<String, String> confirmation = backend.pushes().get(0);
		assertEquals("1", confirmation.get("mtype"));
		assertEquals("7_x", confirmation.get("netmesid"));
		assertEquals("carol", confirmation.get("to_user"));
	}

	@Test
	public void refusesWhatItMayNotStore() {
		startWithAlice();
		// Three pushes must all be refused: one to an ID not on this device, one whose attachment
		// name climbs out of its folder with "../", and a plain message sent after alice's profile
		// is set to 1. None may leave a message or a contact.
		Map<String, String> toUnknownId = push("carol", "nobody", "hi", "1_x", "0");
		Map<String, String> withPath = push("carol", "alice", "", "2_x", "0");
		withPath.put("attachment", "../x.jpg");
		deliver(toUnknownId);
		deliver(withPath);
		SqlConnector db = db();
		db.updateAliasProfile(Long.valueOf(db.getCentralIdFromAlias("alice")), 1);
		db.close();
		deliver(push("carol", "alice", "hi", "3_x", "0"));
		assertEquals(0, count(""));
		assertEquals(0, (int) db().countContacts());
	}

	@Test
	public void dropsARepeatedMessageButConfirmsItAgain() {
		startWithAlice();
		deliver(push("carol", "alice", "once", "7_x", "0"));
		// The second delivery repeats netmesid "7_x": only one row is stored, yet both deliveries
		// are confirmed, so two pushes reach the backend.
		deliver(push("carol", "alice", "once", "7_x", "0"));
		assertEquals(1, count("mtype=10"));
		waitFor(() -> backend.pushes().size() == 2);
	}

	@Test
	public void clicksInsteadOfNotifyingWhileTheChatIsOpen() {
		MainActivity activity = startWithContact();
		openChat(activity);
		deliver(push("carol", "alice", "are you there", "8_x", "0"));
		// With carol's chat open, the message goes straight into the conversation list and no
		// notification is posted.
		assertEquals(0, notifications());
		assertTrue(listText(Constants.chf.listConversation, Constants.chf.listConversation.getCount() - 1).contains("are you there"));
	}

	@Test
	public void deliveredAndReadConfirmationsShowInTheChatAndTheList() {
		MainActivity activity = startWithContact();
		openChat(activity);
		SendingTest.sendText("hello");
		waitFor(() -> count("(mtype=0) AND (status=1)") == 1);
		String netmesid = backend.pushes().get(0).get("netmesid");
		// A push with the sent message's netmesid and mtype "1" raises its status from 1 to 2; one
		// with mtype "2" then raises it to 3.
		deliver(push("carol", "alice", "", netmesid, "1"));
		assertEquals(1, count("(mtype=0) AND (status=2)"));
		deliver(push("carol", "alice", "", netmesid, "2"));
		assertEquals(1, count("(mtype=0) AND (status=3)"));
		int last = Constants.chf.listConversation.getCount() - 1;
		assertEquals(R.drawable.statr, statusIcon(Constants.chf.listConversation.getAdapter().getView(last, null, Constants.chf.listConversation)));
		activity.onBackPressed();
		idle();
		// Back on the chats list, carol's row shows nstatr where the chat row showed statr.
		assertEquals(R.drawable.nstatr, statusIcon(Constants.chf.listConversation.getAdapter().getView(0, null, Constants.chf.listConversation)));
	}

	@Test
	public void tappingTheNotificationOpensTheConversation() throws Exception {
		MainActivity activity = startWithAlice();
		deliver(push("carol", "alice", "hi alice", "7_x", "0"));
		// Sends the notification's content PendingIntent as a tap would; the app must switch to
		// the chat view for carol and show message entry.
		shadowOf((NotificationManager) Constants.ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
		idle();
		assertEquals("chat", Constants.CURRENT_CHATS_VIEW);
		assertEquals("carol", Constants.CURRENT_PARTNER);
		assertEquals("carol", activity.getTitle());
		assertEquals(View.VISIBLE, Constants.chf.lyEnterMessage.getVisibility());
	}
}
