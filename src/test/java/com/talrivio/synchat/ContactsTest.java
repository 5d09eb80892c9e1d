package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class ContactsTest extends AppTestBase {
	/**
	 * Looks up the record by name and ID, then its details; the tests expect an empty string when
	 * no display name is set.
	 */
	static String details(String name, String alias) {
		SqlConnector db = db();
		String details = db.getContactDetails(db.getContactsRecordId(name, alias).toString());
		db.close();
		return details;
	}

	@Test
	public void addsAFoundContactUnderTheChosenId() {
		MainActivity activity = startWithContact();
		assertEquals("", details("carol", "alice"));
		assertEquals("C\ncarol\nalice\n", listText(Constants.cof.listContacts, 0));
	}

	@Test
	public void refusesAnUnknownContact() {
		MainActivity activity = startWithAlice();
		open(activity, 0);
		EditContactFragment fragment = addContact(activity, "nobody");
		assertEquals("No such contact!", ((TextView) fragment.getDialog().findViewById(R.id.ecd_check)).getText().toString());
		assertEquals(0, Constants.cof.listContacts.getAdapter().getCount());
	}

	@Test
	public void setsAndResetsTheDisplayName() {
		MainActivity activity = startWithContact();
		contextMenu(Constants.cof.listContacts, 0, "Set Display Name");
		AlertDialog d = dialog(activity, "Change Display Name");
		((EditText) d.findViewById(R.id.ecdd_id)).setText("Caro");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Caro", details("carol", "alice"));
		assertTrue(listText(Constants.cof.listContacts, 0).startsWith("C\nCaro\n"));
		contextMenu(Constants.cof.listContacts, 0, "Set Display Name");
		((Button) dialog(activity, "Change Display Name").findViewById(R.id.ecdd_reset)).performClick();
		idle();
		assertEquals("", details("carol", "alice"));
	}

	@Test
	public void deletesAContact() {
		MainActivity activity = startWithContact();
		contextMenu(Constants.cof.listContacts, 0, "Delete Contact");
		// while the question is open, a contact that sorts first arrives and the list reloads
		SqlConnector db = db();
		db.addContact("bob", "", "alice", "APA91bob", "1200", "0");
		db.close();
		LocalBroadcastManager.getInstance(Constants.ctx).sendBroadcast(new Intent("SYNchat_updatecontactpics"));
		idle();
		// Bob now sits at row 0, where carol was when the menu opened. Confirming must delete the
		// contact chosen then, not whatever row 0 holds now, so carol's record id becomes -1 while
		// bob stays.
		confirm();
		assertEquals(1, Constants.cof.listContacts.getAdapter().getCount());
		assertEquals(-1, (int) db().getContactsRecordId("carol", "alice"));
		assertTrue(db().getContactsRecordId("bob", "alice") >= 0);
	}
}
