/*
 * Robolectric tests of recorded-video playback: a signed-in user opens the date screen from a
 * camera's long-press menu, picks a day and time, and the player streams from host.platform. The
 * platform's getRecordPlayPositions map tells what is being played, and RecorderTimeView's private
 * fields, read by reflection, tell what the time line shows. Times are compared as epoch
 * milliseconds in the system zone. Days are counted from today, so the expected recordings move
 * with the run date. After each test the player and date screens are left and the test waits until
 * no playback is open.
 */
package com.sydarex;

import static com.sydarex.AppHost.fingers;
import static com.sydarex.AppHost.views;
import static com.sydarex.CamerasTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.sydarex.cloud.CloudStructs;
import com.sydarex.render.YUVView;
import com.sydarex.util.RecorderTimeView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Playback: recordings of a camera found by date and played, paused and sought, from the platform stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Rule
	public final AppHost host = new AppHost();

	@After
	public void tearDown() {
		// Closing the screens ends the app's playback; the wait keeps an open session from
		// reaching the next test, where position() needs exactly one.
		host.leave(RecordPlayActivity.class, RecordDateSelectActivity.class);
		host.runUntil(() -> host.platform.getRecordPlayPositions().isEmpty(), 10000);
	}

	@Test
	public void chooseDateAndTime() throws Exception {
		RecordDateSelectActivity select = dateScreen(CamerasTest.signIn(host, "alice", "alice123"), "东门 Gate");

		choose(select, day(0), 23, 59); // today, later than now (unless it is that minute)
		// Minutes since midnight now against 23:59: the disabled check only holds while the chosen
		// time is still ahead, so it is skipped in the last minute of the day.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 59) {
			assertFalse(select.findViewById(R.id.playbackButton).isEnabled());
		}

		choose(select, day(-3), 12, 0); // 12_3 has no recordings three days ago
		select.findViewById(R.id.playbackButton).performClick();
		// With no recording found the app shows a toast and does not navigate; the next assert
		// shows the date screen is still on top.
		assertTrue(host.runUntil(() -> select.getString(R.string.nofind_recorder_info).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.top() == select);

		choose(select, day(-1), 12, 0); // yesterday 08:00-18:00
		assertTrue(select.findViewById(R.id.playbackButton).isEnabled());
		select.findViewById(R.id.playbackButton).performClick();
		RecordPlayActivity player = host.runUntilScreen(RecordPlayActivity.class, 10000);
		assertNotNull(player);
		// The chosen camera reaches the player in the PLAYBACK_INFO bundle, under DEV_ID.
		assertEquals("12", player.getIntent().getBundleExtra(RecordDateSelectActivity.PLAYBACK_INFO).getString(RecordDateSelectActivity.DEV_ID));

		player.onBackPressed();
		// The player must be gone and its platform session closed before the platform is stopped,
		// so the next click is a fresh search.
		assertTrue(host.runUntil(() -> host.top() == select && host.platform.getRecordPlayPositions().isEmpty(), 10000));
		host.platform.stop(); // the platform goes away: the search fails
		select.findViewById(R.id.playbackButton).performClick();
		assertTrue(host.runUntil(() -> select.getString(R.string.search_recorder_info_failed).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(host.top() == select);
	}

	@Test
	public void userWithoutPlaybackRightIsRefusedBeforeTheDateScreen() throws Exception {
		MainActivity main = CamerasTest.signIn(host, "frank", "frank321"); // rights 1011: no Playback
		// dateScreen returns null when the date screen did not open, which is how the refusal
		// shows here.
		assertNull(dateScreen(main, "东门 Gate"));
		assertEquals(main.getString(R.string.user_action_refuse_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == main);
	}

	@Test
	public void playFillsTheTimeLineAndFollowsThePlayedTime() throws Exception {
		RecordPlayActivity player = play(day(-1), 12, 0);
		RecorderTimeView timeLine = player.findViewById(R.id.recorderTimeView);
		List<String> shown = new ArrayList<>();
		// recordInfoList is private and is read by reflection. Cutting each time string at index
		// 11 keeps the HH:mm:ss part, as the expected values show.
		for (CloudStructs.RECORD_INFO r : this.<List<CloudStructs.RECORD_INFO>>field(timeLine, "recordInfoList")) {
			shown.add(r.getStartTime().substring(11) + "-" + r.getEndTime().substring(11));
		}
		assertEquals(List.of("08:00:00-18:00:00", "18:30:00-23:59:59"), shown);

		LocalDateTime at = position();
		// the chosen minute (the pickers keep the clock's seconds) and the seconds played till the video showed
		assertTrue(at.toString(), !at.isBefore(day(-1).atTime(12, 0)) && at.isBefore(day(-1).atTime(12, 1).plusSeconds(15)));
		long first = shown(timeLine);
		// The time line and the platform are read at slightly different moments, so up to one
		// second of difference is allowed.
		assertEquals(at(at), first, 1000); // the time line at the played time
		assertTrue(host.runUntil(() -> shown(timeLine) >= first + 2000, 10000)); // and going along with it
		assertTrue(position().isAfter(at.plusSeconds(1)));
	}

	@Test
	public void pinchScalesTheTimeLineAndACancelledDragLetsItFollowAgain() throws Exception {
		RecordPlayActivity player = play(day(-1), 12, 0);
		RecorderTimeView timeLine = player.findViewById(R.id.recorderTimeView);
		fingers(timeLine, MotionEvent.ACTION_DOWN, 50, 10);
		// The second finger is pointer index 1, which is shifted into the action's pointer-index
		// bits together with ACTION_POINTER_DOWN.
		fingers(timeLine, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 10, 250, 10);
		for (int i = 1; i <= 10; i++) { // spread out: the minute scale
			// Each step widens the gap between the fingers by 8 px, from 200 px to 280 px after
			// the tenth move.
			fingers(timeLine, MotionEvent.ACTION_MOVE, 50 - 4 * i, 10, 250 + 4 * i, 10);
		}
		assertEquals("MinuteModel", field(timeLine, "scaleModel").toString());
		fingers(timeLine, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 290, 10);
		fingers(timeLine, MotionEvent.ACTION_UP, 10, 10);
		assertEquals("MinuteModel", field(timeLine, "scaleModel").toString()); // lifting is no tap

		fingers(timeLine, MotionEvent.ACTION_DOWN, 100, 10); // a drag that the system takes back
		fingers(timeLine, MotionEvent.ACTION_MOVE, 160, 10);
		fingers(timeLine, MotionEvent.ACTION_CANCEL, 160, 10);
		// The value is taken right after the cancel; no further touch events are sent, so any
		// later change comes from playback.
		long held = shown(timeLine);
		assertTrue(host.runUntil(() -> shown(timeLine) != held, 5000)); // the time line follows the playback again
	}

	@Test
	public void pauseHoldsThePlaybackAndResumeGoesOn() throws Exception {
		RecordPlayActivity player = play(day(-1), 12, 0);
		CheckBox playBtn = player.findViewById(R.id.playBtn);
		assertTrue(playBtn.isChecked());
		playBtn.performClick();
		assertTrue(host.runUntil(() -> !playBtn.isChecked(), 5000));
		LocalDateTime held = position();
		// After 1.5 s a running playback would have passed the held second, so an unchanged
		// position shows the pause reached the platform.
		host.idle(1500);
		assertEquals(held, position());

		playBtn.performClick();
		assertTrue(host.runUntil(playBtn::isChecked, 5000));
		assertTrue(host.runUntil(() -> position().isAfter(held.plusSeconds(1)), 5000));
	}

	@Test
	public void seekByDraggingTheVideo() throws Exception {
		RecordPlayActivity player = play(day(-1), 12, 0);
		RecorderTimeView timeLine = player.findViewById(R.id.recorderTimeView);
		View touch = player.findViewById(R.id.touchActonView);

		drag(touch, 300); // 1 px a second: 5 minutes on, inside 08:00-18:00
		assertTrue(host.runUntil(() -> position().isAfter(day(-1).atTime(12, 5)), 6000));
		assertTrue(position().isBefore(day(-1).atTime(12, 7))); // from 12:00 and the clock's seconds
		assertTrue(host.runUntil(() -> shown(timeLine) > at(day(-1).atTime(12, 5)), 5000));

		// At one px a second, 6 * 3600 px is six hours on, about 18:05, inside the gap; three
		// seconds later the position is still before 12:07, so no seek happened.
		drag(touch, 6 * 3600); // into the gap 18:00-18:30: the code drops the jump, playing goes on
		host.idle(3000);
		assertTrue(position().isBefore(day(-1).atTime(12, 7)));

		// 12 * 3600 px from about 12:05 lands near 00:05 today, past midnight; the wait also needs
		// exactly one open playback, so the earlier session must have closed.
		drag(touch, 12 * 3600); // to today 00:05-00:07, inside today's 00:00-06:00: that day is loaded and played
		assertTrue(host.runUntil(() -> host.platform.getRecordPlayPositions().size() == 1
				&& position().isAfter(day(0).atTime(0, 5)) && position().isBefore(day(0).atTime(0, 8)), 10000));
		assertTrue(views(player, YUVView.class).get(0).isVideoShowing());
		long landed = shown(timeLine);
		assertTrue(host.runUntil(() -> shown(timeLine) >= landed + 2000, 10000)); // and the time line goes along with it
	}

	@Test
	public void theEndOfTheLastRecordingStopsPlayback() throws Exception {
		RecordPlayActivity player = play(LocalDate.of(2024, 5, 1), "收银台 Cashier", 10, 43); // 10:00-10:45 only; the pickers keep the clock's seconds
		RecorderTimeView timeLine = player.findViewById(R.id.recorderTimeView);
		CheckBox playBtn = player.findViewById(R.id.playBtn);
		// Seconds from the shown time to 10:44:57: a start at 10:43:20 gives 97, and a 97 px drag
		// puts playback 3 s before 10:45. When the start is already past that point, no drag is
		// made.
		long left = (at(LocalDate.of(2024, 5, 1).atTime(10, 44, 57)) - shown(timeLine)) / 1000;
		if (left > 0) {
			drag(player.findViewById(R.id.touchActonView), (int) left); // to 3 s before the end
		}
		// At the end of the last recording the play button unchecks and the platform closes the
		// session; the time line then rests exactly at 10:45:00.
		assertTrue(host.runUntil(() -> !playBtn.isChecked() && host.platform.getRecordPlayPositions().isEmpty(), 15000));
		assertEquals(at(LocalDate.of(2024, 5, 1).atTime(10, 45)), shown(timeLine));

		drag(player.findViewById(R.id.touchActonView), -60); // back to 10:44: played again from there, the time line going along
		// Dragging 60 px back from 10:45 lands at about 10:44:00, so reaching 10:44:02 shows the
		// time line is moving again and not just placed.
		assertTrue(host.runUntil(() -> playBtn.isChecked() && shown(timeLine) >= at(LocalDate.of(2024, 5, 1).atTime(10, 44, 2)), 10000));
	}

	@Test
	public void snapshotAndVolumeOnThePlayer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the Gallery provider under the MediaStore authority so the snapshot's gallery
		// insert can be counted.
		LiveVideoTest.Gallery gallery = Robolectric.setupContentProvider(LiveVideoTest.Gallery.class, MediaStore.AUTHORITY);
		RecordPlayActivity player = play(day(-1), 12, 0);

		player.findViewById(R.id.snapshotBtn).performClick();
		assertEquals(player.getString(R.string.snapshot_succeed), ShadowToast.getTextOfLatestToast());
		File[] shots = new File(Environment.getExternalStorageDirectory(), "vorx/snapshot").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().startsWith("东门 Gate_"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the header is read: outWidth and outHeight are filled
		// without building a bitmap.
		BitmapFactory.decodeFile(shots[0].getPath(), o);
		assertEquals(352, o.outWidth);
		assertEquals(288, o.outHeight);
		assertEquals(1, gallery.pictures.size());

		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starting at maximum volume means any drag down on the slider shows as a lower level.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		player.findViewById(R.id.soundBtn).performClick();
		host.idle(500);
		View slider = player.findViewById(R.id.soundSlider);
		// Travel is how far the slider can move inside its track; dragging half of it should leave
		// the volume strictly between 0 and max.
		int travel = player.findViewById(R.id.soundSliderView).getHeight() - slider.getHeight();
		assertTrue(travel > 0);
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + travel / 2f, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + travel / 2f, 0));
		host.idle(200);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue("volume " + volume + " of " + max, volume > 0 && volume < max);
	}

	// ---- as the user does ----

	/** Signs in and opens the date screen from the subscribe tab's long-press "record" item. */
	private RecordDateSelectActivity dateScreen(MainActivity main, String camera) throws Exception {
		// The shadow ConnectivityManager reports a connected Wi-Fi network for the steps that
		// follow.
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		CamerasTest.listOf(host, main);
		main.findViewById(R.id.item_subscribe).performClick();
		host.idle(300);
		ListView list = main.findViewById(R.id.nodeListView).findViewById(R.id.listView);
		// Each row ends with a space and the camera name, so the match is on that suffix; the list
		// fills asynchronously, hence the wait.
		assertTrue(host.runUntil(() -> CamerasTest.rows(list).stream().anyMatch(r -> r.endsWith(" " + camera)), 15000));
		row(list, camera).findViewById(R.id.itemLayout).performLongClick();
		main.findViewById(R.id.itemRecord).performClick();
		host.idle(300);
		// Null when the menu click did not open the date screen, for example for a user without
		// the playback right.
		return host.top() instanceof RecordDateSelectActivity s ? s : null;
	}

	/** Picks the date (days from today) and the time in the screen's pickers. */
	private void choose(RecordDateSelectActivity select, LocalDate d, int hour, int minute) {
		select.findViewById(R.id.startDateText).performClick();
		((DatePicker) select.findViewById(R.id.datePicker)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		select.findViewById(R.id.confirmBtn).performClick();
		select.findViewById(R.id.startTimeText).performClick();
		TimePicker time = select.findViewById(R.id.timePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		select.findViewById(R.id.confirmBtn).performClick();
		host.idle(100);
	}

	/** alice plays 东门 Gate (12_3) from the day and time; the video shows. */
	private RecordPlayActivity play(LocalDate day, int hour, int minute) throws Exception {
		return play(day, "东门 Gate", hour, minute);
	}

	private RecordPlayActivity play(LocalDate day, String camera, int hour, int minute) throws Exception {
		RecordDateSelectActivity select = dateScreen(CamerasTest.signIn(host, "alice", "alice123"), camera);
		choose(select, day, hour, minute);
		select.findViewById(R.id.playbackButton).performClick();
		RecordPlayActivity player = host.runUntilScreen(RecordPlayActivity.class, 10000);
		assertNotNull(player);
		// Playback counts as started only once a YUVView exists, shows video and reports a nonzero
		// frame rate, so each test begins with frames arriving.
		assertTrue(host.runUntil(() -> {
			List<YUVView> v = views(player, YUVView.class);
			return !v.isEmpty() && v.get(0).isVideoShowing() && v.get(0).FPS() > 0;
		}, 15000));
		return player;
	}

	/** A finger put down on the video, moved right by dx px in steps, lifted. */
	private void drag(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten even moves 20 ms apart, with idle time between them, so the view sees a steady
			// drag; for dx 300 each step adds 30 px.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + dx * i / 10f, 100, 0));
			host.idle(20);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
		host.idle(100);
	}

	// ---- reading results ----

	private static long at(LocalDateTime t) {
		// Turns local wall time into epoch milliseconds through the system zone, to compare with
		// Calendar values from the time line.
		return t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static LocalDate day(int days) {
		return LocalDate.now().plusDays(days);
	}

	/** The platform's play time of the one open playback. */
	private LocalDateTime position() {
		// Fails unless exactly one playback is open, so callers never read a second session's
		// time.
		assertEquals(1, host.platform.getRecordPlayPositions().size());
		return host.platform.getRecordPlayPositions().values().iterator().next();
	}

	/** The time the time line shows as current. */
	private static long shown(RecorderTimeView timeLine) {
		return PlaybackTest.<Calendar>field(timeLine, "curFlagDate").getTimeInMillis();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class and not its superclasses, so
			// the named field must be declared there.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of returning null.
			throw new AssertionError(e);
		}
	}
}
