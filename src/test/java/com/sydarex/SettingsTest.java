/*
 * Checks the settings screen reached from the Me tab with alice signed in. It covers the
 * notification volume slider, the notification sound picker, the video scale choice, the two
 * warning switches and the picture-cache cleaner. Shadowed media players and the audio and
 * notification services show what each change does, and a raised alarm first fills the picture
 * cache so cleaning has something to remove. A restart shows alice's choices are stored, and
 * signing in as bob afterwards shows they belong to her alone.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.service.CameraPicturesService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Every sound the picker offers; each one gets media info in the test so the shadow player
	 * accepts it.
	 */
	private static final int[] SOUNDS = { R.raw.anolog, R.raw.digital, R.raw.ill_done, R.raw.ill_left };

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Builds the android.resource URI of a raw resource, the form the played player's data source
	 * is compared against.
	 */
	private static DataSource sound(Context context, int raw) {
		return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + raw));
	}

	/** Me tab -> Settings. */
	private SettingActivity openSettings(MainActivity main) {
		// The logout button appearing marks the Me tab as loaded; its list must show all four rows
		// before row 1, Settings, is clicked.
		main.findViewById(R.id.item_personal).performClick();
		assertTrue(host.runUntil(() -> main.findViewById(R.id.logoutBtn) != null, 5000));
		ListView list = main.findViewById(R.id.listView);
		assertTrue(host.runUntil(() -> list.getChildCount() == 4, 5000));
		list.getChildAt(1).performClick();
		SettingActivity settings = host.runUntilScreen(SettingActivity.class, 5000);
		assertNotNull(settings);
		host.idle(200);
		return settings;
	}

	private static String text(SettingActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private static boolean checked(SettingActivity settings, int id) {
		return ((CheckBox) settings.findViewById(id)).isChecked();
	}

	@Test
	public void settingsAreChangedAndKeptPerUser() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the app creates, so the newest one can be checked after a
		// sound is picked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (int raw : SOUNDS) {
			// A duration of 60000 ms and no preparation delay; ShadowMediaPlayer refuses a data
			// source it has no media info for.
			ShadowMediaPlayer.addMediaInfo(sound(host.app, raw), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		MainActivity main = host.startSignedIn("alice", "alice123");
		assertNotNull(main);
		// An alarm and its message list fill the picture cache.
		host.platform.raiseAlarm(12, 1, 0, 2, "motion");
		main.findViewById(R.id.item_message).performClick();
		File cache = new File(CameraPicturesService.getInstance().getCacheDir());
		// The picture cached for the alarm is named from its first two values, 12 and 1.
		File snapshot = new File(cache, "12_1.jpg");
		assertTrue(host.runUntil(snapshot::exists, 10000));
		// This size is what the settings screen must show as the cache size.
		long cached = snapshot.length();

		SettingActivity settings = openSettings(main);
		assertEquals("Analog", text(settings, R.id.soundText));
		assertEquals("Full screen", text(settings, R.id.videoScaleText));
		assertTrue(checked(settings, R.id.connectivityWarning));
		assertTrue(checked(settings, R.id.notificationWarning));
		assertEquals(Formatter.formatFileSize(host.app, cached), text(settings, R.id.cacheSizeText));

		// Volume slider: drag the knob three steps to the right.
		View knob = settings.findViewById(R.id.sliderButton);
		// travel is how far the knob can move, the background width minus the knob width; steps is
		// the pixel distance of three volume steps, e.g. 300 px of travel and a maximum of 15 give
		// 60 px.
		int travel = settings.findViewById(R.id.sliderBackground).getWidth() - knob.getWidth();
		float steps = 3f * travel / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		long t = SystemClock.uptimeMillis();
		// All touches start at x = 100 and share the down time t; only the x of the move and up
		// events decides the volume.
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + steps, 10, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + steps, 10, 0));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Dragged past the end, the knob stops there: the highest volume; one step back, one less.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		// The slider goes by the distance moved from the down point, not by absolute x: 100 +
		// travel overshoots the end and clamps to max, then a fresh down at 100 and a move one
		// step left (steps / 3) lower it to max - 1.
		for (float to : new float[] { 100 + travel, 100 - steps / 3 }) {
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 100, 10, 0));
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, 10, 0));
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 10, 0));
			assertEquals(to > 100 ? max : max - 1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		}

		// Notification sound: four listed; the chosen one plays and is kept.
		settings.findViewById(R.id.notificationSound).performClick();
		NotificationSoundActivity soundScreen = host.runUntilScreen(NotificationSoundActivity.class, 5000);
		assertNotNull(soundScreen);
		ListView soundList = soundScreen.findViewById(R.id.soundListView);
		host.runUntil(() -> soundList.getChildCount() == 4, 5000);
		assertEquals(4, soundList.getChildCount());
		assertEquals("Left", ((TextView) soundList.getChildAt(3)).getText().toString());
		// Position 0 is checked before any choice, matching the default Analog.
		assertEquals(0, soundList.getCheckedItemPosition());
		// Picking position 2 plays it at once: the newest player must hold ill_done and be
		// started, and leaving shows Done as the choice.
		soundList.performItemClick(soundList.getChildAt(2), 2, 2);
		host.idle(200);
		MediaPlayer played = players.get(players.size() - 1);
		assertEquals(sound(host.app, R.raw.ill_done), shadowOf(played).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played).getState());
		soundScreen.onBackPressed();
		settings = host.runUntilScreen(SettingActivity.class, 5000);
		assertEquals("Done", text(settings, R.id.soundText));

		// Video scale.
		settings.findViewById(R.id.videoScaleButton).performClick();
		VideoScaleActivity scale = host.runUntilScreen(VideoScaleActivity.class, 5000);
		assertNotNull(scale);
		// Only one mark is visible at a time: choosing Original hides the full-screen mark with
		// INVISIBLE.
		assertEquals(View.VISIBLE, scale.findViewById(R.id.fullscreenCb).getVisibility());
		scale.findViewById(R.id.originalBtn).performClick();
		assertEquals(View.VISIBLE, scale.findViewById(R.id.originalCb).getVisibility());
		assertEquals(View.INVISIBLE, scale.findViewById(R.id.fullscreenCb).getVisibility());
		scale.onBackPressed();
		settings = host.runUntilScreen(SettingActivity.class, 5000);
		assertEquals("Original", text(settings, R.id.videoScaleText));

		// Switches: no mobile-data warning, no notification of new events.
		settings.findViewById(R.id.connectivityWarning).performClick();
		settings.findViewById(R.id.notificationWarning).performClick();
		// Earlier notifications are cleared so the count below covers only the new alarm, raised
		// with both switches off.
		notifications.cancelAll();
		host.platform.raiseAlarm(12, 2, 0, 2, "motion");
		host.idle(3000);
		assertEquals(0, shadowOf(notifications).size());

		// Picture cache: clean after confirming.
		settings.findViewById(R.id.cacheCleanButton).performClick();
		String warning = settings.getString(R.string.cache_clean_warning);
		assertTrue(host.runUntil(() -> host.dialog(warning) != null, 5000));
		host.dialog(warning).findViewById(R.id.confirmBtn).performClick();
		String finished = settings.getString(R.string.cache_clean_finished);
		assertTrue(host.runUntil(() -> finished.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Cleaning empties the cache directory itself, and the shown size drops to the formatted
		// size of 0 bytes.
		assertEquals(0, cache.list().length);
		assertEquals(Formatter.formatFileSize(host.app, 0), text(settings, R.id.cacheSizeText));

		// Kept over a restart for alice.
		host.restart();
		// alice is still signed in after the restart: the main screen comes up with no new
		// sign-in.
		main = host.runUntilScreen(MainActivity.class, 15000);
		assertNotNull(main);
		settings = openSettings(main);
		assertEquals("Done", text(settings, R.id.soundText));
		assertEquals("Original", text(settings, R.id.videoScaleText));
		assertFalse(checked(settings, R.id.connectivityWarning));
		assertFalse(checked(settings, R.id.notificationWarning));

		// Another user has his own settings.
		settings.onBackPressed();
		main = host.runUntilScreen(MainActivity.class, 5000);
		main.findViewById(R.id.logoutBtn).performClick();
		String logout = main.getString(R.string.logout_warning);
		// Logging out asks first; only after confirming does the login screen return.
		assertTrue(host.runUntil(() -> host.dialog(logout) != null, 5000));
		host.dialog(logout).findViewById(R.id.confirmBtn).performClick();
		assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
		host.signIn("bob", "bob456");
		main = host.runUntilScreen(MainActivity.class, 15000);
		assertNotNull(main);
		settings = openSettings(main);
		// bob sees the defaults, so alice's choices were stored for her alone.
		assertEquals("Analog", text(settings, R.id.soundText));
		assertEquals("Full screen", text(settings, R.id.videoScaleText));
		assertTrue(checked(settings, R.id.connectivityWarning));
		assertTrue(checked(settings, R.id.notificationWarning));
	}
}
