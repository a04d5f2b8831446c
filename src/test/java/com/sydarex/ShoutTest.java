/*
 * Tests shouting to cameras: choosing targets in the shout-mode camera list, the shout screen that
 * records the microphone and plays it back, its list of cameras that hear or don't, and the
 * release of audio when the screen ends. A fake Microphone feeds Robolectric's AudioRecord shadow
 * with 8 kHz 16-bit PCM at real-time pace and keeps a copy. An AudioTrack listener keeps
 * everything played, so the two streams can be compared sample by sample. setUp installs both
 * hooks before each test, and tearDown closes a shout screen a failed test left open.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Shouting to chosen cameras: the targets, the shout screen (microphone loopback) and its list. */
@RunWith(RobolectricTestRunner.class)
public class ShoutTest {

	/** The phone's microphone: 8 kHz 16-bit PCM in real time, silence or a 400 Hz tone. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Read once per buffer, so each buffer is all tone or all silence; set by the test thread.
		 */
		volatile boolean loud;
		/**
		 * The last AudioRecord handed this source, checked after closing for its released and
		 * stopped state.
		 */
		volatile AudioRecord record;
		/**
		 * Counts reads; a count that stops growing shows recording has ended.
		 */
		volatile int reads;
		/**
		 * Every byte given to the app, under its own lock because the audio thread writes while
		 * the test thread reads.
		 */
		final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		/**
		 * Running sample index across reads, so the tone keeps its phase from one buffer to the
		 * next.
		 */
		private int n;

