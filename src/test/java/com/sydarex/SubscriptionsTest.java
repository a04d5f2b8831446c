/*
 * Robolectric tests of camera subscriptions, driven through the UI helpers shared from
 * CamerasTest, with each result checked on both screen and platform. The first test subscribes and
 * unsubscribes from a swiped row, checking the toast, the platform's record and the row's buttons,
 * then stops the platform to get a timeout. The second works the subscribe tab. It plays and opens
 * playback for a favourite, unsubscribes by long press, adds by the group tree and by search, then
 * unsubscribes everything in the editor. Subscriptions are compared as the platform keeps them,
 * strings such as "12_2_1", per user.
 */
package com.sydarex;

import static com.sydarex.CamerasTest.back;
import static com.sydarex.CamerasTest.listOf;
import static com.sydarex.CamerasTest.next;
import static com.sydarex.CamerasTest.row;
import static com.sydarex.CamerasTest.rows;
import static com.sydarex.CamerasTest.signIn;
import static com.sydarex.CamerasTest.swipe;
import static com.sydarex.CamerasTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * The toast is reset before the action, so an older toast cannot be mistaken for the action's
	 * toast. If none shows within 5 s, this returns null and the caller's assertEquals fails.
	 */
	private String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void swipedRowSubscribesAndUnsubscribesWithToasts() throws Exception {
		MainActivity main = signIn(host, "alice", "alice123");
		tap(host, listOf(host, main), "总部 Headquarters");
		SiteAndCameraActivity hq = (SiteAndCameraActivity) next(host, main);
		ListView list = listOf(host, hq);

		swipe(host, list, "Front Desk");
		assertEquals(hq.getString(R.string.subscribe_added_warning),
				toastAfter(() -> row(list, "Front Desk").findViewById(R.id.subscribe).performClick()));
		// Subscribing must reach the platform, not only the row. "12_2_1" is the entry expected
		// for Front Desk.
		assertTrue(host.platform.getSubscriptions("alice").contains("12_2_1"));
		// The short idle lets the list rebind the row before its button is checked. A GONE
		// subscribe button marks the row as subscribed.
		host.idle(300);
		assertEquals(View.GONE, row(list, "Front Desk").findViewById(R.id.subscribe).getVisibility());

		swipe(host, list, "Front Desk");
		assertEquals(hq.getString(R.string.subscribe_removed_warning),
				toastAfter(() -> row(list, "Front Desk").findViewById(R.id.subscribeCancel).performClick()));
		assertFalse(host.platform.getSubscriptions("alice").contains("12_2_1"));
		host.idle(300);
		assertEquals(View.VISIBLE, row(list, "Front Desk").findViewById(R.id.subscribe).getVisibility());

		// Without the platform the request times out and the row stays unsubscribed.
		host.platform.stop();
		// After the platform is stopped, a different row (大厅 Lobby) is used. Its subscribe must
		// end in the timeout toast and leave the button visible.
		swipe(host, list, "大厅 Lobby");
		assertEquals(hq.getString(R.string.net_timeout),
				toastAfter(() -> row(list, "大厅 Lobby").findViewById(R.id.subscribe).performClick()));
		host.idle(300);
		assertEquals(View.VISIBLE, row(list, "大厅 Lobby").findViewById(R.id.subscribe).getVisibility());
	}

	@Test
	public void subscribeTabListsFavouritesAddsAndRemovesThem() throws Exception {
		MainActivity main = signIn(host, "alice", "alice123");
		listOf(host, main);
		main.findViewById(R.id.item_subscribe).performClick();
		host.idle(300);
		// The tab's list sits inside nodeListView, so the lookup goes through that container.
		ListView list = main.findViewById(R.id.nodeListView).findViewById(R.id.listView);
		host.runUntil(() -> list.getChildCount() == 3, 5000);
		// In the expected strings, the first row under each index letter carries the letter in
		// brackets. Once 大厅 Lobby joins, 东门 Gate loses its [D].
		assertEquals(List.of("[D] 东门 Gate", "[S] 收银台 Cashier", "[T] 停车场入口 Parking Entry"), rows(list));

		// A tap plays the camera live.
		tap(host, list, "东门 Gate");
		Activity video = next(host, main);
		assertTrue(video instanceof VideoPlayActivity);
		// Live play gets single-element device and channel lists: 东门 Gate is device 12, channel 3.
		assertEquals(List.of("12"), video.getIntent().getBundleExtra("videoInfo").getStringArrayList("devIdList"));
		assertEquals(List.of("3"), video.getIntent().getBundleExtra("videoInfo").getStringArrayList("chnIdList"));
		back(host, video);

		// A long press offers playback and unsubscribe.
		row(list, "收银台 Cashier").findViewById(R.id.itemLayout).performLongClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.subscribeOptView).getVisibility());
		main.findViewById(R.id.itemRecord).performClick();
		Activity playback = next(host, main);
		assertTrue(playback instanceof RecordDateSelectActivity);
		Bundle info = playback.getIntent().getBundleExtra(RecordDateSelectActivity.PLAYBACK_INFO);
		assertEquals("33", info.getString(RecordDateSelectActivity.DEV_ID));
		assertEquals("1", info.getString(RecordDateSelectActivity.CHN_ID));
		back(host, playback);

		row(list, "停车场入口 Parking Entry").findViewById(R.id.itemLayout).performLongClick();
		main.findViewById(R.id.itemUnSubscribe).performClick();
		// "15_2_4" is the entry for 停车场入口 Parking Entry. Its removal is awaited on the platform
		// before the list is expected to shrink to two rows.
		assertTrue(host.runUntil(() -> !host.platform.getSubscriptions("alice").contains("15_2_4"), 5000));
		host.runUntil(() -> list.getChildCount() == 2, 5000);
		assertEquals(List.of("[D] 东门 Gate", "[S] 收银台 Cashier"), rows(list));

		// Add by group: 总部 Headquarters, tick 大厅 Lobby, complete.
		main.findViewById(R.id.addSubViewBtn).performClick();
		SubscribeAddActivity add = (SubscribeAddActivity) next(host, main);
		ListView addList = listOf(host, add);
		// The add screen starts at the group level, with the groups in index-letter order.
		assertEquals(List.of("[S] 上海分店 Shanghai Branch", "[Z] 总部 Headquarters"), rows(addList));
		tap(host, addList, "总部 Headquarters");
		// Opening 总部 Headquarters must bring its four rows. Tapping a camera there ticks its
		// checkbox rather than opening anything.
		host.runUntil(() -> addList.getChildCount() == 4, 5000);
		tap(host, addList, "大厅 Lobby");
		assertTrue(((CheckBox) row(addList, "大厅 Lobby").findViewById(R.id.item_cb)).isChecked());
		// The action bar's right button completes the add, which must return to the main screen
		// and record "12_1_1" on the platform.
		add.findViewById(R.id.actionbar_right).performClick();
		assertTrue(host.runUntil(() -> host.top() == main, 5000));
		assertTrue(host.platform.getSubscriptions("alice").contains("12_1_1"));
		host.runUntil(() -> list.getChildCount() == 3, 5000);
		assertEquals(List.of("[D] 大厅 Lobby", "东门 Gate", "[S] 收银台 Cashier"), rows(list));

		// Add by search: a tap on a result subscribes it.
		main.findViewById(R.id.addSubViewBtn).performClick();
		add = (SubscribeAddActivity) next(host, main);
		listOf(host, add);
		add.findViewById(R.id.searchView).performClick();
		CameraSearchActivity search = (CameraSearchActivity) host.runUntilScreen(CameraSearchActivity.class, 5000);
		EditText text = search.findViewById(R.id.searchText);
		text.setText("yard");
		// The search runs through the keyboard's search action, as a soft keyboard would send it,
		// and must yield exactly one result.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = search.findViewById(R.id.searchListView);
		host.runUntil(() -> found.getChildCount() == 1, 5000);
		tap(host, found, "Yard Gate");
		assertTrue(host.runUntil(() -> host.top() == main, 5000));
		// A tap on a search result subscribes at once and returns to the main screen. No tick or
		// confirm step is involved.
		assertTrue(host.platform.getSubscriptions("alice").contains("23_10_6"));
		host.runUntil(() -> rows(list).contains("[Y] Yard Gate"), 5000);
		assertEquals(List.of("[D] 大厅 Lobby", "东门 Gate", "[S] 收银台 Cashier", "[Y] Yard Gate"), rows(list));

		// Unsubscribe several: select all in the editor, then unsubscribe; the placeholder shows.
		main.findViewById(R.id.actionbar_right).performClick();
		SubscribeEditActivity edit = (SubscribeEditActivity) next(host, main);
		ListView editList = listOf(host, edit);
		// All four current subscriptions must be listed in the editor before everything is
		// selected.
		assertEquals(4, editList.getChildCount());
		edit.findViewById(R.id.actionbar_left).performClick();
		host.idle(200);
		// The unsubscribe button is expected to be enabled once all rows are selected.
		assertTrue(edit.findViewById(R.id.makeUnSubscribe).isEnabled());
		edit.findViewById(R.id.makeUnSubscribe).performClick();
		assertTrue(host.runUntil(() -> host.top() == main, 5000));
		// An empty list shows that every subscription of alice was removed in one go.
		assertEquals(List.of(), host.platform.getSubscriptions("alice"));
		// With no subscriptions left, the placeholder must show and the list be hidden.
		assertTrue(host.runUntil(() -> main.findViewById(R.id.noSubscribeLayout).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, main.findViewById(R.id.nodeListView).getVisibility());
		// Subscriptions are kept per user: bob's are untouched.
		assertEquals(List.of("15_1_2"), host.platform.getSubscriptions("bob"));
	}
}
