/*
 * Plays live camera streams from the platform under Robolectric and checks both what the screens
 * show and what the platform records: live sessions with their stream index and play id, PTZ
 * commands, and the talkback speaker and audio. Each test signs in through AppHost, forces a Wi-Fi
 * network and reaches a player by tapping a subscription row. openSingle then taps the grid tile
 * to reach the single view. Frames, session opens and PTZ commands arrive asynchronously, so every
 * check waits through host.runUntil. tearDown backs out of open players and waits for every
 * session to close, so no session carries into the next test.
 */
package com.sydarex;

import static com.sydarex.AppHost.fingers;
import static com.sydarex.AppHost.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydarex.render.YUVView;
import com.sydarex.service.CameraPicturesService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import platform.LiveSessions;

/** Live video: camera streams from the platform stand-in shown, in one and in the grid, with PTZ, talkback, snapshots. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

	@Rule
	public final AppHost host = new AppHost();

	@After
	public void tearDown() {
		// leave the players as the user does, so their sessions close and their pooled threads end
		host.leave(SingleVideoPlayActivity.class, VideoPlayActivity.class);
		// Without this wait, a session still closing from one test would show up in the next
		// test's session lists and counts.
		host.runUntil(() -> host.platform.getLiveSessions().isEmpty(), 10000);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void watchOneCamera() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		VideoPlayActivity player = openFromList(main, "Gate");
		assertTrue(showsVideo(player));
		assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
		assertEquals(List.of("12_3"), cameras(host.platform.getLiveSessions()));

		// The play id tells a reopened session from the first. After closeSessions reports 1
		// closed, the wait needs a single session whose id differs.
		int first = host.platform.getLiveSessions().get(0).playId();
		assertEquals(1, host.platform.closeSessions(12, 3)); // the platform ends the session: the player opens it again
		assertTrue(host.runUntil(() -> host.platform.getLiveSessions().size() == 1
				&& host.platform.getLiveSessions().get(0).playId() != first, 10000));

		// Back alone must close the session, with no help from the platform.
		player.onBackPressed();
		assertTrue(host.runUntil(() -> host.platform.getLiveSessions().isEmpty(), 10000));
	}

	@Test
	public void offlineCameraAndMissingRightOpenNothing() throws Exception {
		// This account's subscriptions hold an offline camera and a camera it has no real-video
		// right for, so both attempts stay on the main screen.
		MainActivity main = signIn("erin", "erin555");
		openCamera(main, "Back Door");
		host.idle(500);
		// The offline toast is built from the camera's name.
		assertEquals("Back Door is offline", ShadowToast.getTextOfLatestToast());
		openCamera(main, "Cashier"); // erin lacks the RealVideo right
		host.idle(500);
		assertEquals(main.getString(R.string.user_action_refuse_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(host.platform.getLiveSessions().isEmpty());
	}

	@Test
	public void gridShowsEachCameraAndATapOpensItAlone() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		// as the camera selection screen does with four chosen cameras (each tile pins 3 of the 15 pooled threads)
		main.gotoVideoView(list("12", "33", "12", "21"), list("3", "1", "1", "1"),
				list("东门 Gate", "收银台 Cashier", "大厅 Lobby", "Loading Dock"));
		// The three lists are parallel: index 1 across them is device 33, channel 1, "收银台
		// Cashier".
		VideoPlayActivity grid = host.runUntilScreen(VideoPlayActivity.class, 5000);
		assertTrue(showsVideo(grid));
		// each tile shows its frame rate; the action bar hides once all show video
		assertTrue(host.runUntil(() -> fpsLabels(grid) == 4 && !grid.isActionbarShowing(), 6000));
		// Sorted because the order in which the four sessions open is not fixed.
		assertEquals(List.of("12_1", "12_3", "21_1", "33_1"), cameras(host.platform.getLiveSessions()).stream().sorted().toList());

		// videoLayout1 holds the second camera in the lists. Opening it alone leaves only session
		// 33_1, so the grid's other three sessions close.
		tap(((ViewGroup) grid.findViewById(R.id.videoLayout1)).findViewById(R.id.contentLayout));
		SingleVideoPlayActivity single = host.runUntilScreen(SingleVideoPlayActivity.class, 5000);
		assertNotNull(single);
		assertTrue(showsVideo(single));
		assertTrue(host.runUntil(() -> fpsLabels(single) == 1, 5000));
		assertEquals(List.of("33_1"), cameras(host.platform.getLiveSessions()));

		single.onBackPressed();
		assertSame(grid, host.runUntilScreen(VideoPlayActivity.class, 5000));
		assertTrue(showsVideo(grid));
		grid.onBackPressed(); // every tile's session closes, not only those already closing
		assertTrue(host.runUntil(() -> host.platform.getLiveSessions().isEmpty(), 5000));
	}

	@Test
	public void definitionAndPriorityReopenAndPersist() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		SingleVideoPlayActivity single = openSingle(main, "Gate");
		assertEquals(1, host.platform.getLiveSessions().get(0).streamIndex()); // SD (SI_SUB) at first

		single.findViewById(R.id.videoDefinitionHDBtn).performClick();
		single.findViewById(R.id.videoRealtimeBtn).performClick();
		// Both HD and real-time are clicked before the wait. The wait needs the session reopened
		// with stream index 0 and only one session left.
		assertTrue(host.runUntil(() -> host.platform.getLiveSessions().size() == 1
				&& host.platform.getLiveSessions().get(0).streamIndex() == 0, 10000)); // reopened as HD (SI_MAIN)
		assertTrue(showsVideo(single));
		assertTrue(views(single, YUVView.class).get(0).isRealTimePriority());

		single.onBackPressed();
		host.runUntilScreen(VideoPlayActivity.class, 5000).onBackPressed();
		host.runUntilScreen(MainActivity.class, 5000);
		// A fresh single view is opened. Its checked radio buttons and HD stream show that both
		// choices were kept across screens.
		single = openSingle(main, "Gate");
		// the grid's own session may still be closing beside the single view's HD one
		assertTrue(host.runUntil(() -> host.platform.getLiveSessions().stream().anyMatch(s -> s.streamIndex() == 0), 10000));
		assertTrue(((android.widget.RadioButton) single.findViewById(R.id.videoDefinitionHDBtn)).isChecked());
		assertTrue(((android.widget.RadioButton) single.findViewById(R.id.videoRealtimeBtn)).isChecked());
	}

	@Test
	public void dragsSteerTheCameraThenStop() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		SingleVideoPlayActivity single = openSingle(main, "Gate");
		// A 300 px drag to the right. The platform must log exactly two commands: the move and,
		// after the lift, the stop.
		drag(single.findViewById(R.id.control_layout), 300, 0);
		assertTrue(host.runUntil(() -> host.platform.getPtzCommands(12, 3).size() == 2, 5000));
		assertEquals(List.of("alice 4 2", "alice 0 0"), ptz(host.platform.getPtzCommands(12, 3))); // CCA_RIGHT, CCA_STOP
	}

	@Test
	public void pinchesZoomTheCameraAndACancelledTouchStops() throws Exception {
		SingleVideoPlayActivity single = openSingle(signIn("alice", "alice123"), "Gate");
		View v = single.findViewById(R.id.control_layout);
		// Pointer index 1 is packed into the action's index bits: ACTION_POINTER_DOWN 5 | 1 << 8
		// gives 0x105.
		int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(v, MotionEvent.ACTION_DOWN, 100, 100);
		fingers(v, second, 100, 100, 300, 100);
		// The two fingers start 200 px apart and end 210 px apart, a widening pinch.
		for (int i = 1; i <= 10; i++) { // a slow pinch out, 1 px a step
			fingers(v, MotionEvent.ACTION_MOVE, 100, 100, 300 + i, 100);
		}
		fingers(v, MotionEvent.ACTION_UP, 100, 100);
		assertTrue(host.runUntil(() -> host.platform.getPtzCommands(12, 3).size() == 2, 5000));

		// After the first finger lifts, the two left move from (300,100) and (100,300) to
		// (250,150) and (150,250). Their distance falls from about 283 px to about 141 px, a pinch
		// in.
		fingers(v, MotionEvent.ACTION_DOWN, 100, 100); // three fingers, the first lifts, two pinch in
		fingers(v, second, 100, 100, 300, 100);
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 100, 100, 300);
		fingers(v, MotionEvent.ACTION_POINTER_UP, 100, 100, 300, 100, 100, 300);
		for (int i = 0; i <= 5; i++) {
			fingers(v, MotionEvent.ACTION_MOVE, 300 - 10 * i, 100 + 10 * i, 100 + 10 * i, 300 - 10 * i);
		}
		fingers(v, MotionEvent.ACTION_UP, 250, 150);
		assertTrue(host.runUntil(() -> host.platform.getPtzCommands(12, 3).size() == 4, 5000));

		fingers(v, MotionEvent.ACTION_DOWN, 100, 100); // a drag that the system takes back
		fingers(v, MotionEvent.ACTION_MOVE, 200, 100);
		fingers(v, MotionEvent.ACTION_CANCEL, 200, 100);
		// A cancelled touch must still send a stop, so the drag adds a move and a stop, 6 commands
		// in all.
		assertTrue(host.runUntil(() -> host.platform.getPtzCommands(12, 3).size() == 6, 5000));
		// CCA_ZOOM_OUT, CCA_STOP, CCA_ZOOM_IN, CCA_STOP, CCA_RIGHT, CCA_STOP
		assertEquals(List.of("alice 12 2", "alice 0 0", "alice 13 2", "alice 0 0", "alice 4 2", "alice 0 0"),
				ptz(host.platform.getPtzCommands(12, 3)));
	}

	@Test
	public void userWithoutPtzRightIsRefused() throws Exception {
		// This account has no PTZ right for this camera.
		MainActivity main = signIn("dave", "dave000");
		SingleVideoPlayActivity single = openSingle(main, "Lobby");
		drag(single.findViewById(R.id.control_layout), 0, 300);
		host.idle(1000);
		assertEquals(single.getString(R.string.user_action_refuse_warning), ShadowToast.getTextOfLatestToast());
		// The refusal toast shows, and no command for device 12 channel 1 reaches the platform.
		assertTrue(host.platform.getPtzCommands(12, 1).isEmpty());
	}

	@Test
	public void talkbackTakesOverSendsMicrophoneAudioAndCloses() throws Exception {
		// the microphone hears a 1 kHz tone, in real time
		List<AudioRecord> records = new CopyOnWriteArrayList<>();
		// The fake microphone feeds every AudioRecord the app opens.
		ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
			// A sample counter kept across reads, so the sine stays continuous from one buffer to
			// the next.
			long n = 0;

			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				try {
					// Paces reads at real time: 16 bytes per ms is 8000 16-bit samples a second. A
					// 320-byte read sleeps 20 ms.
					Thread.sleep(size / 16); // 16 bytes a millisecond
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i + 1 < size; i += 2, n++) {
					// 1000 Hz at 8000 samples a second gives 8 samples a cycle, with peak
					// amplitude 8000.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * n / 8000));
					// Little-endian 16-bit PCM: low byte first, then high byte.
					buf[offset + i] = (byte) s;
					buf[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		};
		// Each recorder is collected so the end of the test can check that every one was released.
		ShadowAudioRecord.setSourceProvider(record -> {
			records.add(record);
			return mic;
		});
		MainActivity main = signIn("alice", "alice123");
		SingleVideoPlayActivity single = openSingle(main, "Gate");
		// A second user holds the camera's talkback first, so opening it here must bring up the
		// busy dialog.
		assertEquals(0, host.platform.talk("bob", 12, 3, false)); // bob talks to the camera elsewhere

		single.findViewById(R.id.intercomBtn).performClick();
		String busy = single.getString(R.string.talkback_device_online_warning);
		assertTrue(host.runUntil(() -> host.dialog(busy) != null, 5000));
		host.dialog(busy).findViewById(R.id.confirmBtn).performClick();
		// More than 2000 bytes of talkback audio received while this user is the talker shows the
		// microphone stream is flowing.
		assertTrue(host.runUntil(() -> "alice".equals(host.platform.getTalker(12, 3))
				&& host.platform.getTalkbackAudio(12, 3).length > 2000, 10000));
		byte[] audio = host.platform.getTalkbackAudio(12, 3);
		assertFalse(Arrays.equals(audio, silence(audio.length))); // the tone, not silence

		host.idle(100); // the recorder is in its next read
		// Three clicks end with talkback off. The talker must clear, and every recorder opened
		// along the way must reach STATE_UNINITIALIZED.
		single.findViewById(R.id.intercomBtn).performClick();
		single.findViewById(R.id.intercomBtn).performClick(); // closed and at once opened again
		single.findViewById(R.id.intercomBtn).performClick();
		assertTrue(host.runUntil(() -> host.platform.getTalker(12, 3) == null, 5000));
		// every recorder the talk used is released
		assertTrue(host.runUntil(() -> records.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED), 3000));
	}

	@Test
	public void talkbackRulesNotReadyAndKickOut() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		SingleVideoPlayActivity single = openSingle(main, "Parking Entry"); // its talkback is not ready
		single.findViewById(R.id.intercomBtn).performClick();
		String notReady = single.getString(R.string.talkback_device_not_ready_warning);
		assertTrue(host.runUntil(() -> notReady.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Channel 2 of device 15 must have no talker after the refusal.
		assertNull(host.platform.getTalker(15, 2));

		single.onBackPressed();
		host.runUntilScreen(VideoPlayActivity.class, 5000).onBackPressed();
		host.runUntilScreen(MainActivity.class, 5000);
		SingleVideoPlayActivity gate = openSingle(main, "Gate");
		android.widget.CheckBox intercom = gate.findViewById(R.id.intercomBtn);
		intercom.performClick();
		assertTrue(host.runUntil(() -> "alice".equals(host.platform.getTalker(12, 3)), 5000));
		assertEquals(0, host.platform.talk("bob", 12, 3, true)); // bob takes it over
		// The intercom checkbox must untick by itself once the platform reports the takeover.
		assertTrue(host.runUntil(() -> !intercom.isChecked(), 5000));
	}

	@Test
	public void snapshotIsAJpegInTheFolderAndGalleryAndStoppingKeepsTheThumbnail() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its storage
		// its gallery as on the Android the app targets (22), where a picture is added by its file path
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		SingleVideoPlayActivity single = openSingle(main, "Gate");
		single.findViewById(R.id.snapshotBtn).performClick();
		// The success toast is read without waiting, so the snapshot is saved during the click.
		assertEquals(single.getString(R.string.snapshot_succeed), ShadowToast.getTextOfLatestToast());
		File[] shots = new File(Environment.getExternalStorageDirectory(), "vorx/snapshot").listFiles();
		assertEquals(1, shots.length);
		// The file name starts with the camera's display name and an underscore.
		assertTrue(shots[0].getName().startsWith("东门 Gate_"));
		assertJpeg(shots[0], 352, 288);
		assertEquals(1, gallery.pictures.size());
		// Exactly one gallery insert, into the external images URI, whose DATA column is the
		// snapshot's file path and whose MIME type is image/jpeg.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.pictures.get(0).first);
		assertEquals(shots[0].getPath(), gallery.pictures.get(0).second.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", gallery.pictures.get(0).second.getAsString(MediaStore.Images.Media.MIME_TYPE));

		single.onBackPressed();
		// After the player closes, the picture service's entry for 12_3 must become a local file
		// path, not an http address. That path must point to a 352x288 JPEG.
		assertTrue(host.runUntil(() -> !CameraPicturesService.getInstance().getSnapshot("12_3").isEmpty()
				&& !CameraPicturesService.getInstance().getSnapshot("12_3").startsWith("http"), 10000));
		assertJpeg(new File(CameraPicturesService.getInstance().getSnapshot("12_3")), 352, 288);
	}

	@Test
	public void mobileDataWarnsFirstAndTheVolumeSliderSetsTheVolume() throws Exception {
		MainActivity main = signIn("alice", "alice123");
		// Set after signIn, which forces Wi-Fi, so only this player sees mobile data.
		network(ConnectivityManager.TYPE_MOBILE);
		VideoPlayActivity grid = openFromList(main, "Gate");
		assertTrue(showsVideo(grid));
		tap(grid.findViewById(R.id.contentLayout));
		SingleVideoPlayActivity single = host.runUntilScreen(SingleVideoPlayActivity.class, 5000);
		host.idle(1000);
		assertEquals(View.VISIBLE, single.findViewById(R.id.mobileNetWarning).getVisibility());
		// After 1000 ms the single view shows the mobile-data warning and no session is open. Both
		// its own stream and the grid's have waited for Continue.
		assertTrue(host.platform.getLiveSessions().isEmpty());
		single.findViewById(R.id.continueBtn).performClick();
		assertTrue(showsVideo(single));

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The volume starts at its maximum, so any value between 0 and max afterwards shows that
		// the slider set it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		single.findViewById(R.id.soundBtn).performClick();
		host.idle(500);
		View slider = single.findViewById(R.id.soundSlider);
		// The knob's travel is the track height minus the knob height. A drag of half of it should
		// land strictly between silent and full.
		int travel = single.findViewById(R.id.soundSliderView).getHeight() - slider.getHeight();
		assertTrue(travel > 0);
		drag(slider, 0, travel / 2); // the knob half way down
		host.idle(200);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue("volume " + volume + " of " + max, volume > 0 && volume < max);
	}

	/** The phone's gallery (MediaStore) of an older Android: keeps what is inserted. */
	public static class Gallery extends ContentProvider {
		final List<Pair<Uri, ContentValues>> pictures = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			pictures.add(Pair.create(uri, values));
			// Each insert returns the URI with its running count appended, so the first insert
			// gives …/1. The other operations return null or 0.
			return ContentUris.withAppendedId(uri, pictures.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- as the user does ----

	private MainActivity signIn(String user, String password) throws Exception {
		MainActivity main = host.startSignedIn(user, password);
		assertNotNull(main);
		network(ConnectivityManager.TYPE_WIFI); // Robolectric's default network is mobile data
		return main;
	}

	/** Taps the camera's row in the main screen's subscriptions. */
	private void openCamera(Activity screen, String name) {
		screen.findViewById(R.id.item_subscribe).performClick();
		// A one-element array lets the lambda hand back the row it found, since captured locals
		// must be effectively final.
		View[] row = new View[1];
		assertTrue(host.runUntil(() -> {
			for (View v : views(screen, View.class)) {
				// Only views whose id is itemLayout are rows. The name matches by substring, so
				// "Gate" finds "东门 Gate".
				TextView text = v.getId() == R.id.itemLayout ? v.findViewById(R.id.item_tv) : null;
				if (text != null && text.getText().toString().contains(name)) {
					row[0] = v;
					return true;
				}
			}
			return false;
		}, 15000));
		row[0].performClick();
	}

	private VideoPlayActivity openFromList(MainActivity main, String name) {
		openCamera(main, name);
		VideoPlayActivity player = host.runUntilScreen(VideoPlayActivity.class, 5000);
		assertNotNull(player);
		return player;
	}

	/** The camera from the list, then its tile tapped: the single view, showing video. */
	private SingleVideoPlayActivity openSingle(MainActivity main, String name) {
		VideoPlayActivity grid = openFromList(main, name);
		assertTrue(showsVideo(grid));
		tap(grid.findViewById(R.id.contentLayout));
		SingleVideoPlayActivity single = host.runUntilScreen(SingleVideoPlayActivity.class, 5000);
		assertNotNull(single);
		assertTrue(showsVideo(single));
		return single;
	}

	private boolean showsVideo(Activity screen) {
		return host.runUntil(() -> {
			List<YUVView> v = views(screen, YUVView.class);
			// An empty list counts as false, so the check cannot pass before the tiles exist.
			// Every tile must show video with an FPS above 0.
			return !v.isEmpty() && v.stream().allMatch(tile -> tile.isVideoShowing() && tile.FPS() > 0);
		}, 20000);
	}

	/** The frame-rate labels shown on the screen. */
	private static long fpsLabels(Activity screen) {
		// Counts only labels that are shown and whose text ends in " FPS", one per tile showing
		// video.
		return views(screen, TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().endsWith(" FPS")).count();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available network of the given type, which the app reads as its active
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at (10,10) inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		host.idle(100);
	}

	/** A finger put down, moved by (dx, dy) in steps, lifted. */
	private void drag(View v, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = 100, y = 100;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten even steps, 20 ms apart. For dx 300, each step moves 30 px, ending at x 400.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
			host.idle(20);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		host.idle(100);
	}

	// ---- reading results ----

	private static List<String> cameras(List<LiveSessions.Session> sessions) {
		List<String> list = new ArrayList<>();
		for (LiveSessions.Session s : sessions) {
			list.add(s.devChnId());
		}
		return list;
	}

	private static List<String> ptz(List<LiveSessions.PtzCommand> commands) {
		List<String> list = new ArrayList<>();
		for (LiveSessions.PtzCommand c : commands) {
			// Each command becomes "user cmd param", the form the tests compare against.
			list.add(c.user() + " " + c.cmd() + " " + c.param());
		}
		return list;
	}

	private static byte[] silence(int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) 0xD5); // A-law of 0
		return b;
	}

	private static void assertJpeg(File f, int width, int height) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(b, 2));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded, enough to read the width and height without building a
		// bitmap.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		assertEquals(width, o.outWidth);
		assertEquals(height, o.outHeight);
	}

	private static ArrayList<String> list(String... s) {
		// A growable copy, not the fixed-size list Arrays.asList returns.
		return new ArrayList<>(Arrays.asList(s));
	}
}
