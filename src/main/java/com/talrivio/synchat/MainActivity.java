/*
 * Hosts a navigation drawer that swaps one of three shared fragments, held in Constants, into the
 * main content. It loads the settings at creation, saves them whenever a menu toggle changes, and
 * listens for a local download broadcast and for a broadcast that opens one conversation. Picker
 * results arrive in onActivityResult. An ID picture becomes an outgoing row of type 91. Photos,
 * gallery pictures and videos are copied into the attachments folder and queued as outgoing
 * messages, with videos going through ResizeVideo first. The chat view state in Constants decides
 * the title and what back does.
 */
package com.talrivio.synchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The one activity: a navigation drawer over Contacts, Chats and My IDs, the options menu with Add
 * and the settings, and the results of the attachment and ID picture pickers.
 */
public class MainActivity extends GooglePushMessage {
	/**
	 * Request code for the ID picture picker, kept outside the 1212 to 1215 range that the
	 * attachment pickers use.
	 */
	private static final int PICK_USERPIC = 1216;
	private static final String[] sections = { "Contacts", "Chats", "My IDs" };

	/**
	 * True from onPause until the next onResume.
	 */
	public Boolean activityPaused = false;
	/** Where the camera writes a photo taken for request 1212. */
	public File image = null;
	public Boolean userpicattached = false;
	DrawerLayout drawer;

	/**
	 * Each local SYNchat_download broadcast starts the next unfinished download, unless one is
	 * already running.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Constants.receiveMessages(Constants.ctx);
		}
	};

	/** Tapping a message notification opens that conversation. */
	BroadcastReceiver remoteMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Constants.CURRENT_PARTNER = intent.getStringExtra("MSG_IN_CONTACT");
			Constants.CURRENT_ALIAS = intent.getStringExtra("MSG_IN_ALIAS");
			SqlConnector db = new SqlConnector(Constants.ctx);
			db.open();
			// If the contact has no details, the title falls back to the partner's name.
			String details = db.getContactDetails(db.getContactsRecordId(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS).toString());
			db.close();
			if (details.matches("")) Constants.CURRENT_DETAILS = Constants.CURRENT_PARTNER; else Constants.CURRENT_DETAILS = details;
			Constants.CURRENT_CHATS_VIEW = "chat";
			// Switching to Chats while the view is "chat" sets the title to CURRENT_DETAILS.
			onNavigationDrawerItemSelected(1);
			Constants.chf.reloadList();
			// REORDER_TO_FRONT brings the existing activity forward instead of stacking a new one.
			startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.mainActivity = this;
		SqlConnector db = new SqlConnector(Constants.ctx);
		db.open();
		// Settings are loaded before any fragment or menu is built.
		db.readSettings();
		db.close();

