package com.talrivio.synchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts each test from a new app state, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void resetState() {
		Constants.CURRENT_CHATS_VIEW = "main";
		Constants.CURRENT_PARTNER = "";
		Constants.CURRENT_ALIAS = "";
		Constants.REGID = "";
		Constants.settingsREGID = "";
		Constants.uploadTask = null;
		Constants.downloadTask = null;
		Constants.resizeTasks = 0;
	}

	MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Runs the main thread's posted work until the condition holds, waiting on background tasks. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
