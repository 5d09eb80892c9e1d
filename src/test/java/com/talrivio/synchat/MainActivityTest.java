package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
}