		setContentView(R.layout.activity_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sections));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawer.closeDrawers();
				onNavigationDrawerItemSelected(position);
			}
		});

		// The three fragments are created once per activity and reused on every drawer switch.
		Constants.chf = new FragmentChats();
		Constants.cof = new FragmentContacts();
		Constants.alf = new FragmentAliases();
		onNavigationDrawerItemSelected(1);

		// One receiver is registered with the local broadcast manager and the other with the
		// system, and onDestroy unregisters each the same way.
		LocalBroadcastManager.getInstance(Constants.ctx).registerReceiver(downloadReceiver, new IntentFilter("SYNchat_download"));
		registerReceiver(remoteMessageReceiver, new IntentFilter("com.talrivio.synchat.REMOTEMSG"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(Constants.ctx).unregisterReceiver(downloadReceiver);
		unregisterReceiver(remoteMessageReceiver);
		super.onDestroy();
	}

	/** Position 0 is Contacts, 1 Chats and 2 My IDs. */
	public void onNavigationDrawerItemSelected(int position) {
		// Any position other than 0 or 2 falls through to Chats.
		Fragment fragment = Constants.chf;
		if (position == 0) fragment = Constants.cof;
		if (position == 2) fragment = Constants.alf;
		Constants.currentFragment = fragment;
		// commitAllowingStateLoss lets a broadcast switch the fragment after the state has been
		// saved, without an exception.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
		if ((position == 1) && Constants.CURRENT_CHATS_VIEW.matches("chat")) setTitle(Constants.CURRENT_DETAILS);
		else setTitle(sections[position]);
		// Rebuilds the menu, so Add appears only on Contacts and My IDs.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityPaused = false;
	}

	@Override
	protected void onPause() {
		activityPaused = true;
		// Tells any playing voice clip to stop when the activity leaves the screen.
		LocalBroadcastManager.getInstance(Constants.ctx).sendBroadcast(new Intent("SYNchat_stopaudio"));
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Inside a conversation, back returns to the conversation list instead of leaving the
		// activity.
		if ((Constants.currentFragment == Constants.chf) && Constants.CURRENT_CHATS_VIEW.matches("chat")) {
			Constants.CURRENT_CHATS_VIEW = "main";
			onNavigationDrawerItemSelected(1);
			Constants.chf.reloadList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if ((Constants.currentFragment == Constants.cof) || (Constants.currentFragment == Constants.alf)) {
			menu.add(0, 0, 0, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, 1, 1, "Auto play audio").setCheckable(true).setChecked(Constants.AutoPlayAudio);
		menu.add(0, 2, 2, "Mute alerts").setCheckable(true).setChecked(Constants.MuteAlerts);
		menu.add(0, 3, 3, "Hide pictures").setCheckable(true).setChecked(Constants.HidePictures);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Add exists only on Contacts and My IDs, so anything other than Contacts means the ID
		// list.
		if (item.getItemId() == 0) {
			if (Constants.currentFragment == Constants.cof) Constants.cof.AddContact(); else Constants.alf.AddAlias();
			return true;
		}
		if (item.getItemId() == 1) Constants.AutoPlayAudio = !Constants.AutoPlayAudio;
		else if (item.getItemId() == 2) Constants.MuteAlerts = !Constants.MuteAlerts;
		else if (item.getItemId() == 3) Constants.HidePictures = !Constants.HidePictures;
		else return super.onOptionsItemSelected(item);
		// The check mark is flipped by hand to match the toggled flag, and the new state is then
		// saved.
		item.setChecked(!item.isChecked());
		SqlConnector db = new SqlConnector(Constants.ctx);
		db.open();
		db.saveSettings();
		db.close();
		return true;
	}

	/** Picks the picture of the ID that Constants.settingAliasPictureCentralid names. */
	public void setPictureOnClick(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PICK_USERPIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode != RESULT_OK) return;
		SqlConnector db = new SqlConnector(Constants.ctx);
		try {
			// A picture counts only when settingAliasPicture was raised, and the flag is lowered
			// first so a later result cannot reuse it.
			if ((requestCode == PICK_USERPIC) && Constants.settingAliasPicture) {
				Constants.settingAliasPicture = false;
				File pic = Constants.appendAttachmentsPath("userpic/" + Constants.settingAliasPictureCentralid);
				copy(getContentResolver().openInputStream(data.getData()), pic);
				Constants.convertContactThumb(pic);
				userpicattached = true;
				db.open();
				// The row has no contact or alias, direction "O", type 91 and the picture's path;
				// sendMessages then starts a send pass.
				db.addMessage("", "", "O", pic.getAbsolutePath(), "", "0", 91, 0, "", 0);
				db.close();
				Constants.alf.AliasesList_loadFromDB("");
				Constants.sendMessages(Constants.ctx);
				return;
			}
			// Any request code other than the ID picture and 1212 to 1215 is ignored.
			if ((requestCode < 1212) || (requestCode > 1215)) return;
			// named like a voice clip: the ID's centralid and the time
			db.open();
			// The name is the ID's centralid followed by day, full month name, year, hour, minute
			// and second, so two picks within one second get the same name.
			String name = db.getCentralIdFromAlias(Constants.CURRENT_ALIAS) + new SimpleDateFormat("ddMMMMyyyyHHmmss").format(new Date());
			File attachment;
			if (requestCode == 1212) {
				attachment = Constants.appendAttachmentsPath(name + ".jpg");
				// For 1212 the camera's file is moved into place, and data is not read.
				image.renameTo(attachment);
			} else if (requestCode == 1213) {
				attachment = Constants.appendAttachmentsPath(name + ".jpg");
				copy(getContentResolver().openInputStream(data.getData()), attachment);
			} else {
				attachment = Constants.appendAttachmentsPath(name + ".mp4");
				copy(getContentResolver().openInputStream(data.getData()), attachment);
			}
			// Codes 1212 and 1213 are pictures: each gets a thumbnail and is queued at once.
			if (requestCode <= 1213) {
				Constants.resampleThumb(attachment.getAbsolutePath());
				db.addMessage(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS, "O", attachment.getAbsolutePath(), "", "0", 0, 0, "", 0);
				Constants.sendMessages(Constants.ctx);
			} else {
				// A video row first holds the VIDEO_CONVERSION_IN_PROGRESS_ marker before the
				// path. ResizeVideo later puts the clip in its place, or deletes the row if the
				// copy failed.
				ResizeVideo rt = new ResizeVideo(Constants.ctx);
				rt.aviFile = attachment;
				rt.dbid = db.addMessage(Constants.CURRENT_PARTNER, Constants.CURRENT_ALIAS, "O",
					"VIDEO_CONVERSION_IN_PROGRESS_" + attachment.getAbsolutePath(), "", "0", 0, 0, "", 0);
				rt.from_user = Constants.CURRENT_ALIAS;
				rt.to_user = Constants.CURRENT_PARTNER;
				rt.execute();
			}
			db.close();
			Constants.chf.reloadList();
			Constants.chf.scrollDown();
		} catch (Exception e) {
			Constants.Log("attachment error " + e.toString());
		}
	}

	/**
	 * Copies in 100 KB chunks and closes both streams after the last one. A read returning 0 or -1
	 * ends the loop. ResizeVideo uses this too.
	 */
	static void copy(InputStream in, File target) throws Exception {
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[100 * 1024];
		int count;
		while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
		in.close();
		out.close();
	}
}
