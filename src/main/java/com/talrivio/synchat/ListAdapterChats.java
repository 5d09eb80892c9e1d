/*
 * Turns a list of string maps into chat list rows: each map's "type" value picks a message, date
 * or contact layout, and getView fills that layout from the map's other keys. The maps are copied
 * into dta, which getView, getCount and getItem read, and refill and refreshprogress change it
 * before calling notifyDataSetChanged. Audio playback runs through one shared MediaPlayer.
 * PlayAudio starts it for the tapped row, progressUpdater polls it once a second into playSeconds,
 * and each redraw reads playingPosition and playSeconds to show that row's live time.
 * playbackCompleted, or a second tap, resets the player and playingPosition.
 */
package com.talrivio.synchat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ListAdapterChats extends SimpleAdapter {

	/**
	 * Built from Constants.ctx rather than the constructor's context, and used for every row
	 * layout.
	 */
	private LayoutInflater inflater;
	/**
	 * Playback position of player in whole seconds, updated once a second by progressUpdater while
	 * player is playing.
	 */
	public Integer playSeconds = 0;
	/**
	 * List position of the row whose audio player is playing, or -1 when nothing is playing. getView
	 * compares it with each row's position to choose between a fresh duration probe and live
	 * progress.
	 */
	public Integer playingPosition=-1;
	/**
	 * The one player used for playback of every audio row. After each stop, completion or failed
	 * start it is reset, so setDataSource can be called on it again.
	 */
	public MediaPlayer player = new MediaPlayer();

	/**
	 * The adapter's own copy of the rows. getCount, getItem and getView read only this list, so
	 * the shown rows change through refill or refreshprogress, not through the list passed to the
	 * constructor.
	 */
	public ArrayList<Map<String, String>> dta = new ArrayList<Map<String, String>>();
	

	/**
	 * The superclass also receives data, but every overridden method here reads the copy in dta.
	 */
	public ListAdapterChats(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		dta.clear();
		dta.addAll(data);
		inflater = LayoutInflater.from(Constants.ctx);
	}

	/**
	 * Message and date rows inflate a new view on each call and ignore convertView; only contact
	 * rows reuse it, through the ViewHolder tag. Message maps need type, direction, status, time
	 * and attachment keys, because those values are read without null checks.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {

		Map<String, String> datum = dta.get(position);

		if (datum.get("type").contentEquals("message")) {

			// Direction "O" uses the layout whose status image is chosen by status "0" to "3"; any
			// other status leaves the layout's own image.
			if (datum.get("direction").contentEquals("O")) {
				convertView = inflater.inflate(R.layout.messagelist_me, parent, false);
				ImageView statusPic = (ImageView) convertView.findViewById(R.id.imageStatus);
				if (datum.get("status").contentEquals("0"))
					statusPic.setImageResource(R.drawable.statw);
				else if (datum.get("status").contentEquals("1"))
					statusPic.setImageResource(R.drawable.stats);
				else if (datum.get("status").contentEquals("2"))
					statusPic.setImageResource(R.drawable.statd);
				else if (datum.get("status").contentEquals("3"))
					statusPic.setImageResource(R.drawable.statr);
			} else {

				// Every other direction uses the plain layout, which sets its status image only
				// for status "3".
				convertView = inflater.inflate(R.layout.messagelist, parent, false);
				ImageView statusPic = (ImageView) convertView.findViewById(R.id.imageStatus);
				if (datum.get("status").contentEquals("3"))
					statusPic.setImageResource(R.drawable.statc);
			}

			TextView secondline = (TextView) convertView.findViewById(R.id.secondLine);
			// time must hold a day, the full month name, a year and a 24-hour time in the default
			// locale. If parsing fails, the error is logged and secondLine keeps its layout text.
			SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
			String timeString = datum.get("time");
			try {
				Date date = format.parse(timeString);
				// Only the time part is shown, in the device's 12- or 24-hour time format.
				final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Constants.ctx);
				String ftD = timeFormat.format(date);
				secondline.setText(ftD);
			} catch (ParseException e) {
				Constants.Log("Message list error: "+e.toString());
			}

			// Because of trim, a whitespace-only attachment shows the text here, yet the length
			// check below still treats it as an attachment.
			if (datum.get("attachment").trim().length() == 0) {
				TextView firstline = (TextView) convertView.findViewById(R.id.firstLine);
				firstline.setVisibility(View.VISIBLE);
				firstline.setText(datum.get("message"));
			}

			// attachment
			if (datum.get("attachment") != null && datum.get("attachment").length() > 0) {
				ImageView attachPic = (ImageView) convertView.findViewById(R.id.imgAttachment);

				File file = new File(datum.get("attachment"));
				// Only the file name of the stored path is kept and joined to the attachments
				// folder, so the file is looked up there whatever directory the map names.
				String attachment = Constants.getAttachmentsPath() + "/" + file.getName();

				// video files in progress of conversion
				if (datum.get("attachment").contains("VIDEO_CONVERSION_IN_PROGRESS")) {
					
					ProgressBar uploadStat = (ProgressBar) convertView.findViewById(R.id.progressUpload);					
					uploadStat.setBackground(null);					
					uploadStat.setIndeterminate(true);
					uploadStat.setVisibility(View.VISIBLE);
					
					
					// progress must parse as an integer; a missing or non-numeric value throws
					// NumberFormatException.
					Integer progress = Integer.valueOf(datum.get("progress"));					

					// The last three characters of the stored path are replaced by "v", so
					// "a/b.xyz" becomes "a/b.v". The file name of the result, with "thumb"
					// appended, names the thumbnail in the attachments folder.
					File attachFile = Constants.appendAttachmentsPath(new File(datum.get("attachment").substring(0, datum.get("attachment").length() - 3) + "v").getName());
					File thumbAttachFile = new File(Constants.getAttachmentsPath() + "/" + attachFile.getName() + "thumb");

					
					// The placeholder drawable replaces the thumbnail only while HidePictures is
					// set and progress is not 200.
					if (Constants.HidePictures && progress != 200)
						attachPic.setImageResource(R.drawable.picture);
					else
						attachPic.setImageURI(Uri.fromFile(thumbAttachFile));
					attachPic.setVisibility(View.VISIBLE);

				} 
				
				else if (attachment.substring(attachment.length() - 2, attachment.length()).matches(".a")) {

					// An attachment is an audio row when the last two characters of its path are
					// any character followed by "a", because matches treats ".a" as a regular
					// expression.
					Button audioPlay = (Button) convertView.findViewById(R.id.audioPlay);
					SeekBar audioSeek = (SeekBar) convertView.findViewById(R.id.audioSeek);
					
					// Both views carry the row position, which PlayAudio and the seek listener
					// compare with playingPosition.
					audioPlay.setTag(position);
					audioSeek.setTag(position);				
					
					audioSeek.setOnSeekBarChangeListener(
						    new SeekBar.OnSeekBarChangeListener() {

						        public void onStopTrackingTouch(SeekBar seekBar) {}
						        public void onStartTrackingTouch(SeekBar seekBar) {}

						        public void onProgressChanged(SeekBar seekBar, 
						                                            int progress, boolean fromUser) {                
						            // Only the bar of the row that is playing moves the shared player.
						            if(player!=null && fromUser && playingPosition.equals(seekBar.getTag())) {
						        		// Seek bar units are whole seconds, so progress 42 seeks
						        		// to 42000 ms.
						        		player.seekTo(progress * 1000);
						            }
						        }
						});				
														
					audioPlay.setOnClickListener(new View.OnClickListener() {				
						public void onClick(View arg0) {							
							PlayAudio(arg0);														
						}
					});
					
					LinearLayout lyAudio = (LinearLayout) convertView.findViewById(R.id.lyAudio);
					TextView audioTime = (TextView) convertView.findViewById(R.id.audioTime);					
					
					lyAudio.setVisibility(View.VISIBLE);
					audioTime.setVisibility(View.VISIBLE);
	
					// The duration probe and live progress are skipped while a running download
					// task's filename is part of this attachment path, so a file still being
					// fetched is not opened. In that case the row keeps its layout defaults.
					if (Constants.downloadTask == null || (Constants.downloadTask != null && Constants.downloadTask.getStatus() == AsyncTask.Status.RUNNING && attachment.contains(Constants.downloadTask.filename)) == false) {
						// This comparison unboxes playingPosition, and -1 never equals a real row
						// position.
						if (playingPosition != position) {
							// A throwaway player is used only to read the duration, so the shared
							// player is left alone. It is released right after, also on failure.
							MediaPlayer mediaPlayer = new MediaPlayer();
							try {
								mediaPlayer.setDataSource(attachment);
								mediaPlayer.prepare();

								Integer duration = mediaPlayer.getDuration();								
								// The seek range is the duration in whole seconds; for example,
								// 95400 ms gives a max of 95.
								audioSeek.setMax(duration / 1000);								
								
								audioTime.setText(getDurationFromMils(duration));								

								audioSeek.setProgress(0);

								mediaPlayer.release();
							}

							catch (Exception e) {
								mediaPlayer.release();
								Constants.Log("mediaplayer failed " + e.toString());
							}
						} else {							
							// playSeconds at or past the end means playback has finished. In that case
							// the row is reset and player stopped, making it ready for the next file.
							if (playSeconds < player.getDuration() / 1000) {
								audioPlay.setBackgroundResource(R.drawable.but_stop);
								audioSeek.setMax(player.getDuration() / 1000);
								audioSeek.setProgress(playSeconds);
								audioTime.setText(getDurationFromMils(playSeconds * 1000));
							} 
							else {
								audioPlay.setBackgroundResource(R.drawable.but_play);
								audioSeek.setProgress(0);

								Integer duration = player.getDuration();								
								audioTime.setText(getDurationFromMils(duration));
								audioSeek.setMax(player.getDuration() / 1000);
								
								player.stop();
								player.reset();
								// Clearing playingPosition here lets the next redraw of this row probe its
								// duration again.
								playingPosition = -1;
							}
						}
					}
				} 				
				else {
					// Any other attachment shows the image view and, when progress is set, a
					// progress bar and thumbnail.
					attachPic.setVisibility(View.VISIBLE);
					ProgressBar uploadStat = (ProgressBar) convertView.findViewById(R.id.progressUpload);					

					// A missing, null or empty progress skips the progress bar, download button
					// and thumbnail altogether.
					if (datum.containsKey("progress") && datum.get("progress") != null && !datum.get("progress").matches("")) {
						Integer progress = Integer.valueOf(datum.get("progress"));
						// The bar is made visible below 100 only for status "0" rows; progress 40
						// with status "1" does not show it.
						if (progress < 100 && datum.get("status").contentEquals("0"))
							uploadStat.setVisibility(View.VISIBLE);

						ImageButton butDownload = (ImageButton) convertView.findViewById(R.id.butDownload);						
						
						// At progress 200 the row shows a download button and, when message text
						// exists, a caption beside the attachment.
						if (progress == 200) {
							
							if (datum.get("message").length()>0) {
								TextView firstlineattachment = (TextView) convertView.findViewById(R.id.attachFirstLine);
								firstlineattachment.setText(datum.get("message"));
								firstlineattachment.setVisibility(View.VISIBLE);
							}
							
							butDownload.setVisibility(View.VISIBLE);
							// The button carries the row's dbid, so the click handler can find
							// both the database row and the list entry.
							butDownload.setTag(datum.get("dbid"));
							butDownload.setOnClickListener(new View.OnClickListener() {
		
								// Order matters here. The stored progress is set to 0, then the
								// in-memory entry is set to "0" so the next redraw no longer takes
								// the 200 branch, then receiveMessages runs. A non-numeric dbid
								// makes Long.valueOf throw.
								public void onClick(View arg0) {
									
									String mesid =(String) arg0.getTag();									
									SqlConnector db = new SqlConnector(Constants.ctx);
									db.open();
									db.setProgress(Long.valueOf(mesid), 0);
									db.close();
									refreshprogress(mesid, "0");
									
									Constants.receiveMessages(Constants.ctx);								

								}
							});
						}
	
						uploadStat.setProgress(progress);		

						File attachFile = Constants.appendAttachmentsPath(new File(datum.get("attachment")).getName());
						File thumbAttachFile = new File(Constants.getAttachmentsPath() + "/" + attachFile.getName() + "thumb");

						// placeholder instead of the thumbnail while pictures are hidden
						if (Constants.HidePictures && progress != 200)
							attachPic.setImageResource(R.drawable.picture);
						else
							attachPic.setImageURI(Uri.fromFile(thumbAttachFile));
					}
				}
			}
		} else if (datum.get("type").contentEquals("date")) {
			// Date separator rows show only the date part of time, in the device's short date
			// format, and log a parse failure the same way message rows do.
			convertView = inflater.inflate(R.layout.messagelist_date, parent, false);
			TextView firstline = (TextView) convertView.findViewById(R.id.firstLine);

			SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
			String timeString = datum.get("time");
			try {
				Date date = format.parse(timeString);

				final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(Constants.ctx);
				String ffD = dateFormat.format(date);

				firstline.setText(ffD);

			} catch (ParseException e) {
				Constants.Log("message list error "+e.toString());
				
			}
		} else if (datum.get("type").contentEquals("contact")) {

			// A recycled convertView is assumed to carry a ViewHolder tag, but the views are still
			// looked up again on every call.
			ViewHolder mViewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contactlist, parent, false);
				mViewHolder = new ViewHolder();
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			mViewHolder.firstline = (TextView) convertView.findViewById(R.id.firstLine);
			mViewHolder.secondline = (TextView) convertView.findViewById(R.id.secondLine);
			mViewHolder.unreadline = (TextView) convertView.findViewById(R.id.unreadLine);
			mViewHolder.timeline = (TextView) convertView.findViewById(R.id.timeLine);
			mViewHolder.contactLetter = (TextView) convertView.findViewById(R.id.aliasLetter);
			mViewHolder.contactPic = (ImageView) convertView.findViewById(R.id.imageUsr);
			mViewHolder.imStatus = (ImageView) convertView.findViewById(R.id.imageStatus);

			String displayName;
			// matches("") is true only for an empty string, so an empty details value falls back
			// to name for both the shown name and the initial letter.
			if (datum.get("details").matches(""))
				displayName = datum.get("name");
			else
				displayName = datum.get("details");

			mViewHolder.firstline.setText(displayName);

			String alias = datum.get("alias");

			// display alias icon

			File userPic = Constants.appendAttachmentsPath("/userpic/" + datum.get("centralid") + "");
			// The picture shows only when both the user picture and its thumb file exist and
			// HidePictures is off. Otherwise the uppercase first letter of the display name is
			// shown; for an empty name, no letter is set.
			if (userPic.isFile()) {
				mViewHolder.contactPic.setVisibility(View.VISIBLE);

				File thumbPic = Constants.appendAttachmentsPath("/userpic/" + datum.get("centralid") + "thumb");
				if (thumbPic.isFile() && Constants.HidePictures != true) {

					Bitmap thumb = BitmapFactory.decodeFile(thumbPic.getAbsolutePath());
					mViewHolder.contactPic.setImageBitmap(thumb);
					mViewHolder.contactLetter.setVisibility(View.GONE);

				} else {
					mViewHolder.contactPic.setVisibility(View.GONE);
					mViewHolder.contactLetter.setVisibility(View.VISIBLE);
					if (displayName.length() > 0)
						mViewHolder.contactLetter.setText(displayName.substring(0, 1).toUpperCase());
				}
			} else {
				mViewHolder.contactPic.setVisibility(View.GONE);
				mViewHolder.contactLetter.setVisibility(View.VISIBLE);
				if (displayName.length() > 0)
					mViewHolder.contactLetter.setText(displayName.substring(0, 1).toUpperCase());
			}

			mViewHolder.secondline.setText(alias);
			if (datum.get("time") != null)
				mViewHolder.timeline.setText(datum.get("time"));
			else
				mViewHolder.timeline.setText("");

			String icon = datum.get("icon");
			
			// Any icon other than "def" makes the status image visible, and the checks below then
			// pick its drawable.
			if (icon.matches("def") == false)
				mViewHolder.imStatus.setVisibility(View.VISIBLE);

			// matches takes regular expressions, so "." accepts any one-character icon. The later
			// checks run after it, so ">" ends with nstats and "<" ends with statrn.
			if (icon.matches("."))
				mViewHolder.imStatus.setImageResource(R.drawable.nstatw);
			if (icon.matches(">"))
				mViewHolder.imStatus.setImageResource(R.drawable.nstats);
			if (icon.matches(">>"))
				mViewHolder.imStatus.setImageResource(R.drawable.nstatd);
			if (icon.matches(">>R"))
				mViewHolder.imStatus.setImageResource(R.drawable.nstatr);
			if (icon.matches("<"))
				mViewHolder.imStatus.setImageResource(R.drawable.statrn);
			if (icon.matches("<R"))
				mViewHolder.imStatus.setImageResource(R.drawable.statrr);

			if (datum.get("unread") != null) {

				// unread must be numeric. Zero or a negative count hides the badge, while "3"
				// shows it with that text.
				if (Integer.valueOf(datum.get("unread")) > 0) {
					mViewHolder.unreadline.setVisibility(View.VISIBLE);
					mViewHolder.unreadline.setText(datum.get("unread"));
				} else
					mViewHolder.unreadline.setVisibility(View.GONE);

			} else
				mViewHolder.unreadline.setVisibility(View.GONE);

		}

		return convertView;

	}

	/**
	 * Holds a contact row's views and is attached as that row view's tag.
	 */
	private class ViewHolder {
		TextView firstline;
		TextView secondline;
		TextView unreadline;
		TextView timeline;
		TextView contactLetter;
		ImageView contactPic;
		ImageView imStatus;
	}

	@Override
	public int getCount() {
		return dta.size();
	}

	@Override
	public Object getItem(int position) {
		return dta.get(position);
	}

	/**
	 * The list is copied but its maps are shared, so changes to the passed list itself are not
	 * seen until the next refill.
	 */
	public void refill(ArrayList<Map<String, String>> data) {
		dta.clear();
		dta.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Every message entry whose dbid matches gets the new progress, and the list redraws once,
	 * only if at least one entry matched. matches treats dbid as a regular expression, which for
	 * plain digits is an exact comparison.
	 */
	public void refreshprogress(String dbid, String progress) {

		Boolean refresh = false;
		for (int i = 0; i < dta.size(); i++) {
			Map<String, String> datum = dta.get(i);
			if (datum.get("type").matches("message")) {
				if (datum.get("dbid").matches(dbid)) {
					datum.remove("progress");
					datum.put("progress", progress);
					dta.set(i, datum);
					refresh = true;
				}
			}
		}
		if (refresh)
			notifyDataSetChanged();

	}

	public Handler progressHandler = new Handler();
	/**
	 * Polls once a second: it publishes the playing position to playSeconds and reschedules itself
	 * until the position reaches the duration.
	 */
	public Runnable progressUpdater = new Runnable() {
		// playSeconds is updated only while playing, but rescheduling depends only on the position
		// being below the duration. Polling therefore continues until the end is reached or
		// removeCallbacks in PlayAudio or playbackCompleted stops it.
		public void run() {
			if (player != null && player.isPlaying() == true) {
				playSeconds = player.getCurrentPosition() / 1000;
				notifyDataSetChanged();
			}

			if (player != null && player.getCurrentPosition() < player.getDuration()) {
				progressHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Runs when a clip has played to its end: resets the shared player, so that it can play again,
	 * and the row.
	 */
	public MediaPlayer.OnCompletionListener playbackCompleted = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			Constants.AudioInProgress = false;
			// The poll is removed before reset, so progressUpdater does not read the player after
			// it is reset.
			progressHandler.removeCallbacks(progressUpdater);
			player.reset();
			playingPosition = -1;
			notifyDataSetChanged();
		}
	};

	/**
	 * A tap starts the tapped row's clip only when the shared player is idle and AudioInProgress
	 * is false. While the player is playing, a tap on any row's button stops it and redraws.
	 */
	public void PlayAudio(View view) {

		Button button = (Button) view;

		if (player.isPlaying() == false) {
			if (Constants.AudioInProgress == false) {
				button.setBackgroundResource(R.drawable.but_stop);
				// The button's tag is its row position, set in getView, and it picks the map whose
				// attachment is played.
				playingPosition = (Integer) view.getTag();

				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) getItem(playingPosition);
				File file = new File(item.get("attachment"));

				String att = Constants.getAttachmentsPath() + "/" + file.getName();
				try {
					player.setDataSource(att);
					player.prepare();
					player.start();

					player.setOnCompletionListener(playbackCompleted);

					playSeconds = 0;
					// playSeconds restarts at 0, and the first poll runs one second after start.
					progressHandler.postDelayed(progressUpdater, 1000);
				} catch (Exception e) {
					// A failed start leaves the player reset and no row marked as playing, so the
					// next tap can try again.
					Constants.AudioInProgress = false;
					button.setBackgroundResource(R.drawable.but_play);
					player.reset();
					playingPosition = -1;
					Constants.Log("error playing file " + e.toString() + " / " + att);
				}
			} else {
				if (Constants.DEBUG_MEDIA)
					Constants.Log("Audio already in progress");
			}

		} else {
			button.setBackgroundResource(R.drawable.but_play);
			Constants.AudioInProgress = false;
			player.stop();
			player.reset();
			progressHandler.removeCallbacks(progressUpdater);
			playingPosition = -1;		
				// With playingPosition at -1, the redraw sends the stopped row back to a fresh
				// duration probe.
				notifyDataSetChanged(); 
		}

	}

	/**
	 * Splits milliseconds into hours, minutes and whole seconds, drops the remainder, and pads
	 * each part to two digits: 3725000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours of
	 * 100 or more keep all their digits.
	 */
	public String getDurationFromMils(Integer duration) {

		Integer hoursInt = duration / (1000 * 60 * 60);
		Integer minutesInt = (duration - hoursInt * (1000 * 60 * 60)) / (1000 * 60);
		Integer secondsInt = (duration - hoursInt * (1000 * 60 * 60) - minutesInt * (1000 * 60)) / 1000;

		String hours = Integer.toString(hoursInt);
		String minutes = Integer.toString(minutesInt);
		String seconds = Integer.toString(secondsInt);

		if (hours.length() == 1)
			hours = "0" + hours;
		if (minutes.length() == 1)
			minutes = "0" + minutes;
		if (seconds.length() == 1)
			seconds = "0" + seconds;

		return hours + ":" + minutes + ":" + seconds;
	}

}
