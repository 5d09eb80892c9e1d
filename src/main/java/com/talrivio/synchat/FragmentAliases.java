/*
 * Shows the user's own aliases from the local database and handles the long-press menu on them.
 * onCreateView loads aliasesdata into listAliases and registers the context menu.
 * onCreateContextMenu remembers the pressed alias, and onContextItemSelected routes the choice to
 * picture setting, the privacy and password dialogs, or a confirmed delete request to the backend.
 * The delete reply arrives in onTaskCompleted, which removes the alias locally and reloads the
 * list only when the server did not answer NOTFOUND. Other dialogs refresh this list by calling
 * AliasesList_loadFromDB.
 */
package com.talrivio.synchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class FragmentAliases extends Fragment  implements OnHttpTaskCompleted {
	
	public ListView listAliases = null;
	/**
	 * Same list object the adapter displays, so context menu positions index it directly; it is
	 * replaced on each reload rather than edited.
	 */
	private ArrayList<Map<String,String>> aliasesdata = new ArrayList<Map<String,String>>();
	FragmentAliases self = this;
	HttpTask httpTask;
	/**
	 * Remembered when the context menu opens and read later by the menu actions, so they refer to
	 * the last alias long-pressed. DELETE_NAME keeps the alias whose deletion was sent, for the
	 * delete callback.
	 */
	private String ALIAS_NAME,CENTRALID,DELETE_NAME;

	public void onTaskCompleted(HttpResponse response) {
        if (Constants.DEBUG_HTTP) Constants.Log("http alias delete completed");
		// Deletes DELETE_NAME, copied when Yes was pressed, rather than ALIAS_NAME, which a later
		// long-press can overwrite before the reply arrives.
		if (!httpTask.found1.matches(Constants.NOTFOUND)) {
 			SqlConnector db = new SqlConnector(Constants.ctx);    			
 			db.open();
 			db.deleteAlias(DELETE_NAME);
 			db.close();
 			AliasesList_loadFromDB("");
 		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment add items to the options menu.
		setHasOptionsMenu(true);
		if (Constants.DEBUG_ACTIVITY) {
			Constants.Log("Creating ALIASES fragment");
			// Logs whether the shared Constants.alf reference points at this instance; other
			// screens reload the list through that reference.
			if (Constants.alf == this) Constants.Log("SAME ALIASES"); else Constants.Log("DIFFERENT ALIASES");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myids, container, false);
        listAliases = (ListView)rootView.findViewById(R.id.listAliases);
        AliasesList_loadFromDB("");
        // Registration makes a long-press on a row call onCreateContextMenu.
        registerForContextMenu(listAliases);
        return rootView;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==R.id.listAliases) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// info.position is the row index in the adapter, which matches aliasesdata because
			// both come from the same load.
			Map<String,String> datum = aliasesdata.get(info.position);
			menu.setHeaderTitle(datum.get("name"));
			// Item ids 0 to 3 are the values onContextItemSelected tests.
			menu.add(0, 0, 0, "Set Picture");
			menu.add(0, 1, 1, "Change Privacy Mode");
			menu.add(0, 2, 2, "Change Password");
			menu.add(0, 3, 3, "Unregister ID");
			SqlConnector db = new SqlConnector(Constants.ctx);
			db.open();
			// Stored for the menu actions, which run after this method returns.
			ALIAS_NAME = datum.get("name");
			CENTRALID = datum.get("centralid");
			db.close();
		}
	}	
 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  
		  // The picture flow runs in the main activity; these statics tell it the picture is for
		  // the alias with this centralid.
		  if (item.getItemId()==0) {
			  Constants.settingAliasPicture = true;
			  Constants.settingAliasPictureCentralid = CENTRALID;
			  Constants.mainActivity.setPictureOnClick(null);
		  } 
	
		  if (item.getItemId()==1) {
				Map<String,String> datum = aliasesdata.get(info.position);
				SqlConnector db = new SqlConnector(Constants.ctx);
				db.open();
				// The stored mode is handed to the dialog so its spinner opens on the current
				// choice.
				Integer profile = db.getAliasProfileFromId(Integer.valueOf(datum.get("id")));
				db.close();		    		
		        EditAliasPrivacyFragment editAliasPrivacyFragment = new EditAliasPrivacyFragment();
		        // Long.valueOf throws if the row's centralid is missing or not numeric.
		        editAliasPrivacyFragment.centralid = Long.valueOf(datum.get("centralid"));
		        editAliasPrivacyFragment.profile = profile;
		        editAliasPrivacyFragment.show(getFragmentManager(), "Change Privacy");	
		  }
	
		  if (item.getItemId()==2) {
				Map<String,String> datum = aliasesdata.get(info.position);
		        EditAliasPasswordFragment editAliasPasswordFragment = new EditAliasPasswordFragment();
		        editAliasPasswordFragment.centralid = Long.valueOf(datum.get("centralid"));
		        editAliasPasswordFragment.show(getFragmentManager(), "Change Password");	
		  }
		  
		  // Deletion asks first; only Yes sends the request, and No just closes the prompt.
		  if (item.getItemId()==3) {
			  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			      @Override
			      public void onClick(DialogInterface dialog, int which) {
			          switch (which){
			          case DialogInterface.BUTTON_POSITIVE:
			  		  			DELETE_NAME = ALIAS_NAME;
			  		  			httpTask = new HttpTask(self);    			
			  		  			httpTask.nameValuePairs.add(new BasicNameValuePair("name", Constants.stdName(ALIAS_NAME)));
			  		  			// The device's registration id is sent along with the name.
			  		  			httpTask.nameValuePairs.add(new BasicNameValuePair("regid", Constants.REGID));
			  		  			httpTask.url = Constants.BackendHost + "/synchat/delete_alias.php";
			  		  			httpTask.lookfor1 = "delete_ok";
			  		  			httpTask.execute();    		
			              break;
			          }
			      }
			  };
			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setMessage("Delete ID?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
		  }
	
		  // Returns true for every item, marking the selection as handled.
		  return true;
	 }
	
	 
	 @Override
	 public void onResume() {
		 if (Constants.DEBUG_ACTIVITY) Constants.Log("OnResume ALIASES fragment");
		 super.onResume();
	 }
	 @Override
	 public void onPause() {
		 if (Constants.DEBUG_ACTIVITY) Constants.Log("OnPause ALIASES fragment");
		 super.onPause();
	 } 

	public void AddAlias() {
		EditAliasFragment editAliasFragment = new EditAliasFragment();
		// Hands the dialog this fragment's list view and current data list so it can add the new
		// alias to them directly.
		editAliasFragment.listAliases = listAliases;
		editAliasFragment.aliasesdata = aliasesdata;
		editAliasFragment.show(getFragmentManager(), "Add Alias");		
	}
	
	public void AliasesList_loadFromDB(String constraint) {
		SqlConnector db = new SqlConnector(Constants.ctx);    			
	 	db.open();
	 	// Replaces aliasesdata with a new list; constraint is passed to getAllAliases, and every
	 	// call in this file passes "".
	 	aliasesdata = db.getAllAliases(constraint);
	 	db.close();
		listAliases.setSelector(R.drawable.abc_list_selector_holo_dark);
		ListAdapterAliases adapter = 
		 new ListAdapterAliases(Constants.ctx,
		 	aliasesdata,
			R.layout.aliaslist,
			new String[] { "from", "message", } ,
			new int[] { R.id.secondLine, R.id.firstLine} );
		// A new adapter is set on each load.
		listAliases.setAdapter(adapter);
	}

}
