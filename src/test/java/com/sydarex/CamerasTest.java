package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sydarex.service.CameraPicturesService;
import com.sydarex.util.SortModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

	@Rule
	public final AppHost host = new AppHost();

	/** The rows the list shows, "[letter] name" where a section starts. */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View section = row.findViewById(R.id.item_letter_layout);
			TextView letter = row.findViewById(R.id.item_letter);
			// The letter counts only where its section header is visible.
			String head = section.getVisibility() == View.VISIBLE ? "[" + letter.getText() + "] " : "";
			names.add(head + ((TextView) row.findViewById(R.id.item_tv)).getText());
		}
		return names;
	}

	/**
	 * Searches laid-out rows only, and fails listing what is shown.
	 */
	static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.item_tv)).getText())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	/** Taps a row's body (a group opens, a camera plays or is ticked). */
	static void tap(AppHost host, ListView list, String name) {
		row(list, name).findViewById(R.id.itemLayout).performClick();
		host.idle(100);
	}

	/** Waits until the list shows rows from a new adapter. */
	static ListView listOf(AppHost host, Activity screen) {
		ListView list = screen.findViewById(R.id.listView);
		// Does not assert: a list still empty after 5 s is returned as is. The extra 300 ms let
		// the rows settle.
		host.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000);
		host.idle(300);
		return list;
	}

	/** The screen opened over the given one. */
	static Activity next(AppHost host, Activity current) {
		// Fails if the top screen has not changed within 5 s.
		assertTrue(host.runUntil(() -> host.top() != current, 5000));
		return host.top();
	}

	/** Presses Back on the screen; returns the screen under it. */
	static Activity back(AppHost host, Activity screen) {
		screen.onBackPressed();
		assertTrue(host.runUntil(() -> host.top() != screen, 5000));
		host.idle(300);
		return host.top();
	}

	/** Drags a camera row to the left, as a finger would, until its buttons show. */
	static void swipe(AppHost host, ListView list, String name) {
		View row = row(list, name);
		// Starts 40 px from the right edge at the row's middle. Twenty moves of 15 px, 10 ms
		// apart, take the finger 300 px left in 200 ms; the lift comes at 220 ms.
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 40;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * 15, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x - 300, y, 0));
		host.idle(400);
		View body = row.findViewById(R.id.itemLayout);
		// Open: the body rests moved left over the buttons (by the first row's button width).
		assertTrue(body.getTranslationX() < -row.findViewById(R.id.buttonGroup).getWidth() / 2f);
	}

	/** Slides a finger down the side bar until its pop-up shows the letter, then lifts it. */
	static void sideBarTo(AppHost host, Activity screen, String letter) {
		View bar = screen.findViewById(R.id.sideBar);
		TextView pop = screen.findViewById(R.id.sidebar_pop);
		long down = SystemClock.uptimeMillis();
		float x = bar.getWidth() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 0, 0));
		// Moves 2 px at a time from the top, stopping once the pop-up reads the letter or at the
		// bar's bottom.
		for (int y = 0; y < bar.getHeight() && !letter.contentEquals(pop.getText()); y += 2) {
			bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		assertEquals(View.VISIBLE, pop.getVisibility());
		bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 0, 0));
		host.idle(300);
		assertEquals(View.GONE, pop.getVisibility());
	}

	/** Starts the app and signs the user in; the main screen opens on the video tab. */
	static MainActivity signIn(AppHost host, String user, String password) throws Exception {
		MainActivity main = host.startSignedIn(user, password);
		assertNotNull(main);
		return main;
	}

	/** Every row of the list's adapter by name, shown or not. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter must hold SortModel items, or the cast throws.
			names.add(((SortModel) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Opens 总部 Headquarters > Warehouse > 货架 Racks from the video tab. */
	private SiteAndCameraActivity openRacks(MainActivity main) {
		ListView roots = listOf(host, main);
		// The root groups of alice's site, by pinyin: 上海 (S) before 总部 (Z).
		assertEquals(List.of("[S] 上海分店 Shanghai Branch", "[Z] 总部 Headquarters"), rows(roots));
		tap(host, roots, "总部 Headquarters");
		SiteAndCameraActivity hq = host.runUntilScreen(SiteAndCameraActivity.class, 5000);
		ListView hqList = listOf(host, hq);
		// Subgroups and cameras interleave by pinyin: 大厅 (DATING) and 东门园区 (DMYQ) share D.
		assertEquals(List.of("[D] 大厅 Lobby", "东门园区 East Campus", "[F] Front Desk", "[W] Warehouse"), rows(hqList));
		tap(host, hqList, "Warehouse");
		SiteAndCameraActivity warehouse = (SiteAndCameraActivity) next(host, hq);
		ListView whList = listOf(host, warehouse);
		assertEquals(List.of("[C] 仓库 Aisle 3", "[H] 货架 Racks", "[L] Loading Dock"), rows(whList));
		tap(host, whList, "货架 Racks");
		return (SiteAndCameraActivity) next(host, warehouse);
	}

	@Test
	public void videoTabBrowsesGroupsSortedByPinyinWithSideBarAndTimeout() throws Exception {
		SiteAndCameraActivity racks = openRacks(signIn(host, "alice", "alice123"));
		ListView list = listOf(host, racks);
		// Hanzi names sort by their pinyin among the Latin ones; a digit goes last, under #.
		assertEquals(List.of("北货架 North Rack", "充电 Charging", "Forklift Bay", "冷库 Cold Room", "Mezzanine",
				"南货架 South Rack", "Returns", "Yard Gate", "装卸 Dock West", "2F Stairs"), names(list));
		assertEquals("[B] 北货架 North Rack", rows(list).get(0));
		assertEquals(0, list.getFirstVisiblePosition());

		// The side bar jumps to M: Mezzanine, after B, C (充电), F and L (冷库).
		sideBarTo(host, racks, "M");
		// Mezzanine is index 4 in the names above.
		assertEquals(4, list.getFirstVisiblePosition());
		assertEquals("[M] Mezzanine", rows(list).get(0));
		// A touch that the system takes back ends as a lift does: the pop-up goes.
		View bar = racks.findViewById(R.id.sideBar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
		assertEquals(View.GONE, racks.findViewById(R.id.sidebar_pop).getVisibility());

		// The platform goes away: going back reloads the Warehouse group and says it timed out,
		// and back on the video tab the root groups time out too.
		host.platform.stop();
		// With the platform gone, each step back waits for the reload's timeout message.
		Activity warehouse = back(host, racks);
		assertTrue(host.runUntil(() -> racks.getString(R.string.sub_camera_timeout).equals(ShadowToast.getTextOfLatestToast()), 5000));
		Activity hq = back(host, warehouse);
		// Back from Headquarters lands on the main screen's video tab.
		back(host, hq);
		assertTrue(host.runUntil(() -> racks.getString(R.string.root_group_timeout).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** Picks a filter from the panel the filter icon opens; the list is rebuilt once it has closed. */
	private void filter(SiteAndCameraActivity screen, int textRes) {
		screen.findViewById(R.id.actionbar_right).performClick();
		// Time for the panel to open before its rows are read.
		host.idle(400);
		ListView filters = screen.findViewById(R.id.filterListView);
		for (int i = 0; i < filters.getChildCount(); i++) {
			TextView text = filters.getChildAt(i).findViewById(R.id.item_tv);
			if (screen.getString(textRes).contentEquals(text.getText())) {
				filters.getChildAt(i).performClick();
			}
		}
		// Time for the panel to close and the list to be rebuilt.
		host.idle(600);
		assertEquals(View.GONE, screen.findViewById(R.id.filterViewContainer).getVisibility());
	}

	@Test
	public void filterShowsOnlineOrOfflineCamerasAndIsKept() throws Exception {
		SiteAndCameraActivity racks = openRacks(signIn(host, "alice", "alice123"));
		ListView list = listOf(host, racks);
		// All ten cameras of Racks, before any filter.
		assertEquals(10, list.getAdapter().getCount());

		filter(racks, R.string.camera_filter_show_online);
		// Online drops 冷库 Cold Room and Returns, leaving 8.
		assertEquals(List.of("北货架 North Rack", "充电 Charging", "Forklift Bay", "Mezzanine", "南货架 South Rack",
				"Yard Gate", "装卸 Dock West", "2F Stairs"), names(list));

		// The next start of the app signs alice in again and keeps her filter.
		host.restart();
		// No signIn call: the restarted app signs alice in by itself.
		MainActivity main = host.runUntilScreen(MainActivity.class, 15000);
		racks = openRacks(main);
		list = listOf(host, racks);
		// Still 8, so the online filter survived the restart.
		assertEquals(8, list.getAdapter().getCount());

		filter(racks, R.string.camera_filter_show_offline);
		assertEquals(List.of("冷库 Cold Room", "Returns"), names(list));
		filter(racks, R.string.camera_filter_show_all);
		assertEquals(10, names(list).size());
	}

	@Test
	public void cameraRowsShowTheSnapshotThePlatformMakes() throws Exception {
		MainActivity main = signIn(host, "alice", "alice123");
		File cached = new File(CameraPicturesService.getInstance().getCacheDir(), "12_1.jpg");
		// The file must not exist beforehand, so a pass proves it was downloaded in this test.
		assertFalse(cached.exists());
		tap(host, listOf(host, main), "总部 Headquarters");
		ListView list = listOf(host, next(host, main));

		// get_Snapshot names the picture; the service downloads it and the list redraws the row.
		ImageView pic = row(list, "大厅 Lobby").findViewById(R.id.camPic);
		assertTrue(host.runUntil(() -> pic.getVisibility() == View.VISIBLE && pic.getDrawable() != null, 5000));
		assertTrue(cached.isFile());
		BufferedImage jpeg = ImageIO.read(cached);
		assertEquals(352, jpeg.getWidth());
		assertEquals(288, jpeg.getHeight());
		// Decoded scaled down for the 80x45 view: a quarter of 352x288.
		Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
		assertEquals(88, shown.getWidth());
		assertEquals(72, shown.getHeight());
	}

	@Test
	public void searchFindsCamerasByNameToPlayPlaybackOrSubscribe() throws Exception {
		MainActivity main = signIn(host, "alice", "alice123");
		listOf(host, main);
		main.findViewById(R.id.actionbar_right).performClick();
		CameraSearchActivity search = (CameraSearchActivity) next(host, main);
		EditText text = search.findViewById(R.id.searchText);
		View results = search.findViewById(R.id.searchResualtView);

		// An empty search sends nothing: the field stays open and no progress shows.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.idle(300);
		assertTrue(text.isEnabled());
		assertEquals(View.GONE, search.findViewById(R.id.searchProgress).getVisibility());
		assertEquals(View.GONE, results.getVisibility());

		// The whole text is the name searched for, "&" and all: no camera is named so.
		text.setText("Dock & Yard");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(host.runUntil(() -> results.getVisibility() == View.VISIBLE, 5000));
		ListView list = search.findViewById(R.id.searchListView);
		assertEquals(View.GONE, list.getVisibility());

		text.setText("rack");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(host.runUntil(() -> results.getVisibility() == View.VISIBLE, 5000));
		// Not asserted; the next line checks the rows.
		host.runUntil(() -> list.getChildCount() == 2, 2000);
		assertEquals(List.of("北货架 North Rack", "南货架 South Rack"), rows(list));

		swipe(host, list, "南货架 South Rack");
		row(list, "南货架 South Rack").findViewById(R.id.subscribe).performClick();
		// The platform records alice's subscription.
		assertTrue(host.runUntil(() -> host.platform.getSubscriptions("alice").contains("23_2_6"), 5000));
		host.idle(300);
		// After subscribing, the row offers cancel instead.
		assertEquals(View.VISIBLE, row(list, "南货架 South Rack").findViewById(R.id.subscribeCancel).getVisibility());

		swipe(host, list, "北货架 North Rack");
		row(list, "北货架 North Rack").findViewById(R.id.playback).performClick();
		Activity playback = next(host, search);
		assertTrue(playback instanceof RecordDateSelectActivity);
		Bundle info = playback.getIntent().getBundleExtra(RecordDateSelectActivity.PLAYBACK_INFO);
		assertEquals("23", info.getString(RecordDateSelectActivity.DEV_ID));
		assertEquals("1", info.getString(RecordDateSelectActivity.CHN_ID));
		assertEquals("北货架 North Rack", info.getString(RecordDateSelectActivity.CAMERA_NAME));
		// Back from playback returns to the same search screen.
		assertEquals(search, back(host, playback));

		tap(host, list, "北货架 North Rack");
		Activity video = next(host, search);
		assertTrue(video instanceof VideoPlayActivity);
		Bundle videoInfo = video.getIntent().getBundleExtra("videoInfo");
		// One camera opens as one-element lists.
		assertEquals(List.of("23"), videoInfo.getStringArrayList("devIdList"));
		assertEquals(List.of("1"), videoInfo.getStringArrayList("chnIdList"));
		assertEquals(List.of("北货架 North Rack"), videoInfo.getStringArrayList("nameList"));
	}

	/** The names in the chosen strip, in order. */
	private static List<String> chosen(Activity screen) {
		List<String> names = new ArrayList<>();
		ViewGroup strip = screen.findViewById(R.id.selectedScrollViewContainer);
		for (int i = 0; i < strip.getChildCount(); i++) {
			// A strip child holds up to two names; a slot whose parent is hidden is skipped.
			for (int id : new int[] { R.id.cameraName0, R.id.cameraName1 }) {
				TextView name = strip.getChildAt(i).findViewById(id);
				if (((View) name.getParent()).getVisibility() == View.VISIBLE) {
					names.add(name.getText().toString());
				}
			}
		}
		return names;
	}

	@Test
	public void multiVideoChoosesUpToFourFromFavouritesGroupsAndSearch() throws Exception {
		MainActivity main = signIn(host, "alice", "alice123");
		listOf(host, main);
		main.findViewById(R.id.multiVideoBtn).performClick();
		MultiVideoSelectActivity select = (MultiVideoSelectActivity) next(host, main);
		ListView list = listOf(host, select);
		// 5 rows: three favourites and the two root groups.
		host.runUntil(() -> list.getAdapter().getCount() == 5, 5000);
		host.idle(300);
		// Favourites (☆) first, then the root groups.
		assertEquals(List.of("[☆] 东门 Gate", "收银台 Cashier", "停车场入口 Parking Entry", "[S] 上海分店 Shanghai Branch",
				"[Z] 总部 Headquarters"), rows(list));
		TextView ensure = select.findViewById(R.id.actionbar_right_text);

		tap(host, list, "东门 Gate");
		tap(host, list, "收银台 Cashier");
		assertEquals(List.of("东门 Gate", "收银台 Cashier"), chosen(select));
		// The confirm text counts the chosen cameras.
		assertEquals(select.getString(R.string.ensure) + "(2)", ensure.getText().toString());

		// From a group: tick 大厅 Lobby and complete.
		tap(host, list, "总部 Headquarters");
		SiteAndCameraActivity hq = (SiteAndCameraActivity) next(host, select);
		ListView hqList = listOf(host, hq);
		tap(host, hqList, "大厅 Lobby");
		assertTrue(((CheckBox) row(hqList, "大厅 Lobby").findViewById(R.id.item_cb)).isChecked());
		// Completing the group screen returns straight to the select screen.
		hq.findViewById(R.id.actionbar_right).performClick();
		assertTrue(host.runUntil(() -> host.top() == select, 5000));
		host.idle(300);
		assertEquals(List.of("东门 Gate", "收银台 Cashier", "大厅 Lobby"), chosen(select));

		// From the search: a tap adds the camera and closes the search.
		select.findViewById(R.id.searchView).performClick();
		host.idle(300);
		EditText text = select.findViewById(R.id.searchText);
		text.setText("mezz");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = select.findViewById(R.id.searchListView);
		host.runUntil(() -> found.getChildCount() == 1, 5000);
		tap(host, found, "Mezzanine");
		assertEquals(View.GONE, select.findViewById(R.id.searchResualtRootView).getVisibility());
		assertEquals(List.of("东门 Gate", "收银台 Cashier", "大厅 Lobby", "Mezzanine"), chosen(select));

		// A fifth is refused.
		ShadowToast.reset();
		tap(host, list, "停车场入口 Parking Entry");
		assertEquals(select.getString(R.string.multi_video_count_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) row(list, "停车场入口 Parking Entry").findViewById(R.id.item_cb)).isChecked());
		assertEquals(4, chosen(select).size());

		// The strip's delete takes 收银台 Cashier out and unticks its row.
		ViewGroup strip = select.findViewById(R.id.selectedScrollViewContainer);
		// The first child holds Gate and Cashier, so its second delete takes Cashier.
		strip.getChildAt(0).findViewById(R.id.cameraNameDelete1).performClick();
		host.idle(300);
		assertEquals(List.of("东门 Gate", "大厅 Lobby", "Mezzanine"), chosen(select));
		assertFalse(((CheckBox) row(list, "收银台 Cashier").findViewById(R.id.item_cb)).isChecked());

		select.findViewById(R.id.actionbar_right).performClick();
		Activity video = next(host, select);
		assertTrue(video instanceof VideoPlayActivity);
		Bundle info = video.getIntent().getBundleExtra("videoInfo");
		// The remaining order, Gate, Lobby and Mezzanine, gives devices 12, 12, 23 and channels 3,
		// 1, 8.
		assertEquals(List.of("12", "12", "23"), info.getStringArrayList("devIdList"));
		assertEquals(List.of("3", "1", "8"), info.getStringArrayList("chnIdList"));
		assertEquals(List.of("东门 Gate", "大厅 Lobby", "Mezzanine"), info.getStringArrayList("nameList"));
	}
}
