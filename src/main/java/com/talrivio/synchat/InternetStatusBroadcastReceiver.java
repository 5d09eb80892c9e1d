/*
 * Pauses or resumes attachment transfers in the messages table when connectivity changes. On Wi-Fi
 * it resets paused rows and then sends and receives messages. Otherwise it cancels a running
 * download task, marks unfinished transfers as paused, and still calls sendMessages.
 */
package com.talrivio.synchat;

import static com.talrivio.synchat.Constants.*;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

public class InternetStatusBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {			



		if (DEBUG_ACTIVITY) {
			Log("INTERNET STATUS CHANGED - send pending messages.");
			if (mainActivity == null) Log("No more MAINACTIVITY");	
		}


		if (Connectivity.isConnectedWifi(context)) {

			// upon connection to WIFI reset paused attachment transfers (progress=200) to zero progress
			SqlConnector db = new SqlConnector(context);
			db.open();
			String sql = "UPDATE messages SET progress=0 WHERE ((mtype=10) OR (mtype=92)) AND " +
					"(attachment>'') AND (progress=200)";
			db.db.execSQL(sql);
			db.close();
			sendMessages(context);
			receiveMessages(context);
		} else {

			// Only a task in RUNNING state is cancelled; cancel(true) also interrupts its thread.
			if (downloadTask != null){					
				if (downloadTask.getStatus() == AsyncTask.Status.RUNNING){
					downloadTask.cancel(true);
				}
			}


			// upon disconnection from WIFI mark unfinished attachment transfers as paused (progress=200)

			SqlConnector db = new SqlConnector(context);
			db.open();			
			// progress<100 also matches rows at 0, so queued transfers are paused too; rows at 100
			// are complete and stay as they are.
			String sql = "UPDATE messages SET progress=200 WHERE ((mtype=10) OR (mtype=92)) AND " +
					"(attachment>'') AND (progress<100)";
			db.db.execSQL(sql);
			db.close();		
			sendMessages(context);	
		}
	}
}
