package com.talrivio.synchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts each test from a new app state, as a new process would, with the backend stand-in on this
 * machine; the helpers work the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	BackendServer backend;
	ActivityController<MainActivity> controller;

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
		Constants.AutoPlayAudio = false;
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
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !Constants.REGID.isEmpty());
		return controller.get();
	}

	/** The app with the ID alice, on My IDs. */
	MainActivity startWithAlice() {
		MainActivity activity = startApp();
		open(activity, 2);
		addAlias(activity, "alice", "secret");
		return activity;
	}

	/** The app with the ID alice, whose contact carol holds an ID registered from elsewhere. */
	MainActivity startWithContact() {
		MainActivity activity = startApp();
		open(activity, 2);
		addAlias(activity, "carol", "pw");
		forgetLocally("carol");
		addAlias(activity, "alice", "secret");
		open(activity, 0);
		addContact(activity, "carol");
		return activity;
	}

	/** Opens the conversation with the first contact, from the Contacts list. */
	static void openChat(MainActivity activity) {
		open(activity, 0);
		shadowOf(Constants.cof.listContacts).performItemClick(0);
		idle();
	}

	/** Opens the drawer's item: 0 Contacts, 1 Chats, 2 My IDs. */
	static void open(MainActivity activity, int position) {
		shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
		idle();
	}

	/** Fills in the Add ID dialog, presses Add and waits for the server's answer. */
	static EditAliasFragment addAlias(MainActivity activity, String name, String password) {
		Constants.alf.AddAlias();
		idle();
		EditAliasFragment fragment = (EditAliasFragment) activity.getSupportFragmentManager().findFragmentByTag("Add Alias");
		AlertDialog d = (AlertDialog) fragment.getDialog();
		((EditText) d.findViewById(R.id.eaf_id)).setText(name);
		((EditText) d.findViewById(R.id.eaf_password)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> fragment.httpTask.getStatus() == AsyncTask.Status.FINISHED);
		return fragment;
	}

	/** The ID stays on the server while this device forgets it, as if it were held elsewhere. */
	static void forgetLocally(String name) {
		SqlConnector db = db();
		db.deleteAlias(name);
		db.close();
	}

	static EditContactFragment addContact(MainActivity activity, String name) {
		Constants.cof.AddContact();
		idle();
		EditContactFragment fragment = (EditContactFragment) activity.getSupportFragmentManager().findFragmentByTag("Add Contact");
		AlertDialog d = (AlertDialog) fragment.getDialog();
		((EditText) d.findViewById(R.id.ecd_id)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> fragment.httpTask.getStatus() == AsyncTask.Status.FINISHED);
		return fragment;
	}

	static SqlConnector db() {
		SqlConnector db = new SqlConnector(Constants.ctx);
		db.open();
		return db;
	}

	/** Counts the message rows that match an SQL condition. */
	static int count(String where) {
		SqlConnector db = db();
		Cursor cursor = db.db.query("messages", Constants.messages_allColumns, where, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/** A push as a peer's app sends it through GCM. */
	static Map<String, String> push(String from, String to, String text, String netmesid, String mtype) {
		Map<String, String> push = new HashMap<>();
		push.put("from_user", from);
		push.put("to_user", to);
		push.put("message", new SecurityUtils().encrypt(text));
		push.put("netmesid", netmesid);
		push.put("mtype", mtype);
		push.put("status", "0");
		push.put("regid", Constants.REGID);
		push.put("centralid", "1300");
		push.put("attachment", "");
		push.put("inetpath", "");
		push.put("profile", "0");
		return push;
	}

	/** Hands a push to GcmBroadcastReceiver as GCM does, then runs the service it starts. */
	static void deliver(Map<String, String> push) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> e : push.entrySet()) {
			if (!e.getKey().equals("registration_id")) intent.putExtra(e.getKey(), e.getValue());
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		idle();
	}

	/** Long-presses a row and picks the context menu item with this title. */
	static void contextMenu(ListView list, int position, String title) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) shadowOf(menu).clickOnItem(i);
		}
		idle();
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
