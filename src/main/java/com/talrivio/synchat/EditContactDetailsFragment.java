/*
 * Lets the user set or clear a contact's local display name. The caller fills contactsid, the row
 * to update, and details, the text prefilled into the edit box in onStart. Both the Set button and
 * the reset button write through SqlConnector, reload the contacts list through Constants.cof and
 * dismiss; nothing is sent to a server.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditContactDetailsFragment extends DialogFragment {
	
	/**
	 * Key passed to setDisplayName; null until the caller assigns it.
	 */
	public String contactsid = null;
	public String details = "";
  	EditContactDetailsFragment self = this; 	

	@SuppressLint("InflateParams") @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.editcontactdetails, null))
               .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
               		// When the fragment has no dialog the click saves nothing.
               		AlertDialog d = (AlertDialog) getDialog();
                    if (d != null) {
                    	final EditText editId = (EditText) getDialog().findViewById(R.id.ecdd_id);
            			SqlConnector db = new SqlConnector(Constants.ctx);    			
            			db.open();
            			// Stores the text exactly as typed, so an empty box also sets an empty
            			// name, the same result as the reset button.
            			db.setDisplayName(contactsid,editId.getText().toString());
            			if (Constants.DEBUG_DB) Constants.Log("Updating contact display name ("+contactsid+") to "+editId.getText().toString());
            			db.close();
            			Constants.cof.ContactsList_loadFromDB("");
         		  	    dismiss();	    
                    }
                   }
               })
               .setNegativeButton(R.string.eaf_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });

        return builder.create();
    }

	public void onStart() {
    	super.onStart();
    	EditText editId = (EditText) getDialog().findViewById(R.id.ecdd_id);
    	final Button clearDetails = (Button) getDialog().findViewById(R.id.ecdd_reset);
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonPositive));
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialogButtonNegative));
		clearDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
    			SqlConnector db = new SqlConnector(Constants.ctx);    			
    			db.open();
    			// An empty string is how a cleared name is stored here.
    			db.setDisplayName(contactsid,"");
    			if (Constants.DEBUG_DB) Constants.Log("Clearing contact display name ("+contactsid+")");
    			db.close();
    			// Refreshes the contacts screen through the shared Constants.cof fragment before
    			// this dialog closes.
    			Constants.cof.ContactsList_loadFromDB("");
     		  	dismiss();	    
			}					
		});    	
	    // Runs on every start, so returning to the dialog resets the box to details and drops
	    // unsaved typing.
	    editId.setText(details);
	  }

}
