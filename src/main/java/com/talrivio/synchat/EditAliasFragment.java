/*
 * Shows a dialog that takes an ID and a password. It posts them, with the push registration id, to
 * the backend's register_alias script through an HttpTask, and the answer must hold three fields.
 * onStart replaces the positive button's listener, so a click starts the request instead of
 * closing the dialog. onTaskCompleted then either shows an error and keeps the dialog open, or
 * stores the ID locally, reloads the ID list and dismisses. The typed password is held in a field
 * between the click and the answer, because it is stored with the ID.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Dialog that registers a new ID on the server, or reclaims an existing one with its password, and
 * stores it locally.
 */
public class EditAliasFragment extends DialogFragment implements OnHttpTaskCompleted {

	public ListView listAliases = null;
	public ArrayList<Map<String,String>> aliasesdata = new ArrayList<Map<String,String>>();
	HttpTask httpTask;
	/**
	 * The fragment itself, passed as the HttpTask callback from inside the anonymous listener,
	 * where this means the listener.
	 */
	EditAliasFragment self = this;
	String password = "";

	@Override
	public void onTaskCompleted(HttpResponse response) {
		if (Constants.DEBUG_HTTP) Constants.Log("http task edit alias completed");
		// found1 to found3 hold the answers for lookfor1 to lookfor3 as set in onStart.
		String userok = httpTask.found1;
		String centralid = httpTask.found2;
		String profile = httpTask.found3;
		// A wrong password or a failed request leaves the dialog open and stores nothing.
		if (userok.matches(Constants.NOTFOUND) || centralid.matches(Constants.NOTFOUND) || profile.matches(Constants.NOTFOUND)) {
			// The dialog may already be gone when the answer arrives, so the error is shown only
			// while it still exists.
			if (getDialog() != null) {
				TextView invalidId = (TextView) getDialog().findViewById(R.id.eaf_check);
				invalidId.setText("ID taken or wrong password!");
				invalidId.setBackgroundColor(Color.RED);
				invalidId.setVisibility(View.VISIBLE);
			}
			return;
		}
		SqlConnector db = new SqlConnector(Constants.ctx);
		db.open();
		// profile must be decimal digits here, since Integer.valueOf throws on any other text.
		db.addAlias(userok, password, centralid, Integer.valueOf(profile));
		db.close();
		// Constants.alf must already be set, as MainActivity.onCreate does, before an answer can
		// arrive.
		Constants.alf.AliasesList_loadFromDB("");
		dismiss();
	}

	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog) getDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonPositive));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonNegative));
		final EditText editId = (EditText) d.findViewById(R.id.eaf_id);
		final EditText editPassword = (EditText) d.findViewById(R.id.eaf_password);
		final TextView invalidId = (TextView) d.findViewById(R.id.eaf_check);
		Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
		// Replacing the positive listener keeps the dialog open until the server has answered.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Constants.isInternetConnected(Constants.ctx)) {
					password = editPassword.getText().toString();
					httpTask = new HttpTask(self);
					// The name is trimmed by stdName, but the password is sent and later stored
					// exactly as typed.
					httpTask.nameValuePairs.add(new BasicNameValuePair("name", Constants.stdName(editId.getText().toString())));
					httpTask.nameValuePairs.add(new BasicNameValuePair("password", password));
					httpTask.nameValuePairs.add(new BasicNameValuePair("regid", Constants.REGID));
					httpTask.url = Constants.BackendHost + "/synchat/register_alias.php";
					httpTask.lookfor1 = "user_ok";
					httpTask.lookfor2 = "centralid";
					httpTask.lookfor3 = "profile";
					invalidId.setText("Please wait...");
					invalidId.setBackgroundColor(Color.BLUE);
					// The same label shows the wait state now and the outcome later, so it is made
					// visible before the request starts.
					invalidId.setVisibility(View.VISIBLE);
					httpTask.execute();
				} else {
					invalidId.setBackgroundColor(Color.RED);
					invalidId.setText("No internet connection!");
					invalidId.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.editalias, null))
			.setPositiveButton(R.string.eaf_add, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// replaced in onStart so the dialog stays open
				}
			})
			.setNegativeButton(R.string.eaf_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		return builder.create();
	}
}
