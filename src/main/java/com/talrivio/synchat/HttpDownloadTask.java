/*
 * Downloads one file over HTTP with Basic authentication, either a message attachment or a contact
 * picture, holding a partial wake lock from onPreExecute to onPostExecute or onCancelled.
 * doInBackground checks that the file name stays inside the target folder, streams the body to
 * disk and reports progress through updateProgress. updateProgress writes to SqlConnector and
 * broadcasts to a visible chat. After a complete attachment download it also asks the server to
 * delete the file. onPostExecute then post-processes the file, may auto-play audio and records
 * final progress, 100 or 0. In every case it broadcasts a list refresh and calls
 * Constants.receiveMessages to continue fetching.
 */
package com.talrivio.synchat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloadTask extends AsyncTask<Void, Integer, String> {
	
	public String filename="";
	public String inetpath="";
	/**
	 * "pic" selects the userpic folder and pics URL; "" marks a regular message attachment; other
	 * values fall through to the attachment folder and URL but skip the attachment-only steps.
	 */
	public String ftype="";
	public String from="";
	public String to="";
	/**
	 * Database row whose progress, and for pictures the sent flag, is updated.
	 */
	long dbid=0;
	/**
	 * Shared between doInBackground and onPostExecute to pick the success or failure branch.
	 */
	Boolean error=false;
	Context ctx=null;
	/**
	 * Last progress percentage written to the database, used to throttle updates.
	 */
	Integer lastp=0;
	PowerManager.WakeLock wl=null;
	public String urlServer = "";
	
    public HttpDownloadTask (Context c) {
        ctx=c;
    }
    
    @Override
	protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Released in onPostExecute, or in onCancelled when Wi-Fi drops during the download.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        // The lock keeps the CPU running while the screen is off, for the whole download.
        wl.acquire();
        if (Constants.DEBUG_HTTP) Constants.Log("HTTP DOWNLOAD TASK STARTED" + filename);	
        if (Constants.DEBUG_HTTP) Constants.Log("WAKELOCK AQUIRED HttpDownloadTask()");
        error=false;
    }
	
    @SuppressWarnings("deprecation")
	@Override
	protected String doInBackground(Void... args) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        
        // Checked before any URL is built or file opened; a name such as "../x" resolves outside
        // the folder, and the task ends with error set.
        String targetFolder = ftype.matches("pic") ? Constants.getAttachmentsPath() + "/userpic" : Constants.getAttachmentsPath();
        if (!isInsideFolder(targetFolder, filename)) {
        	error=true;
        	Constants.Log("Invalid download file name " + filename);
        	return null;
        }
        
        if (ftype.matches("pic")) {
			urlServer = Constants.DownloadHost + "/synchat//pics/" + filename;
		} else {
			urlServer = Constants.DownloadHost + "/synchat//attachments/" + filename;
		}
		
        try {
        	URL url = new URL(urlServer);
        	connection = (HttpURLConnection) url.openConnection();

        	// Sends "user:password" Base64-encoded as an HTTP Basic Authorization header.
        	String encodedUsernamePassword = Base64.encodeToString((Constants.httpUsername+":"+Constants.httpPassword).getBytes(), Base64.NO_WRAP);
        	connection.setRequestProperty ("Authorization", "Basic " + encodedUsernamePassword);
        	
        	connection.connect();

        	// expect HTTP 200 OK, so we don't mistakenly save error report 
        	// instead of file
        	if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        		// A missing file leaves error false, so onPostExecute takes the success path and
        		// sets progress to 100, ending further download attempts for this row.
        		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        			if (Constants.DEBUG_MEDIA) Constants.Log("File not found on server. Set download to done.");
        			error=false;
        		} else {
        			error=true;
        			if (Constants.DEBUG_HTTP) Constants.Log("Server returned HTTP " + connection.getResponseCode() 
                            + " "+ connection.getResponseMessage());
        		}
        		// Returning here skips the server-side delete below, since the finally block still
        		// runs first.
        		return null;
        	}
			// this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // fileLength is -1 when the server sends no Content-Length, and then no percentage is
            // published.
            if (Constants.DEBUG_MEDIA) Constants.Log("download file length "+fileLength);
            
			// download the file
            input = connection.getInputStream();
            
            String outputFilename="";
            if (ftype.matches("pic")) {
            	outputFilename = Constants.getAttachmentsPath() + "/userpic/" + filename;
            } else {
            	outputFilename = Constants.getAttachmentsPath() + "/" + filename;
            }
            		
            // Opens the same path that the folder check validated, replacing any existing file.
            output = new FileOutputStream(outputFilename);

            lastp=0;
            // Reads up to 100 KB per call; count is the number of bytes actually read and written.
            byte data[] = new byte[100 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                
                // publishing the progress....
                if (fileLength > 0) {// only if total length is known
                	// Example: 204800 of 1024000 bytes read gives (204800*100)/1024000 = 20; total
                	// is a long so the product cannot overflow int.
                	updateProgress((int) (total * 100 / fileLength));
                	
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
        	// Any failure while connecting or streaming marks the download failed, so
        	// onPostExecute deletes the partial file.
        	error=true;
        	Constants.Log("Exception while closing http download streams " + e.toString());
        } finally {
            try {
            	// Output is closed before input, and a close failure also counts as a failed
            	// download.
            	if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ee) {
            	error=true;
            	Constants.Log("Exception while closing http download streams " + ee.toString());
            }
            if (connection != null)
                connection.disconnect();
        }

        // Only a fully downloaded attachment is resampled here and then removed from the server.
        if (!error&&ftype.matches("")) {
        	// resize thumbnail and resample
			Constants.resampleThumb(new File(Constants.getAttachmentsPath() + "/" + filename).getAbsolutePath());
	        	
	        	// send confirmation of download and request deletion of file from http server
	        	urlServer = Constants.DownloadHost + "/synchat//deleteattachment.php?file=" + filename;
            	
	        	// set up HTTP parameters
	        	try {
	                // The delete request names the file in the query string and uses the same
	                // Basic credentials; a failure is only logged and does not change error.
	                URL url = new URL(urlServer);
	                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	                conn.setDoInput(true);
	        	    conn.setDoOutput(true);

	            	String encodedUsernamePassword = Base64.encodeToString((Constants.httpUsername+":"+Constants.httpPassword).getBytes(), Base64.NO_WRAP);
	            	conn.setRequestProperty ("Authorization", "Basic " + encodedUsernamePassword);
	                
	        		// actual communication with the server and receiving the reply
	                Integer serverResponseCode = conn.getResponseCode();
	                String serverResponseMessage = conn.getResponseMessage();
	                if (Constants.DEBUG_MEDIA) Constants.Log("HTTP Response Code FILE DELETION "+serverResponseCode+" / Response Message "+serverResponseMessage);
	                // A 200 reply publishes 100%, which updateProgress writes only if it is more
	                // than 10 points above lastp.
	                if (serverResponseCode==HttpURLConnection.HTTP_OK){
	                	updateProgress(100);
	                }
	                conn.disconnect();
	             } catch (Exception e) {
	            	 Constants.Log("http delete error"+e.toString());
	             }
	        	
        }
     return null;
   }

	public void updateProgress(Integer p) {
		// progress is only tracked for attachments, not for contact pictures
		if (!ftype.matches("pic")) {
			// Writes only on jumps of more than 10 points: from lastp 0, a value of 10 is skipped
			// and 11 is written, after which 22 is the next value stored.
			if (p-lastp>10) {
				SqlConnector db = new SqlConnector(Constants.ctx);
	   			db.open();
	   			db.setProgress(dbid,p);
	        	db.close();
	        	
	        	lastp=p;
	        	
	        	
				// The broadcast goes out only while the chat list fragment shows a conversation,
				// carrying the row id, progress and both parties.
				if ((Constants.currentFragment!=null)&&(Constants.currentFragment.getClass()==FragmentChats.class)&&(Constants.CURRENT_CHATS_VIEW.matches("chat"))) {
					Intent i = new Intent("SYNchat_updateprogress");
					i.putExtra("dbid", Long.toString(dbid));
					i.putExtra("progress", p.toString());
					i.putExtra("from", from);
					i.putExtra("to", to);	
					LocalBroadcastManager.getInstance(Constants.ctx).sendBroadcast(i);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (Constants.DEBUG_HTTP) Constants.Log("HTTP DOWNLOAD TASK FINISHED " + filename);
		SqlConnector db = new SqlConnector(ctx);
		// Also reached for a 404, which is treated as done.
		if (!error){
			if (Constants.DEBUG_MEDIA) Constants.Log("http download successfull");
			if (ftype.matches("")) { // file is an attachment from a regular message
				File file = new File(Constants.getAttachmentsPath() + "/" + filename);
				// Takes the last two characters; Math.max keeps the start index at zero for names
				// shorter than two characters.
				String ext=filename.substring(Math.max(0, filename.length()-2), filename.length());
				if (ext.matches(".a")) { // file is an audio attachment
					// play audio if the user prefers it so
						if (Constants.AutoPlayAudio) {
							boolean nowvisible=false;
							if (Constants.currentFragment!=null) {
								if (Constants.currentFragment.getClass() == FragmentChats.class) {
									// Auto-play needs the open chat to be with this message's
									// sender and alias.
									if (Constants.CURRENT_CHATS_VIEW.matches("chat")&&Constants.CURRENT_PARTNER.matches(from)&&Constants.CURRENT_ALIAS.matches(to)) {
										nowvisible=true;
									}
								}
							}
							
							if (nowvisible) { // user already in corresponding chat window
								FragmentChats cf = (FragmentChats) Constants.currentFragment;
								ListAdapterChats mla = (ListAdapterChats) cf.listConversation.getAdapter();
								
								// Starts only when the adapter reports no playing position and its
								// player is idle, so running playback is never interrupted.
								if ((mla.playingPosition<=0) && (!mla.player.isPlaying())) { // no audio playing at the moment
									try {
					    				mla.player.setDataSource(file.getAbsolutePath());
					    				mla.player.prepare();
										mla.player.start();
										mla.player.setOnCompletionListener(mla.playbackCompleted);
					    				mla.playSeconds=0; // start counter
					        			// The first progress tick fires one second after playback
					        			// starts.
					        			mla.progressHandler.postDelayed(mla.progressUpdater,1000);
				    				} catch (Exception e) { 
				    					Constants.AudioInProgress=false;
				    					Constants.Log("error playing file "+ e.toString() + " / "+file);
				    				} 
									// Marks the newest row as playing, since the downloaded
									// message was the last one added.
									mla.playingPosition = cf.listConversation.getCount()-1; // this was last added item
									if (Constants.DEBUG_MEDIA) Constants.Log("issued start play");
									mla.notifyDataSetChanged();
								}
								
							} 
					}
				} else {
					// create thumbnail needed for pictures
					Constants.resampleThumb(file.getAbsolutePath());
				}
			} else { // this is a contact's picture
				File file = new File(Constants.getAttachmentsPath() + "/userpic/" + filename);
				if (Constants.DEBUG_MEDIA) {
					Constants.Log("trying to convert downloaded pic "+file.getAbsolutePath());
					if (file.isFile()){
						Constants.Log("source found");
					} else {
						Constants.Log("source not found"+file.getAbsolutePath());
					}
				}
				// Converts the downloaded picture before the contacts view is told to reload
				// pictures.
				Constants.convertContactThumb(file);
				// if user looks at contacts, refresh them
				if ((Constants.currentFragment!=null)&&(Constants.currentFragment.getClass()==FragmentContacts.class)) {
					Intent i = new Intent("SYNchat_updatecontactpics");
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
				}
			}
			
            db.open();
            // Only contact pictures clear the sent flag; both kinds record 100% progress.
            if (ftype.matches("pic")) db.clearSent(dbid);
            db.setProgress(dbid, 100);
            db.close();
            
		} else {
			if (Constants.DEBUG_HTTP) Constants.Log("http download error ");
			String folder = ftype.matches("pic") ? Constants.getAttachmentsPath() + "/userpic" : Constants.getAttachmentsPath();
			File file = new File(folder + "/" + filename);
			// Removes the partial file from the folder it was written to, rechecking the path first.
			if (isInsideFolder(folder, filename) && file.isFile()) {
				file.delete();
			}
            db.open();
            // Progress 0 marks the row as not downloaded after a failure.
            db.setProgress(dbid, 0);
            db.close();
		}
		
		// update view
		Intent broadcast = new Intent("SYNchat_updatelist");
		broadcast.putExtra("from", from);
		broadcast.putExtra("to", to);
		// Sent on success and on failure so the chat list reflects the new state.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcast);

		// try to catch another message from server or collect requested pic
		Constants.receiveMessages(ctx);
		if (Constants.DEBUG_HTTP) Constants.Log("WAKELOCK RELEASED HttpDownloadTask");	
		// Released only after the follow-up fetch has been started.
		wl.release();
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled(String result) {
		// Mirrors the end of onPostExecute: the wake lock is released and fetching continues.
		wl.release();
		// the download that waited for this one may start now
		Constants.receiveMessages(ctx);
	}

	/**
	 * Returns true only when folder/name, after resolving ".." and links, lies below folder; any
	 * IOException returns false.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder + "/" + name).getCanonicalPath();
			// The trailing separator stops a folder "/data/att" from accepting "/data/attX/file"
			// through a plain prefix match.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
