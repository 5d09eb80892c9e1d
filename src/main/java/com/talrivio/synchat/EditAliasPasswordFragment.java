/*
 * Asks for a new password for the ID whose centralid the caller puts in the public field. It posts
 * both to the backend's change_password script and stores the password locally only when the
 * answer holds user_ok. As in the add-ID dialog, the positive listener is replaced in onStart, so
 * the dialog stays open while the request runs. A failed answer shows a message and leaves the
 * dialog open for another try.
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
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Dialog that sets a new password for one ID on the server and, once accepted, stores it locally.
 */
public class EditAliasPasswordFragment extends DialogFragment implements OnHttpTaskCompleted {

	/**
	 * Must be set before the dialog is shown; left at its default, the request would carry "0".
	 */
	public Long centralid = 0L;
	HttpTask httpTask;
	EditAliasPasswordFragment self = this;
	/**
	 * Taken at the click, so the value stored locally is the one that was sent, even if the field
	 * is edited while waiting.
	 */
	String password = "";

	@Override
	public void onTaskCompleted(HttpResponse response) {
		// Only the first field is checked; contentEquals compares the text exactly.
		if (httpTask.found1.contentEquals(Constants.NOTFOUND)) {
			if (getDialog() != null) {
				TextView check = (TextView) getDialog().findViewById(R.id.eapw_check);
				check.setText("Change failed!");
				check.setBackgroundColor(Color.RED);
			}
			return;
		}
		SqlConnector db = new SqlConnector(Constants.ctx);
		db.open();
		// The local row is found by centralid and changes only after the server has accepted the
		// new password.
		db.updateAliasPassword(centralid, password);
		db.close();
		dismiss();
	}

	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog) getDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonPositive));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonNegative));
		final EditText editPassword = (EditText) d.findViewById(R.id.eapw_password);
		final TextView check = (TextView) d.findViewById(R.id.eapw_check);
		// Replacing the positive listener keeps the dialog open until the server has answered.
		d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection nothing is sent, and the label says why.
				if (Constants.isInternetConnected(Constants.ctx)) {
					password = editPassword.getText().toString();
					httpTask = new HttpTask(self);
					httpTask.nameValuePairs.add(new BasicNameValuePair("centralid", centralid.toString()));
					httpTask.nameValuePairs.add(new BasicNameValuePair("password", password));
					httpTask.url = Constants.BackendHost + "/synchat/change_password.php";
					httpTask.lookfor1 = "user_ok";
					check.setText("Please wait...");
					check.setBackgroundColor(Color.BLUE);
					check.setVisibility(View.VISIBLE);
					httpTask.execute();
				} else {
					check.setText("No internet connection!");
					check.setBackgroundColor(Color.RED);
					check.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.editaliaspassword, null))
			.setPositiveButton(R.string.eap_change, new DialogInterface.OnClickListener() {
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
