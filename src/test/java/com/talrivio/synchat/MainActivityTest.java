/*
 * Covers MainActivity's start-up and navigation. The app opens on the chats fragment with message
 * entry hidden, and the drawer swaps in the contacts and IDs fragments and retitles the activity.
 * Settings chosen from the options menu are written where SqlConnector.readSettings loads them
 * back into Constants.
 */
package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startsOnChatsAndRegistersWithGcm() {
		MainActivity activity = startApp();
		assertSame(Constants.chf, Constants.currentFragment);
		assertTrue(Constants.chf.isAdded());
		assertEquals("Chats", activity.getTitle());
		assertEquals(View.GONE, Constants.chf.lyEnterMessage.getVisibility());
		waitFor(() -> Constants.REGID.startsWith("APA91"));
	}

	@Test
	public void drawerOpensContactsAndMyIds() {
		MainActivity activity = startApp();
		ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
		shadowOf(drawerList).performItemClick(0);
		idle();
		assertTrue(Constants.cof.isAdded());
		assertFalse(Constants.chf.isAdded());
		assertEquals("Contacts", activity.getTitle());
		// Drawer row 2 replaces the contacts fragment with the IDs fragment.
		shadowOf(drawerList).performItemClick(2);
		idle();
		assertTrue(Constants.alf.isAdded());
		assertEquals("My IDs", activity.getTitle());
	}

	@Test
	public void settingsMenuSavesAndReadSettingsReadsBack() {
		MainActivity activity = startApp();
		Constants.AutoPlayAudio = false;
		shadowOf(activity).clickMenuItem(1);
		shadowOf(activity).clickMenuItem(2);
		shadowOf(activity).clickMenuItem(3);
		// The flags are cleared in memory after the three clicks, so they can only be true again
		// if readSettings loads them from what the clicks saved.
		Constants.AutoPlayAudio = false;
		Constants.MuteAlerts = false;
		Constants.HidePictures = false;
		SqlConnector db = new SqlConnector(activity);
		db.open();
		db.readSettings();
		db.close();
		assertTrue(Constants.AutoPlayAudio);
		assertTrue(Constants.MuteAlerts);
		assertTrue(Constants.HidePictures);
	}
}
