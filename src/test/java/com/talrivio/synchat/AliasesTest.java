/*
 * Drives the My IDs screen through the activity against the test backend. It covers adding IDs,
 * reclaiming one with its password, changing the password and privacy mode, and unregistering. The
 * base class helpers start the activity with alice registered, open context menus and dialogs, and
 * confirm them. waitFor polls until the asynchronous HTTP tasks have written to the database.
 */
package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

public class AliasesTest extends AppTestBase {
	/**
	 * Returns the first row that getAllAliases gives for the name, closing its own connection.
	 */
	static Map<String, String> alias(String name) {
		SqlConnector db = db();
		Map<String, String> row = db.getAllAliases(name).get(0);
		db.close();
		return row;
	}

	@Test
	public void addsANewId() {
		MainActivity activity = startWithAlice();
		assertEquals(1, Constants.alf.listAliases.getAdapter().getCount());
		assertEquals("secret", alias("alice").get("details"));
		// adding an ID that this device holds replaces it
		addAlias(activity, "o'neil", "pw");
		addAlias(activity, "o'neil", "pw");
		assertEquals(2, Constants.alf.listAliases.getAdapter().getCount());
	}

	@Test
	public void reclaimsAnIdWithItsPasswordAndRefusesAWrongOne() {
		MainActivity activity = startWithAlice();
		String centralid = alias("alice").get("centralid");
		forgetLocally("alice");
		// Once the local copy is gone, a wrong password shows the error and stores nothing, while
		// the right one brings back the same centralid.
		EditAliasFragment refused = addAlias(activity, "alice", "guess");
		assertEquals("ID taken or wrong password!", ((TextView) refused.getDialog().findViewById(R.id.eaf_check)).getText().toString());
		refused.dismiss();
		assertEquals(0, (int) db().countAliases());
		addAlias(activity, "alice", "secret");
		assertEquals(centralid, alias("alice").get("centralid"));
	}

	@Test
	public void changesThePassword() {
		MainActivity activity = startWithAlice();
		contextMenu(Constants.alf.listAliases, 0, "Change Password");
		AlertDialog d = dialog(activity, "Change Password");
		((EditText) d.findViewById(R.id.eapw_password)).setText("better");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The password is stored only after the server answers, hence the polling.
		waitFor(() -> "better".equals(alias("alice").get("details")));
		forgetLocally("alice");
		addAlias(activity, "alice", "better");
		assertEquals(1, Constants.alf.listAliases.getAdapter().getCount());
	}

	@Test
	public void changesThePrivacyMode() {
		MainActivity activity = startWithAlice();
		contextMenu(Constants.alf.listAliases, 0, "Change Privacy Mode");
		AlertDialog d = dialog(activity, "Change Privacy");
		((Spinner) d.findViewById(R.id.spinProfile)).setSelection(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1".equals(alias("alice").get("profile")));
		assertTrue(listText(Constants.alf.listAliases, 0).contains("PRIVATE ID"));
	}

	@Test
	public void unregistersAnIdWithItsContactsAndMessages() {
		MainActivity activity = startWithAlice();
		SqlConnector db = db();
		db.addContact("bob", "", "alice", "APA91bob", "1200", "0");
		db.addMessage("bob", "alice", "I", "", "hi", "1_x", 10, 0, "", 0);
		db.close();
		addAlias(activity, "zed", "pw");
		ListView list = Constants.alf.listAliases;
		contextMenu(list, 0, "Unregister ID");
		// the server answers only after another ID has been long-pressed
		synchronized (backend) {
			confirm();
			list.showContextMenuForChild(list.getChildAt(1));
		}
		waitFor(() -> Constants.alf.listAliases.getAdapter().getCount() == 1);
		assertEquals("zed", ((Map<?, ?>) Constants.alf.listAliases.getAdapter().getItem(0)).get("name"));
		db.open();
		assertEquals(0, (int) db.countContacts());
		assertEquals(0, (int) db.countMessages());
		db.close();
	}

	@Test
	public void keepsAnIdThatAnotherDeviceHolds() {
		MainActivity activity = startWithAlice();
		// A different registration id makes another device the holder, so the ID stays listed once
		// the request has finished.
		Constants.REGID = "APA91another";
		contextMenu(Constants.alf.listAliases, 0, "Unregister ID");
		confirm();
		waitFor(() -> Constants.alf.httpTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(1, Constants.alf.listAliases.getAdapter().getCount());
	}
}
