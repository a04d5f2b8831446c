/*
 * Drives the Me tab under Robolectric through the AppHost rule. Each test signs the user in, opens
 * the tab, clicks list rows and buttons, and then waits on the host for the next screen, toast or
 * platform state. The rows are reached by position, so the order Change password, Settings, About,
 * Help is what links each click to its screen. The password and logout tests also wait until the
 * platform no longer sees the user online before they sign in again.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own host.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Signs alice in and opens the Me tab. */
	private MainActivity openMeTab() throws Exception {
		MainActivity main = host.startSignedIn("alice", "alice123");
		assertNotNull(main);
		main.findViewById(R.id.item_personal).performClick();
		// The logout button only exists once the Me tab's view has been built, so its presence
		// shows the tab is up.
		assertTrue(host.runUntil(() -> main.findViewById(R.id.logoutBtn) != null, 5000));
		return main;
	}

	@Test
	public void meTabShowsTheUserAndLeadsToItsScreens() throws Exception {
		MainActivity main = openMeTab();
		TextView nickname = main.findViewById(R.id.nickname);
		// The nickname is filled in after the tab appears, so it is polled; the username is
		// already set and is checked at once.
		assertTrue(host.runUntil(() -> "Alice Wang".equals(nickname.getText().toString()), 5000));
		assertEquals("alice", ((TextView) main.findViewById(R.id.username)).getText().toString());
		ListView list = main.findViewById(R.id.listView);
		String[] labels = { "Change password", "Settings", "About", "Help" };
		// Rows are added by the adapter after layout, so the row count is awaited before rows are
		// read by index.
		assertTrue(host.runUntil(() -> list.getChildCount() == labels.length, 5000));
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_tv)).getText().toString());
		}
		list.getChildAt(0).performClick();
		assertNotNull(host.runUntilScreen(ChangePasswordActivity.class, 5000));
		// The action bar's left button leaves the sub-screen, so the next click starts from the
		// main screen again.
		host.top().findViewById(R.id.actionbar_left).performClick();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));
		list.getChildAt(1).performClick();
		assertNotNull(host.runUntilScreen(SettingActivity.class, 5000));
	}

	@Test
	public void aboutAndHelpShowTheVersionAndTheHelpText() throws Exception {
		MainActivity main = openMeTab();
		ListView list = main.findViewById(R.id.listView);
		assertTrue(host.runUntil(() -> list.getChildCount() == 4, 5000));
		list.getChildAt(2).performClick();
		AboutActivity about = host.runUntilScreen(AboutActivity.class, 5000);
		assertNotNull(about);
		// shows only tests whether the text is contained, so this passes when the version is part
		// of a longer label.
		assertTrue(shows(about, "V2.0.4.1"));
		about.findViewById(R.id.actionbar_left).performClick();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));
		list.getChildAt(3).performClick();
		HelpActivity help = host.runUntilScreen(HelpActivity.class, 5000);
		assertNotNull(help);
		assertTrue(shows(help, help.getString(R.string.help_content)));
		// Help is left with system Back rather than the action bar button, which covers that path
		// as well.
		help.onBackPressed();
		assertNotNull(host.runUntilScreen(MainActivity.class, 5000));
	}

	/** Whether a TextView in the screen's window reads the text. */
	private static boolean shows(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case,
		// not only exact matches.
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	@Test
	public void passwordChangeIsCheckedAndThenSignsOut() throws Exception {
		MainActivity main = openMeTab();
		ListView list = main.findViewById(R.id.listView);
		assertTrue(host.runUntil(() -> list.getChildCount() == 4, 5000));
		list.getChildAt(0).performClick();
		ChangePasswordActivity change = host.runUntilScreen(ChangePasswordActivity.class, 5000);
		assertNotNull(change);

		// Three rejected attempts, in order: the confirmation differs, the new password equals the
		// old one, and the old password is wrong. Each returns the toast that answered it.
		assertEquals(change.getString(R.string.password_confirm_different), changePassword(change, "alice123", "newpass1", "newpass2"));
		assertEquals(change.getString(R.string.password_new_old_different), changePassword(change, "alice123", "alice123", "alice123"));
		assertEquals(change.getString(R.string.changed_password_error_2), changePassword(change, "wrong1", "newpass1", "newpass1"));
		// The platform also kicks the user's session out; whichever news comes first toasts and
		// leaves the screen.
		changePassword(change, "alice123", "newpass1", "newpass1");
		String changed = change.getString(R.string.changed_password_succeed);
		String kicked = change.getString(R.string.user_kick_out_warning);
		// Whichever of the two toasts appears first is enough, and the wait allows up to 15 s for
		// the server round trip.
		assertTrue(host.runUntil(() -> ShadowToast.showedToast(changed) || ShadowToast.showedToast(kicked), 15000));
		assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
		// Reaching the login screen is not enough: the platform must also have dropped the session
		// before the new password is tried.
		assertTrue(host.runUntil(() -> !host.platform.isOnline("alice"), 10000));

		host.signIn("alice", "newpass1");
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		assertTrue(host.platform.isOnline("alice"));
	}

	@Test
	public void logoutSignsOutAndKeepsThePasswordOnlyWhenSaved() throws Exception {
		MainActivity main = openMeTab();
		// An alarm is raised first so there is one notification that logging out has to clear.
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.platform.raiseAlarm(12, 1, 0, 2, "motion");
		assertTrue(host.runUntil(() -> shadowOf(notifications).size() == 1, 10000));

		logout(main);
		LoginActivity login = host.runUntilScreen(LoginActivity.class, 10000);
		assertNotNull(login);
		assertTrue(host.runUntil(() -> !host.platform.isOnline("alice"), 10000));
		// Logging out cancels the alarm notification that the user had not opened.
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
		// Without "save password" only the username is kept on the login screen.
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());

		// Now with "save password" ticked.
		((CheckBox) login.findViewById(R.id.savePassword)).setChecked(true);
		host.signIn("alice", "alice123");
		MainActivity again = host.runUntilScreen(MainActivity.class, 15000);
		assertNotNull(again);
		again.findViewById(R.id.item_personal).performClick();
		assertTrue(host.runUntil(() -> again.findViewById(R.id.logoutBtn) != null, 5000));
		logout(again);
		login = host.runUntilScreen(LoginActivity.class, 10000);
		assertNotNull(login);
		assertTrue(host.runUntil(() -> !host.platform.isOnline("alice"), 10000));
		// With the box ticked, both the password and the tick survive logging out.
		assertEquals("alice123", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.savePassword)).isChecked());
	}

	private void logout(MainActivity main) {
		main.findViewById(R.id.logoutBtn).performClick();
		String body = main.getString(R.string.logout_warning);
		// The confirmation dialog is found by its body text, and its confirm button does the
		// actual logout.
		assertTrue(host.runUntil(() -> host.dialog(body) != null, 5000));
		host.dialog(body).findViewById(R.id.confirmBtn).performClick();
	}

	/** Types the three fields, presses confirm and returns the toast that answers. */
	private String changePassword(ChangePasswordActivity change, String old, String pass, String confirm) {
		// Clearing earlier toasts makes sure the latest toast is the answer to this click.
		ShadowToast.reset();
		((EditText) change.findViewById(R.id.oldPasswordEdit)).setText(old);
		((EditText) change.findViewById(R.id.passwordEdit)).setText(pass);
		((EditText) change.findViewById(R.id.passwordConfirm)).setText(confirm);
		Button confirmBtn = change.findViewById(R.id.confirmBtn);
		// Confirms the button is enabled once all three fields are filled in.
		assertTrue(confirmBtn.isEnabled());
		confirmBtn.performClick();
		// The wait's result is ignored; if no toast comes within 15 s this returns null, and the
		// caller's assertEquals fails instead.
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
		return ShadowToast.getTextOfLatestToast();
	}
}