		@Override
		public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
			try {
				// 8000 samples a second of 2 bytes each is 16000 bytes a second; a 320-byte read
				// takes 20 ms, which keeps reads at real-time pace.
				Thread.sleep(size / 16); // 16 bytes a millisecond
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			boolean tone = loud;
			for (int i = 0; i + 1 < size; i += 2, n++) {
				// Amplitude 8000 at 400 Hz, which is 20 samples a cycle at 8 kHz.
				int v = tone ? (int) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0)) : 0;
				// Little-endian 16-bit: low byte first, then the high byte.
				pcm[offset + i] = (byte) v;
				pcm[offset + i + 1] = (byte) (v >> 8);
			}
			synchronized (recorded) {
				recorded.write(pcm, offset, size);
			}
			reads++;
			return size;
		}
	}

	@Rule
	public final AppHost host = new AppHost();
	private final Microphone mic = new Microphone();
	/** What the app wrote to its AudioTracks, and the last track written to. */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private volatile AudioTrack track;
	/** The shout screen the test opened. */
	private ShoutActivity shoutScreen;

	@Before
	public void setUp() throws Exception {
		// Every AudioRecord the app creates reads from the one Microphone, which remembers the
		// latest record.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic.record = record;
			return mic;
		});
		// Appends every PCM write to any AudioTrack in order and keeps the track last written to.
		ShadowAudioTrack.addAudioDataListener((audioTrack, pcm, format) -> {
			track = audioTrack;
			synchronized (played) {
				played.write(pcm, 0, pcm.length);
			}
		});
	}

	@After
	public void tearDown() {
		// Close (or Back, or the screen's end) ends the shout screen's recording; a failed test still ends it here.
		if (shoutScreen != null && !shoutScreen.isFinishing()) {
			shoutScreen.findViewById(R.id.closeBtn).performClick();
		}
	}

	/**
	 * Matches rows by their item_tv text and returns their itemLayout, the part that takes clicks;
	 * the error lists the names seen so a failure shows what the list held.
	 */
	private static View row(ListView list, String name) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			CharSequence text = ((TextView) row.findViewById(R.id.item_tv)).getText();
			if (name.contentEquals(text)) {
				return row.findViewById(R.id.itemLayout);
			}
			names.add(text.toString());
		}
		throw new AssertionError("no row " + name + " in " + names);
	}

	private static String text(BaseActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The elapsed time the shout screen shows, [h:]mm:ss. */
	private static int seconds(ShoutActivity shout) {
		// Folds each part in base 60: "1:02:05" gives (1 × 60 + 2) × 60 + 5 = 3725, and "00:07"
		// gives 7.
		int seconds = 0;
		for (String part : text(shout, R.id.timeText).split(":")) {
			seconds = seconds * 60 + Integer.parseInt(part);
		}
		return seconds;
	}

	/** Signs in and taps Shout in the video tab: the camera choice in shout mode. */
	private MultiVideoSelectActivity openShoutSelection() throws Exception {
		MainActivity main = host.startSignedIn("alice", "alice123");
		assertNotNull(main);
		main.findViewById(R.id.shoutBtn).performClick();
		MultiVideoSelectActivity select = host.runUntilScreen(MultiVideoSelectActivity.class, 5000);
		assertNotNull(select);
		ListView list = select.findViewById(R.id.listView);
		// Waits for the first row so callers can click rows at once.
		assertTrue(host.runUntil(() -> list.getChildCount() > 0, 5000));
		return select;
	}

	/** Chooses one camera and confirms: the shout screen. */
	private ShoutActivity openShout() throws Exception {
		MultiVideoSelectActivity select = openShoutSelection();
		row(select.findViewById(R.id.listView), "收银台 Cashier").performClick();
		select.findViewById(R.id.actionbar_right).performClick();
		shoutScreen = host.runUntilScreen(ShoutActivity.class, 5000);
		assertNotNull(shoutScreen);
		return shoutScreen;
	}

	private void close(ShoutActivity shout) {
		shout.findViewById(R.id.closeBtn).performClick();
		// Closing counts as done once the main screen is on top again.
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
	}

	@Test
	public void chosenCamerasAreTheShoutTargets() throws Exception {
		MultiVideoSelectActivity select = openShoutSelection();
		ListView list = select.findViewById(R.id.listView);

		// A group's cameras all at once.
		row(list, "总部 Headquarters").performClick();
		// A group row opens its own camera screen instead of being chosen directly.
		SiteAndCameraActivity group = host.runUntilScreen(SiteAndCameraActivity.class, 5000);
		assertNotNull(group);
		ListView groupList = group.findViewById(R.id.listView);
		assertTrue(host.runUntil(() -> groupList.getChildCount() > 0, 5000));
		CheckBox selectAll = group.findViewById(R.id.allSelectBtn);
		assertEquals(View.VISIBLE, selectAll.getVisibility());
		// Select all takes the group's two cameras; Done returns to the choice with 2 counted on
		// the OK button.
		selectAll.performClick();
		group.findViewById(R.id.actionbar_right).performClick(); // Done
		assertTrue(host.runUntil(() -> host.top() == select, 5000));
		assertEquals(select.getString(R.string.ensure) + "(2)", text(select, R.id.actionbar_right_text));

		// Three favourites more: more than the 4 cameras of the video mode.
		row(list, "东门 Gate").performClick();
		row(list, "收银台 Cashier").performClick();
		row(list, "停车场入口 Parking Entry").performClick();
		assertEquals(select.getString(R.string.ensure) + "(5)", text(select, R.id.actionbar_right_text));
		// Five cameras pass without the count warning; String.valueOf turns a missing toast into
		// the text "null", which differs from the warning.
		assertNotEquals(select.getString(R.string.multi_video_count_warning), String.valueOf(ShadowToast.getTextOfLatestToast()));
		List<String> chosen = new ArrayList<>();
		ViewGroup strip = select.findViewById(R.id.selectedScrollViewContainer);
		// Each strip child holds two name slots, and a slot counts only when its parent is
		// visible, so empty slots are skipped.
		for (int i = 0; i < strip.getChildCount(); i++) {
			for (int id : new int[] { R.id.cameraName0, R.id.cameraName1 }) {
				TextView name = strip.getChildAt(i).findViewById(id);
				if (((View) name.getParent()).getVisibility() == View.VISIBLE) {
					chosen.add(name.getText().toString());
				}
			}
		}
		// The strip keeps the order of choice: the group's two cameras, then the three favourites.
		assertEquals(List.of("大厅 Lobby", "Front Desk", "东门 Gate", "收银台 Cashier", "停车场入口 Parking Entry"), chosen);

		select.findViewById(R.id.actionbar_right).performClick(); // OK(5)
		shoutScreen = host.runUntilScreen(ShoutActivity.class, 5000);
		assertNotNull(shoutScreen);
		close(shoutScreen);
	}

	@Test
	public void shoutScreenPlaysTheMicrophoneBackWithTimeAndLevel() throws Exception {
		ShoutActivity shout = openShout();
		AnimationDrawable wave = (AnimationDrawable) shout.findViewById(R.id.waveImage).getBackground();
		assertTrue(host.runUntil(() -> seconds(shout) >= 1, 3000));
		// During silence the level wave stays still even though the timer runs.
		assertFalse(wave.isRunning()); // silence

		mic.loud = true;
		assertTrue(host.runUntil(wave::isRunning, 3000));
		int shown = seconds(shout);
		assertTrue(host.runUntil(() -> seconds(shout) > shown, 3000));

		// What plays is what was recorded, through G.711 (A-law steps at this level are < 300).
		assertTrue(host.runUntil(() -> played.size() >= 3 * 8000, 5000));
		byte[] in;
		byte[] out;
		synchronized (mic.recorded) {
			in = mic.recorded.toByteArray();
		}
		synchronized (played) {
			out = played.toByteArray();
		}
		int loudest = 0;
		// Pairs sample k of the recording with sample k of the playback, so playback must start at
		// the first recorded sample; it stops at the end of the shorter stream.
		for (int i = 0; i + 1 < out.length && i + 1 < in.length; i += 2) {
			// Low byte taken unsigned and high byte shifted with its sign, giving the signed
			// 16-bit value.
			int recorded = (in[i] & 0xFF) | (in[i + 1] << 8);
			int heard = (out[i] & 0xFF) | (out[i + 1] << 8);
			if (Math.abs(recorded - heard) >= 300) {
				fail("sample " + i / 2 + ": recorded " + recorded + ", played " + heard);
			}
			loudest = Math.max(loudest, heard);
		}
		// A peak above 7000 shows the tone of amplitude 8000 came through, not only silence.
		assertTrue(loudest > 7000);
		close(shout);
	}

	@Test
	public void shoutListShowsItsTwoTabs() throws Exception {
		ShoutActivity shout = openShout();
		shout.findViewById(R.id.actionbar_right).performClick();
		ShoutListActivity list = host.runUntilScreen(ShoutListActivity.class, 5000);
		assertNotNull(list);
		String heard = String.format(list.getString(R.string.camera_shout_hear_text), 0);
		// Both tabs count 0 cameras; the texts are filled in after opening, so the first one is
		// waited for.
		assertTrue(host.runUntil(() -> text(list, R.id.btnShoutHearText).equals(heard), 2000));
		assertEquals(String.format(list.getString(R.string.camera_shout_not_hear_text), 0), text(list, R.id.btnShoutNotHearText));
		assertEquals(View.VISIBLE, list.findViewById(R.id.nodeListViewHear).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.nodeListViewNotHear).getVisibility());

		list.findViewById(R.id.btnShoutNotHear).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.nodeListViewHear).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.nodeListViewNotHear).getVisibility());
		// With nothing in the not-hear list, its empty view is shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.nodeListViewNotHearNone).getVisibility());
		assertFalse(((CheckBox) list.findViewById(R.id.btnShoutHear)).isChecked());
		assertTrue(((CheckBox) list.findViewById(R.id.btnShoutNotHear)).isChecked());

		list.findViewById(R.id.btnShoutHear).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.nodeListViewHear).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.nodeListViewNotHear).getVisibility());

		list.findViewById(R.id.actionbar_left).performClick();
		assertTrue(host.runUntil(() -> host.top() == shout, 5000));
		close(shout);
	}

	@Test
	public void closingEndsRecording() throws Exception {
		ShoutActivity shout = openShout();
		// Waits until the microphone has been read and audio played, so there is a running
		// recording to end.
		assertTrue(host.runUntil(() -> mic.reads > 0 && track != null, 3000));

		close(shout);
		// UNINITIALIZED means the record has been released; it must also be stopped.
		assertTrue(host.runUntil(() -> mic.record.getState() == AudioRecord.STATE_UNINITIALIZED, 2000));
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.record.getRecordingState());
		assertTrue(host.runUntil(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED, 2000));
		int reads = mic.reads;
		// A second of idle with no new reads shows nothing still reads the microphone.
		host.idle(1000);
		assertEquals(reads, mic.reads);
	}

	@Test
	public void destroyingTheScreenEndsRecording() throws Exception {
		openShout();
		assertTrue(host.runUntil(() -> mic.reads > 0 && track != null, 3000));

		// The restart ends the screen without Close or Back, so the record and track must still be
		// released.
		host.restart(); // the screen is destroyed without Close or Back
		assertTrue(host.runUntil(() -> mic.record.getState() == AudioRecord.STATE_UNINITIALIZED, 2000));
		assertTrue(host.runUntil(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED, 2000));
	}
}
