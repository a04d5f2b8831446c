/*
 * Each test signs a user in, has the platform raise alarms through alarm(), and then checks the
 * tab badge, the system notifications, the Messages tab list, the edit screen and the detail
 * screen. alarm() waits until MessageService's count goes up, so each message is stored before any
 * view is inspected. Views are reached by child position and by the fragment tags "message_tab"
 * and "messageslist_tag", so changes to the layout or the tags break these helpers. The list shows
 * the newest message first, so in these tests row 0 is the last alarm raised.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.service.MessageService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Alarms the platform stand-in raises become notifications and messages to read, view and delete. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMessagesTest {

	// EVENT_ROLE and EVENT_TYPE ordinals
	private static final int DEV_ALARM = 0, MOTION = 2, BREAK = 4;

	/**
	 * Each test method runs on its own test instance, so no app or platform state carries over
	 * between tests.
	 */
	@Rule
	public final AppHost host = new AppHost();

	private MainActivity signIn() throws Exception {
		MainActivity main = host.startSignedIn("alice", "alice123");
		assertNotNull(main);
		// Waiting until the platform sees the user online means that alarms raised afterwards
		// reach this session.
		assertTrue(host.runUntil(() -> host.platform.isOnline("alice"), 5000));
		return main;
	}

	/** Raises an alarm on the camera and waits until the app has stored it. */
	private void alarm(int devId, int chnId, int type, String name, int pictures) {
		int before = MessageService.getInstance().count();
		host.platform.raiseAlarm(devId, chnId, DEV_ALARM, type, name, pictures);
		// The count must grow by exactly one, because each alarm is stored as a single message.
		assertTrue(host.runUntil(() -> MessageService.getInstance().count() == before + 1, 10000));
		// The short idle lets UI work posted after the message is stored, such as the badge
		// update, run before the asserts.
		host.idle(100);
	}

	private List<Notification> notifications() {
		// The shadow lists only the notifications still active, so a cancelled notification drops
		// out of this list.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static TextView badge(MainActivity main) {
		// BadgeView wraps its target in a FrameLayout, with the target at child 0 and the badge
		// added after it, so child 1 of the tab button's parent is the badge.
		return (TextView) ((ViewGroup) main.findViewById(R.id.item_message).getParent()).getChildAt(1);
	}

	private static String title(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
	}

	/** Opens the Messages tab and returns its list. */
	private ListView openMessages(MainActivity main) {
		main.findViewById(R.id.item_message).performClick();
		// The wait's result is ignored; if the list never appears, null is returned and the caller
		// fails on it.
		host.runUntil(() -> messagesList(main) != null, 5000);
		// The idle gives the adapter time to lay out its rows before they are read by position.
		host.idle(300);
		return messagesList(main);
	}

	private static ListView messagesList(MainActivity main) {
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag("message_tab");
		Fragment list = tab == null ? null : tab.getChildFragmentManager().findFragmentByTag("messageslist_tag");
		// This returns null at any step where the tab, its inner list fragment or that fragment's
		// view does not exist yet.
		return list == null || list.getView() == null ? null : (ListView) list.getView().findViewById(R.id.listView);
	}

	private static String rowTitle(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
	}

	private static boolean rowUnread(ListView list, int i) {
		return list.getChildAt(i).findViewById(R.id.unreadFlag).getVisibility() == View.VISIBLE;
	}

	/** Opens Me > Settings, lets the test act on it, then goes back to the main screen. */
	private void inSettings(MainActivity main, Consumer<SettingActivity> action) {
		main.findViewById(R.id.item_personal).performClick();
		host.runUntil(() -> main.findViewById(R.id.logoutBtn) != null, 5000);
		host.idle(300);
		((ListView) main.findViewById(R.id.listView)).getChildAt(1).performClick();
		SettingActivity settings = host.runUntilScreen(SettingActivity.class, 5000);
		assertNotNull(settings);
		action.accept(settings);
		// The screen is looked up again because the action may have opened a sub-screen and come
		// back.
		host.runUntilScreen(SettingActivity.class, 5000).onBackPressed();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));
		// Switching to the video tab leaves the main screen on a known tab before the test goes
		// on.
		main.findViewById(R.id.item_video).performClick();
		host.idle(200);
	}

	@Test
	public void alarmIsStoredCountedAndNotifiedWithTheChosenSoundUnlessTurnedOff() throws Exception {
		MainActivity main = signIn();
		inSettings(main, settings -> {
			settings.findViewById(R.id.notificationSound).performClick();
			NotificationSoundActivity sounds = host.runUntilScreen(NotificationSoundActivity.class, 5000);
			ListView list = sounds.findViewById(R.id.soundListView);
			// Row 2 of the sound list is the choice the notification sound check below expects,
			// R.raw.ill_done.
			list.performItemClick(list.getChildAt(2), 2, 2);
			sounds.onBackPressed();
		});

		alarm(12, 1, MOTION, "Motion_in_lobby", 0);
		// The message store is a database file named after the signed-in user.
		assertTrue(host.app.getDatabasePath("alicevorx.db").exists()); // the user's own message store
		assertEquals(1, MessageService.getInstance().unReadCount());
		assertEquals(View.VISIBLE, badge(main).getVisibility());
		assertEquals("1", badge(main).getText().toString());
		assertTrue(host.runUntil(() -> notifications().size() == 1, 5000));
		Notification n = notifications().get(0);
		assertEquals(main.getString(R.string.event_motion_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Motion_in_lobby", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The chosen sound is set as a resource URI built from the package name and the raw
		// resource id.
		assertEquals("android.resource://" + main.getPackageName() + "/" + R.raw.ill_done, String.valueOf(n.sound));
		// Only vibration and lights are left to the defaults, because the sound is set explicitly.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);

		// Unticking the warning box turns off notifications, but alarms are still stored and
		// counted.
		inSettings(main, settings -> ((CheckBox) settings.findViewById(R.id.notificationWarning)).performClick());
		alarm(12, 2, BREAK, "Front desk door", 0);
		// This waits long enough for a notification to have shown, so the check that none was
		// added means something.
		host.idle(500);
		assertEquals(1, notifications().size());
		assertEquals("2", badge(main).getText().toString());

		openMessages(main);
		// The title counts unread messages, and both alarms are still unread here.
		assertEquals("Messages(2)", title(main));
	}

	@Test
	public void tappingTheNotificationShowsTheMessageAndBackOpensTheMessagesTab() throws Exception {
		MainActivity main = signIn();
		// Leave the app: Back on the main screen, confirm the exit dialog. The service stays.
		main.onBackPressed();
		host.dialog(main.getString(R.string.exit_app_warning)).findViewById(R.id.confirmBtn).performClick();
		// No activity is left on top; the service keeps receiving alarms.
		assertTrue(host.runUntil(() -> host.top() == null, 5000));

		alarm(12, 1, BREAK, "Break_in_at_lobby", 0);
		assertTrue(host.runUntil(() -> notifications().size() == 1, 5000));
		Notification n = notifications().get(0);
		assertEquals(main.getString(R.string.event_break_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the notification's intent is what tapping it does.
		n.contentIntent.send();
		MessageShowActivity show = host.runUntilScreen(MessageShowActivity.class, 5000);
		assertNotNull(show);
		assertEquals("Break_in_at_lobby", ((TextView) show.findViewById(R.id.eventBody)).getText().toString());
		// Opening the message cancels its notification and marks it read.
		assertTrue(host.runUntil(() -> notifications().isEmpty(), 5000));
		assertEquals(0, MessageService.getInstance().unReadCount());
		assertTrue(MessageService.getInstance().getMessageByIndex(0).getIsRead());

		show.onBackPressed();
		MainActivity again = host.runUntilScreen(MainActivity.class, 5000);
		assertNotNull(again);
		// Back from a message opened by a notification lands on the Messages tab, with its tab
		// button checked.
		assertEquals("message_tab", ((FragmentTabHost) again.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(((CheckBox) again.findViewById(R.id.item_message)).isChecked());
		host.idle(300);
		assertEquals("Break_in_at_lobby", rowTitle(messagesList(again), 0));
	}

	@Test
	public void messagesListNewestFirstWithUnreadMarksAndLongPressReadOrDelete() throws Exception {
		MainActivity main = signIn();
		alarm(12, 1, MOTION, "first", 0);
		alarm(12, 2, MOTION, "second", 0);
		alarm(21, 1, BREAK, "third", 0);
		ListView list = openMessages(main);
		assertEquals("Messages(3)", title(main));
		assertEquals(3, list.getChildCount());
		assertEquals("third", rowTitle(list, 0));
		assertEquals("second", rowTitle(list, 1));
		assertEquals("first", rowTitle(list, 2));
		// The channel name comes from the platform's camera list for device 21, channel 1.
		assertEquals("Loading Dock", ((TextView) list.getChildAt(0).findViewById(R.id.chnName)).getText().toString());
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(MessageService.getInstance().getMessageByIndex(0).getEventTime());
		// The row time is the event time as HH:mm in the local time zone.
		assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
				((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString());
		assertTrue(rowUnread(list, 0) && rowUnread(list, 1) && rowUnread(list, 2));

		// A long press opens the options panel for that row.
		list.getChildAt(1).performLongClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.itemOperater).getVisibility());
		main.findViewById(R.id.itemRead).performClick();
		host.idle(300);
		assertEquals(View.GONE, main.findViewById(R.id.itemOperater).getVisibility());
		assertFalse(rowUnread(list, 1));
		assertTrue(rowUnread(list, 0) && rowUnread(list, 2));
		// Marking "second" read leaves two unread messages, so both the title and the badge go
		// from 3 to 2.
		assertEquals("Messages(2)", title(main));
		assertEquals("2", badge(main).getText().toString());

		list.getChildAt(0).performLongClick();
		main.findViewById(R.id.itemDelete).performClick();
		host.idle(300);
		assertEquals(2, list.getChildCount());
		assertEquals("second", rowTitle(list, 0));
		assertEquals("first", rowTitle(list, 1));
		// Deleting "third", which was unread, leaves "first" as the only unread message, so the
		// title drops to 1.
		assertEquals("Messages(1)", title(main));

		// A new message while the options are open: the long-pressed one is still the one deleted.
		list.getChildAt(1).performLongClick();
		alarm(21, 1, BREAK, "fourth", 0);
		main.findViewById(R.id.itemDelete).performClick();
		host.idle(300);
		assertEquals(List.of("fourth", "second"), List.of(rowTitle(list, 0), rowTitle(list, 1)));
	}

	/** Opens the edit screen from the Messages tab, selects, presses an action and waits for the tab. */
	private void edit(MainActivity main, Consumer<MessageEditActivity> select, int action) {
		// The action bar's right button opens the bulk edit screen.
		main.findViewById(R.id.actionbar_right).performClick();
		MessageEditActivity edit = host.runUntilScreen(MessageEditActivity.class, 5000);
		assertNotNull(edit);
		host.idle(300);
		select.accept(edit);
		edit.findViewById(action).performClick();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));
		host.idle(300);
	}

	private static void selectRows(MessageEditActivity edit, int... rows) {
		ListView list = edit.findViewById(R.id.listView);
		for (int row : rows) {
			// Each item click toggles that row's selection; the positions are the visible row
			// indexes.
			list.performItemClick(list.getChildAt(row), row, row);
		}
	}

	@Test
	public void bulkEditMarksReadAndDeletesTheSelectedMessages() throws Exception {
		MainActivity main = signIn();
		for (String name : new String[] { "m1", "m2", "m3", "m4" }) {
			alarm(12, 1, MOTION, name, 0);
		}
		ListView list = openMessages(main);

		// Rows 0 and 1 are m4 and m3.
		edit(main, e -> selectRows(e, 0, 1), R.id.makeDelete);
		assertEquals(2, list.getChildCount());
		assertEquals("m2", rowTitle(list, 0));
		assertEquals("m1", rowTitle(list, 1));

		// Row 1 is m1, so only m2 stays unread and the title shows 1.
		edit(main, e -> selectRows(e, 1), R.id.makeRead);
		assertTrue(rowUnread(list, 0));
		assertFalse(rowUnread(list, 1));
		assertEquals("Messages(1)", title(main));

		// The results show that the edit screen's left button selects every row, so Read here
		// marks all messages read.
		edit(main, e -> e.findViewById(R.id.actionbar_left).performClick(), R.id.makeRead);
		assertFalse(rowUnread(list, 0));
		// With no unread messages the title drops its count and the badge is hidden.
		assertEquals("Messages", title(main));
		assertEquals(View.GONE, badge(main).getVisibility());

		// With every row selected, Delete empties both the store and the list.
		edit(main, e -> e.findViewById(R.id.actionbar_left).performClick(), R.id.makeDelete);
		assertEquals(0, MessageService.getInstance().count());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void detailsShowCameraStatePicturesAndLiveView() throws Exception {
		MainActivity main = signIn();
		// Device 12 is online and device 15 is offline; only the first alarm carries pictures.
		alarm(12, 1, MOTION, "Lobby_motion", 2); // online camera, two pictures
		alarm(15, 1, BREAK, "Fence_break", 0); // offline camera
		ListView list = openMessages(main);

		// Row 0 is the later alarm, the one from the offline camera.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MessageShowActivity offline = host.runUntilScreen(MessageShowActivity.class, 5000);
		assertNotNull(offline);
		// The progress view going away marks the end of the camera state lookup.
		assertTrue(host.runUntil(() -> offline.findViewById(R.id.progress).getVisibility() == View.GONE, 5000));
		assertFalse(offline.findViewById(R.id.cameraStateFlag).isEnabled());
		assertEquals(View.GONE, offline.findViewById(R.id.picView).getVisibility());
		offline.findViewById(R.id.eventHeader).performClick();
		// Tapping an offline camera's header gives a toast with the camera name and the not-online
		// text, and no live view.
		assertEquals("Fence North " + offline.getString(R.string.camera_notonline_toast), ShadowToast.getTextOfLatestToast());
		offline.onBackPressed();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));

		list.performItemClick(list.getChildAt(1), 1, 1);
		MessageShowActivity show = host.runUntilScreen(MessageShowActivity.class, 5000);
		assertNotNull(show);
		TextView state = show.findViewById(R.id.camStatus);
		assertTrue(host.runUntil(() -> show.getString(R.string.camera_online_bracket).contentEquals(state.getText()), 5000));
		assertTrue(show.findViewById(R.id.cameraStateFlag).isEnabled());
		assertEquals(View.VISIBLE, show.findViewById(R.id.picView).getVisibility());
		ImageView image0 = show.findViewById(R.id.image0), image1 = show.findViewById(R.id.image1), image2 = show.findViewById(R.id.image2);
		// Both pictures show once their downloads finish; the third slot stays empty because the
		// message has only two.
		assertTrue(host.runUntil(() -> image0.getDrawable() != null && image1.getDrawable() != null, 10000));
		assertNull(image2.getDrawable());
		// The pictures are the platform's JPEGs, downloaded into the app's picture cache.
		File[] pictures = new File(host.app.getCacheDir(), "pictures").listFiles((dir, name) -> name.startsWith("msg_"));
		assertEquals(2, pictures.length);
		for (File picture : pictures) {
			// Each file decodes as a full JPEG, 352 pixels wide.
			assertEquals(352, ImageIO.read(picture).getWidth());
		}

		// Tapping the second picture opens the viewer at page 1, so only the second index flag is
		// enabled.
		image1.performClick();
		assertEquals(View.VISIBLE, show.findViewById(R.id.pictureShowView).getVisibility());
		assertTrue(show.findViewById(R.id.indexFlag1).isEnabled());
		assertFalse(show.findViewById(R.id.indexFlag0).isEnabled());
		ViewGroup pages = (ViewGroup) ((ViewGroup) show.findViewById(R.id.scrollView)).getChildAt(0);
		// The pager holds three pages, matching the three picture slots.
		assertEquals(3, pages.getChildCount());
		assertNotNull(((ImageView) pages.getChildAt(1).findViewById(R.id.imageView)).getDrawable());
		// Tapping the shown page closes the viewer.
		pages.getChildAt(1).performClick();
		assertEquals(View.GONE, show.findViewById(R.id.pictureShowView).getVisibility());

		show.findViewById(R.id.eventHeader).performClick();
		// For an online camera, tapping the header opens live video.
		assertNotNull(host.runUntilScreen(VideoPlayActivity.class, 5000));
	}

	/** Signs the user out from the Me tab; once the session has ended, signs the next user in. */
	private MainActivity signOutAndIn(MainActivity main, String from, String user, String password) {
		main.findViewById(R.id.item_personal).performClick();
		assertTrue(host.runUntil(() -> main.findViewById(R.id.logoutBtn) != null, 5000));
		main.findViewById(R.id.logoutBtn).performClick();
		String body = main.getString(R.string.logout_warning);
		assertTrue(host.runUntil(() -> host.dialog(body) != null, 5000));
		host.dialog(body).findViewById(R.id.confirmBtn).performClick();
		assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
		// The next user signs in only after the platform has ended the previous session.
		assertTrue(host.runUntil(() -> !host.platform.isOnline(from), 10000));
		host.idle(300);
		// After logout the message store is closed, so its unread count is zero.
		assertEquals(0, MessageService.getInstance().unReadCount()); // the closed store counts nothing
		host.signIn(user, password);
		return host.runUntilScreen(MainActivity.class, 15000);
	}

	@Test
	public void aUserSignedInAfterAnotherSeesOnlyTheirOwnMessages() throws Exception {
		MainActivity main = host.startSignedIn("frank", "frank321");
		alarm(12, 1, MOTION, "franks", 0);
		main = signOutAndIn(main, "frank", "alice", "alice123");
		alarm(12, 2, MOTION, "alices", 0);
		main = signOutAndIn(main, "alice", "frank", "frank321");
		// After switching back, the first user's newest message is their own alarm, not the other
		// user's one raised in between.
		assertEquals("franks", rowTitle(openMessages(main), 0));
	}
}
