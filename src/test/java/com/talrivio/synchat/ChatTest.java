/*
 * Tests the conversation screen and the chat list: tapping and long-pressing message rows, loading
 * older messages on scroll, going back to the list, ordering chats by time, and recording voice
 * clips. Adapter items are maps, and only those whose "type" is "message" are message rows.
 * lastMessage and messageRows skip every other item. Each test builds its state either through
 * startWithContact and pushes or by writing rows straight into SqlConnector.
 */
package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;

public class ChatTest extends AppTestBase {
	/** The list position of the newest message row. */
	static int lastMessage(ListView list) {
		// This walks back from the last item to the nearest message row, so the list must contain
		// at least one message row.
		int position = list.getCount() - 1;
		while (!"message".equals(((Map<?, ?>) list.getAdapter().getItem(position)).get("type"))) position--;
		return position;
	}

	static int messageRows(ListView list) {
		int rows = 0;
		for (int i = 0; i < list.getCount(); i++) if ("message".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("type"))) rows++;
		return rows;
	}

	MainActivity startInChatWithAMessage() {
		MainActivity activity = startWithContact();
		// An incoming text with netmesid 7_x. It is stored as an mtype=10 row that the later tests
		// look up.
		deliver(push("carol", "alice", "hi alice", "7_x", "0"));
		openChat(activity);
		return activity;
	}

	@Test
	public void tappingARowTwiceConfirmsIt() {
		startInChatWithAMessage();
		ListView list = Constants.chf.listConversation;
		// Two taps on the same row with no idling between them count as one double tap.
		shadowOf(list).performItemClick(lastMessage(list));
		shadowOf(list).performItemClick(lastMessage(list));
		idle();
		// The double tap marks the row status 3 and queues an mtype=2 row. That row's push carries
		// the original netmesid, 7_x.
		assertEquals(1, count("(mtype=10) AND (status=3)"));
		waitFor(() -> count("(mtype=2) AND (status=1)") == 1);
		assertTrue(backend.pushes().stream().anyMatch(p -> "2".equals(p.get("mtype")) && "7_x".equals(p.get("netmesid"))));
	}

	@Test
	public void copiesAndDeletesAMessage() {
		startInChatWithAMessage();
		ListView list = Constants.chf.listConversation;
		contextMenu(list, lastMessage(list), "Copy");
		ClipboardManager clipboard = (ClipboardManager) Constants.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Delete needs the confirmation dialog as well. After it, neither the row nor the list
		// item remains.
		contextMenu(list, lastMessage(list), "Delete Message");
		confirm();
		assertEquals(0, count("mtype=10"));
		assertEquals(0, messageRows(list));
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() throws Exception {
		MainActivity activity = startWithContact();
		SqlConnector db = db();
		// Thirty incoming rows, m0 to m29, each with its own netmesid. Only 20 appear when the
		// chat opens.
		for (int i = 0; i < 30; i++) db.addMessage("carol", "alice", "I", "", "m" + i, i + "_x", 10, 0, "", 0);
		db.close();
		openChat(activity);
		ListView list = Constants.chf.listConversation;
		assertEquals(20, messageRows(list));
		// AbsListView has no getter for its scroll listener, so the field is read by reflection.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		// Selecting position 0 and laying the list out puts the first row at the top. The idle
		// scroll state then loads the other 10.
		list.setSelection(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(30, messageRows(list));
	}

	@Test
	public void backReturnsToTheListWhereDeleteConversationKeepsTheContact() {
		MainActivity activity = startInChatWithAMessage();
		activity.onBackPressed();
		idle();
		// Back leaves the conversation for the chat list: the view is "main", the input area is
		// hidden, and the title is "Chats".
		assertEquals("main", Constants.CURRENT_CHATS_VIEW);
		assertEquals(View.GONE, Constants.chf.lyEnterMessage.getVisibility());
		assertEquals("Chats", activity.getTitle());
		// A chat row lists the contact's name before the alias's.
		assertTrue(listText(Constants.chf.listConversation, 0).contains("carol\nalice\n"));
		contextMenu(Constants.chf.listConversation, 0, "Delete Conversation");
		confirm();
		// Delete Conversation removes every row with mtype below 90, yet the contact record is
		// kept.
		assertEquals(0, count("mtype<90"));
		assertEquals(0, Constants.chf.listConversation.getCount());
		assertTrue(db().getContactsRecordId("carol", "alice") >= 0);
	}

	static void setTime(SqlConnector db, String message, String time) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		// This updates every row whose text equals message, with the text bound as a parameter.
		db.db.update("messages", values, "message = ?", new String[] { message });
	}

	@Test
	public void theListShowsTheNewestChatFirstWithItsNewestMessage() {
		MainActivity activity = startWithContact();
		SqlConnector db = db();
		db.addContact("dave", "", "alice", "APA91dave", "1400", "0");
		db.addMessage("carol", "alice", "I", "", "in May", "1_x", 10, 0, "", 0);
		db.addMessage("carol", "alice", "I", "", "in June", "2_x", 10, 0, "", 0);
		db.addMessage("dave", "alice", "I", "", "hello", "3_x", 10, 0, "", 0);
		// Month names follow the default locale, as the app writes them.
		SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
		// carol's newest message is dated 1 June 08:00, which is later than both May 31 20:00
		// times.
		setTime(db, "in May", format.format(new GregorianCalendar(2026, Calendar.MAY, 31, 20, 0).getTime()));
		setTime(db, "in June", format.format(new GregorianCalendar(2026, Calendar.JUNE, 1, 8, 0).getTime()));
		// a time stored under another locale's month names
		setTime(db, "hello", "31 Mai 2026 20:00:00");
		db.close();
		open(activity, 1);
		ListView list = Constants.chf.listConversation;
		// One row per contact: carol comes first with "in June", and dave is listed even with his
		// foreign month name.
		assertEquals(2, list.getCount());
		assertEquals("in June", ((Map<?, ?>) list.getAdapter().getItem(0)).get("last_message"));
		assertTrue(listText(list, 1).contains("dave"));
	}

	@Test
	public void recordsAndSendsAVoiceClip() throws Exception {
		MainActivity activity = startWithContact();
		openChat(activity);
		Constants.chf.butAudio.performClick();
		assertEquals(View.VISIBLE, Constants.chf.imRecording.getVisibility());
		// Two seconds of looper time move the recording timer to 00:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:02", Constants.chf.audioTimerText.getText().toString());
		// what the microphone recorded
		FileOutputStream clip = new FileOutputStream(Constants.chf.audioFile);
		clip.write(new byte[2048]);
		clip.close();
		// Send stops the recording and sends the file under its ".a" name. The backend must hold
		// it and the push must name it.
		Constants.chf.butSend.performClick();
		idle();
		assertEquals(View.GONE, Constants.chf.imRecording.getVisibility());
		String name = Constants.chf.audioFile.getName();
		assertTrue(name.endsWith(".a"));
		waitFor(() -> backend.pushes().size() == 1);
		assertEquals(name, backend.pushes().get(0).get("attachment"));
		assertTrue(backend.hasAttachment(name));
	}

	@Test
	public void cancellingOrLeavingTheAppDiscardsARecording() throws Exception {
		MainActivity activity = startWithContact();
		openChat(activity);
		Constants.chf.butAudio.performClick();
		File first = Constants.chf.audioFile;
		new FileOutputStream(first).close();
		// Cancel deletes the recorded file.
		Constants.chf.butCancelAudio.performClick();
		assertFalse(first.exists());
		Constants.chf.butAudio.performClick();
		File second = Constants.chf.audioFile;
		new FileOutputStream(second).close();
		// Pausing the activity discards the second recording too and hides the indicator. No
		// outgoing row is ever created.
		controller.pause();
		idle();
		assertFalse(second.exists());
		assertEquals(View.GONE, Constants.chf.imRecording.getVisibility());
		assertEquals(0, count("mtype=0"));
	}
}
