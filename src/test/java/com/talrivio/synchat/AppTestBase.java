package com.talrivio.synchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts each test from a new app state, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	BackendServer backend;

	@Before
	public void resetState() throws Exception {
		backend = new BackendServer(Constants.httpUsername, Constants.httpPassword, Constants.GcmAuthKey, Constants.AppleUser, Constants.ApplePass);
		String url = backend.start();
		Constants.BackendHost = url;
		Constants.UploadHost = url;
		Constants.DownloadHost = url;
		Constants.GcmUrl = url + "/gcm/send";
		Constants.AppleUrl = url + "/synchat/apple_push.php";
		Constants.CURRENT_CHATS_VIEW = "main";
		Constants.CURRENT_PARTNER = "";
		Constants.CURRENT_ALIAS = "";
		Constants.REGID = "";
		Constants.settingsREGID = "";
		Constants.uploadTask = null;
		Constants.downloadTask = null;
		Constants.resizeTasks = 0;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Starts the app and waits for its GCM registration. */
	MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !Constants.REGID.isEmpty());
		return activity;
	}

	/** Opens the drawer's item: 0 Contacts, 1 Chats, 2 My IDs. */
	static void open(MainActivity activity, int position) {
		shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
		idle();
	}

	/** Long-presses a row and picks the context menu item with this title. */
	static void contextMenu(ListView list, int position, String title) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) shadowOf(menu).clickOnItem(i);
		}
		idle();
	}

	/** The texts of a list row, as its adapter draws it. */
	static String listText(ListView list, int position) {
		StringBuilder text = new StringBuilder();
		collectTexts(list.getAdapter().getView(position, null, list), text);
		return text.toString();
	}

	static void collectTexts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if ((view instanceof TextView) && (((TextView) view).length() > 0)) text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** The dialog of the fragment shown under this tag. */
	static AlertDialog dialog(MainActivity activity, String tag) {
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Answers Yes to the confirmation dialog that is showing. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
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
