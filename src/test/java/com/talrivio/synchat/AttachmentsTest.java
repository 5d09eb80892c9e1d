/*
 * Tests how the app attaches, converts, uploads, downloads and plays media against the local
 * backend that AppTestBase starts. Before each test a ContentProvider is registered under the
 * media store authority; it answers any call by turning its argument into a file URI. The helpers
 * write a real JPEG to disk, pick a source in the chat's Attach chooser and hand back an activity
 * result, deliver a push that carries a picture, and read the newest outgoing row's attachment.
 * The tests then wait on each row's mtype, status and progress columns, and on the pushes and
 * files the backend has recorded.
 */
package com.talrivio.synchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode makes Bitmap.createBitmap and compress produce real JPEG bytes, so the app
 * has an actual image to decode its thumbs from.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsTest extends AppTestBase {
	/**
	 * The media scanner that Android asks when a camera intent names a file; Robolectric has none.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The method name is ignored. arg is taken as a file path, and its file URI is returned
		 * under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The rest are no-ops. onCreate returns true so that Robolectric treats the provider as
		 * loaded.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void installMediaScanner() {
		// This runs before every test, so each test's app finds MediaScanner at
		// MediaStore.AUTHORITY.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * A file as a camera or the gallery hands it over: a picture, also for a video, since the host
	 * has no video decoder to take a thumb's frame from.
	 */
	static File media(String name) throws Exception {
		// The file goes in the app's cache directory under the given name, replacing any file
		// already there.
		File file = new File(Constants.ctx.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A blank 640×480 ARGB bitmap, saved as JPEG at quality 90. The video tests use the same
		// bytes under an .mp4 name.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Picks a source in the chat's Attach chooser and hands the app its result. */
	static void attach(MainActivity activity, int source, File picked) throws Exception {
		Constants.chf.butAttach.performClick();
		idle();
		// source is the chooser row's index. Row 0 is handled as the camera, and the tests use 1
		// to 3 for gallery and video picks.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
		idle();
		// The launched request is read back so that receiveResult answers that same request.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent();
		// For source 0 the app reads the photo from activity.image, so the JPEG is moved there and
		// the result intent carries no data. For every other source, the picked file goes in the
		// result's data.
		if (source == 0) media("photo").renameTo(activity.image);
		else result.setData(Uri.fromFile(picked));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	/** carol sends alice the picture pic.jpg. */
	void receivePicture() throws Exception {
		backend.putFile(false, "pic.jpg", Files.readAllBytes(media("pic.jpg").toPath()));
		// mtype "0" with empty text. The tests count the row this push creates as mtype=10.
		Map<String, String> push = push("carol", "alice", "", "5_x", "0");
		push.put("attachment", "pic.jpg");
		deliver(push);
	}

	/** The attachment of the newest outgoing message. */
	static String lastAttachment() {
		SqlConnector db = db();
		// Sorted by id DESC, the first row is the newest mtype=0 row, and column 3 of
		// messages_allColumns holds its attachment. This needs at least one such row; otherwise
		// moveToFirst fails and getString throws.
		Cursor cursor = db.db.query("messages", Constants.messages_allColumns, "mtype=0", null, null, null, "id DESC");
		cursor.moveToFirst();
		String attachment = cursor.getString(3);
		cursor.close();
		db.close();
		return attachment;
	}

	@Test
	public void attachesAndSendsPicturesFromTheCameraAndTheGallery() throws Exception {
		MainActivity activity = startWithContact();
		openChat(activity);
		// Camera photo: the stored path must sit directly in the attachments directory, with a
		// sibling file named path+"thumb".
		attach(activity, 0, null);
		idle();
		File photo = new File(lastAttachment());
		assertEquals(Constants.getAttachmentsPath(), photo.getParent());
		assertTrue(new File(photo + "thumb").isFile());
		attach(activity, 1, media("gallery.jpg"));
		idle();
		File picture = new File(lastAttachment());
		assertTrue(new File(picture + "thumb").isFile());
		// Both the camera photo and the gallery picture appear as message rows in the open
		// conversation.
		assertEquals(2, ChatTest.messageRows(Constants.chf.listConversation));
		// Both uploads are done only when each row has status 1 and progress 100. Each push must
		// name a file the backend holds and point to uploadattach.php.
		waitFor(() -> count("(mtype=0) AND (status=1) AND (progress=100)") == 2);
		for (Map<String, String> push : backend.pushes()) {
			assertTrue(backend.hasAttachment(push.get("attachment")));
			assertTrue(push.get("inetpath").endsWith("uploadattach.php"));
		}
	}

	@Test
	public void convertsVideosBeforeSendingThem() throws Exception {
		MainActivity activity = startWithContact();
		openChat(activity);
		attach(activity, 3, media("gallery.mp4"));
		// During conversion, the attachment column holds the marker prefix followed by the full
		// path. Once the conversion is done, the path ends in ".v".
		assertTrue(lastAttachment().startsWith("VIDEO_CONVERSION_IN_PROGRESS_" + Constants.getAttachmentsPath()));
		waitFor(() -> lastAttachment().endsWith(".v"));
		assertTrue(new File(lastAttachment() + "thumb").isFile());
		waitFor(() -> backend.pushes().size() == 1);
		// The push names only the file, not its local path.
		assertEquals(new File(lastAttachment()).getName(), backend.pushes().get(0).get("attachment"));
		attach(activity, 2, media("camera.mp4"));
		waitFor(() -> backend.pushes().size() == 2);
		ListView list = Constants.chf.listConversation;
		shadowOf(list).performItemClick(ChatTest.lastMessage(list));
		// Advancing the main looper by 600 ms lets the tap's delayed handling run and start the
		// viewer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void restartsAnUnfinishedConversionAndDropsAFileThatIsGone() throws Exception {
		startWithContact();
		File video = Constants.appendAttachmentsPath("left.mp4");
		media("left.mp4").renameTo(video);
		SqlConnector db = db();
		// A row left mid-conversion, as a process that ended during conversion would leave it. The
		// next row's file never exists.
		db.addMessage("carol", "alice", "O", "VIDEO_CONVERSION_IN_PROGRESS_" + video, "", "0", 0, 0, "", 0);
		db.addMessage("carol", "alice", "O", Constants.appendAttachmentsPath("gone.jpg").toString(), "", "0", 0, 0, "", 0);
		db.close();
		// One send pass over the queued rows: the marked video is converted and sent as left.v.
		Constants.sendMessages(Constants.ctx);
		waitFor(() -> backend.pushes().size() == 1);
		assertEquals("left.v", backend.pushes().get(0).get("attachment"));
		// Only one mtype=0 row remains, which shows the gone.jpg row was dropped rather than kept
		// for retrying.
		waitFor(() -> count("mtype=0") == 1);
	}

	@Test
	public void anUploadTheServerRefusesIsSentAgain() throws Exception {
		MainActivity activity = startWithContact();
		String host = Constants.UploadHost;
		// Under the "/refused" path the backend rejects the upload, so the first attempt must
		// leave no finished row and no push.
		Constants.UploadHost = host + "/refused";
		openChat(activity);
		attach(activity, 1, media("gallery.jpg"));
		waitFor(() -> Constants.uploadTask != null);
		// The task is captured because Constants.uploadTask may be replaced by a later attempt.
		HttpUploadTask refused = Constants.uploadTask;
		waitFor(() -> refused.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, count("(mtype=0) AND (progress=100)"));
		assertEquals(0, backend.pushes().size());
		Constants.UploadHost = host;
		// Restoring the host is enough: the app retries without any further call and the row
		// reaches status 1, progress 100.
		waitFor(() -> count("(mtype=0) AND (status=1) AND (progress=100)") == 1);
		assertTrue(backend.hasAttachment(backend.pushes().get(0).get("attachment")));
	}

	@Test
	public void transfersFinishWhileNoScreenIsShown() throws Exception {
		startWithContact();
		ConnectivityTest.connect(ConnectivityManager.TYPE_WIFI);
		// the contact's picture, not yet on the server when the contact was added, is asked for again
		waitFor(() -> count("(mtype=92) AND (progress=100)") == 1);
		// The centralid the contact was added with. The picture is put on the server under it with
		// the first argument true, unlike message attachments.
		String centralid = db().getContactsCentralId("carol", "alice");
		backend.putFile(true, centralid, Files.readAllBytes(media("carol.jpg").toPath()));
		File photo = Constants.appendAttachmentsPath("out.jpg");
		media("out.jpg").renameTo(photo);
		SqlConnector db = db();
		ContentValues progress = new ContentValues();
		progress.put("progress", 0);
		// Setting progress back to 0 queues the contact's picture for download again.
		db.db.update("messages", progress, "mtype=92", null);
		db.addMessage("carol", "alice", "O", photo.toString(), "", "0", 0, 0, "", 0);
		db.close();
		// as in a process that a push or the retry alarm started
		Constants.currentFragment = null;
		receivePicture();
		Constants.sendMessages(Constants.ctx);
		// downloadTask is already set by the picture download awaited above, so unlike the next
		// test no null check is needed. The wait covers the upload, the incoming picture and the
		// repeated contact picture together.
		waitFor(() -> (count("(mtype=0) AND (status=1)") == 1) && (Constants.downloadTask.getStatus() == AsyncTask.Status.FINISHED) && Constants.downloadTask.ftype.isEmpty());
		assertEquals(1, count("(mtype=92) AND (progress=100)"));
		assertEquals(1, count("(mtype=10) AND (progress=100)"));
		assertTrue(Constants.appendAttachmentsPath("userpic/" + centralid + "thumb").isFile());
		assertTrue(Constants.appendAttachmentsPath("pic.jpgthumb").isFile());
	}

	@Test
	public void downloadsAnIncomingPictureAndOpensItsViewer() throws Exception {
		MainActivity activity = startWithContact();
		ConnectivityTest.connect(ConnectivityManager.TYPE_WIFI);
		receivePicture();
		// No download has run before this push, so downloadTask can still be null.
		waitFor(() -> (Constants.downloadTask != null) && (Constants.downloadTask.getStatus() == AsyncTask.Status.FINISHED) && (Constants.downloadTask.ftype.isEmpty()));
		assertEquals(1, count("(mtype=10) AND (progress=100)"));
		assertTrue(Constants.appendAttachmentsPath("pic.jpgthumb").isFile());
		// Once the app has fetched it, the backend no longer holds pic.jpg.
		assertFalse(backend.hasAttachment("pic.jpg"));
		openChat(activity);
		ListView list = Constants.chf.listConversation;
		shadowOf(list).performItemClick(ChatTest.lastMessage(list));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
	}

	@Test
	public void offWifiAPictureWaitsForItsDownloadButton() throws Exception {
		MainActivity activity = startWithContact();
		ConnectivityTest.connect(ConnectivityManager.TYPE_MOBILE);
		receivePicture();
		// On mobile data the incoming picture is not fetched; it waits at progress 200.
		assertEquals(1, count("(mtype=10) AND (progress=200)"));
		openChat(activity);
		ListView list = Constants.chf.listConversation;
		// The row is built directly from the adapter to reach its download button.
		View row = list.getAdapter().getView(ChatTest.lastMessage(list), null, list);
		ImageButton download = (ImageButton) row.findViewById(R.id.butDownload);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		waitFor(() -> count("(mtype=10) AND (progress=100)") == 1);
		assertTrue(Constants.appendAttachmentsPath("pic.jpg").isFile());
	}

	@Test
	public void aVoiceClipDownloadsOffWifiAndPlaysInTheOpenChat() throws Exception {
		// Every data source reports 5000 ms and prepares with no delay, so play starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		MainActivity activity = startWithContact();
		// Set after startApp, because resetState clears the flag.
		Constants.AutoPlayAudio = true;
		ConnectivityTest.connect(ConnectivityManager.TYPE_MOBILE);
		openChat(activity);
		// 2048 zero bytes as the clip. Unlike a picture, it downloads on mobile data and starts
		// playing in the open chat.
		backend.putFile(false, "clip.a", new byte[2048]);
		Map<String, String> push = push("carol", "alice", "", "6_x", "0");
		push.put("attachment", "clip.a");
		deliver(push);
		ListAdapterChats adapter = (ListAdapterChats) Constants.chf.listConversation.getAdapter();
		waitFor(() -> adapter.player.isPlaying());
		assertTrue(Constants.appendAttachmentsPath("clip.a").isFile());
	}

	@Test
	public void aVoiceClipPlaysSeeksAndStopsWithItsRow() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		MainActivity activity = startWithContact();
		String gone = Constants.appendAttachmentsPath("gone.a").toString();
		// Setting gone.a as the data source throws, as it would for a missing file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("no such file"));
		SqlConnector db = db();
		db.addMessage("carol", "alice", "I", gone, "", "5_x", 10, 0, "", 100);
		db.addMessage("carol", "alice", "I", Constants.appendAttachmentsPath("clip.a").toString(), "", "6_x", 10, 0, "", 100);
		db.close();
		openChat(activity);
		ListView list = Constants.chf.listConversation;
		ListAdapterChats adapter = (ListAdapterChats) list.getAdapter();
		int last = ChatTest.lastMessage(list);
		// last-1 is the gone.a row and last is the clip.a row, in the order they were added.
		View missing = adapter.getView(last - 1, null, list);
		((Button) missing.findViewById(R.id.audioPlay)).performClick();
		// The failed row is drawn again after its failed play.
		adapter.getView(last - 1, null, list);
		View row = adapter.getView(last, null, list);
		Button play = (Button) row.findViewById(R.id.audioPlay);
		assertEquals(View.VISIBLE, row.findViewById(R.id.lyAudio).getVisibility());
		play.performClick();
		assertTrue(adapter.player.isPlaying());
		SeekBar seek = (SeekBar) row.findViewById(R.id.audioSeek);
		// The bar counts seconds, so progress 3 seeks the playing clip to 3000 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
		// the bar of a row that is not playing leaves the clip alone
		SeekBar other = (SeekBar) missing.findViewById(R.id.audioSeek);
		shadowOf(other).getOnSeekBarChangeListener().onProgressChanged(other, 1, true);
		idle();
		assertEquals(3000, adapter.player.getCurrentPosition());
		// A second press on the same row pauses the clip.
		play.performClick();
		assertFalse(adapter.player.isPlaying());
		// played to its end, the clip plays again
		play.performClick();
		// Six seconds is past the clip's 5000 ms, so it plays to completion and stops. Another
		// press then starts it over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(adapter.player.isPlaying());
		play.performClick();
		assertTrue(adapter.player.isPlaying());
	}

	@Test
	public void setsAnIdPictureAndUploadsIt() throws Exception {
		MainActivity activity = startWithAlice();
		contextMenu(Constants.alf.listAliases, 0, "Set Picture");
		// The picker opened by "Set Picture" gets me.jpg back as its result.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(media("me.jpg"))));
		idle();
		String centralid = db().getCentralIdFromAlias("alice");
		assertTrue(Constants.appendAttachmentsPath("userpic/" + centralid + "thumb").isFile());
		View row = Constants.alf.listAliases.getAdapter().getView(0, null, Constants.alf.listAliases);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageUsr).getVisibility());
		// The picture is uploaded as an mtype=91 row, which reaches status 1 once the backend
		// holds it under the ID's centralid.
		waitFor(() -> count("(mtype=91) AND (status=1)") == 1);
		assertTrue(backend.hasPicture(centralid));
	}

	@Test
	public void showsThePictureOfAContactWithAPublicId() throws Exception {
		MainActivity activity = startApp();
		// Wi-Fi is connected first, so the contact's picture downloads as soon as the contact is
		// added.
		ConnectivityTest.connect(ConnectivityManager.TYPE_WIFI);
		open(activity, 2);
		addAlias(activity, "carol", "pw");
		String centralid = db().getCentralIdFromAlias("carol");
		forgetLocally("carol");
		// The picture is on the server before alice adds carol. This is unlike
		// transfersFinishWhileNoScreenIsShown, where it has to be asked for again.
		backend.putFile(true, centralid, Files.readAllBytes(media("carol.jpg").toPath()));
		addAlias(activity, "alice", "secret");
		open(activity, 0);
		addContact(activity, "carol");
		waitFor(() -> count("(mtype=92) AND (progress=100)") == 1);
		assertTrue(Constants.appendAttachmentsPath("userpic/" + centralid + "thumb").isFile());
		View row = Constants.cof.listContacts.getAdapter().getView(0, null, Constants.cof.listContacts);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageUsr).getVisibility());
	}
}
