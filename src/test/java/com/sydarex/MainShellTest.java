/*
 * Robolectric tests of the main screen, run through an AppHost rule that signs users in against a
 * PlatformServer. The first test covers the update prompt raised by the platform's release data,
 * switching the four bottom tabs, the message badge raised by an alarm, returning from other
 * screens, the one-time password-change prompt and the exit confirmation. The second test restarts
 * the platform with edited release data to show that version parts are compared as numbers.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sydarex.individual.IndividualActivity;
import com.sydarex.util.BadgeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void mainScreenSwitchesTabsCountsUnreadAndAsksBeforeExit() throws Exception {
		MainActivity main = host.startSignedIn("dave", "dave000");
		assertNotNull(main);

		// The platform offers 2.0.5.0; this is V2.0.4.1.
		String changelog = "修复回放跳转问题; faster camera list";
		// The update dialog is found by its changelog text and appears only after the sign-in's
		// network round trips, so the test polls for it.
		assertTrue(host.runUntil(() -> host.dialog(changelog) != null, 10000));
		TextView title = host.dialog(changelog).findViewById(R.id.titleText);
		assertTrue(title.getText().toString().contains("2.0.5.0"));
		host.dialog(changelog).findViewById(R.id.cancelBtn).performClick();

		FragmentTabHost tabs = main.findViewById(R.id.tabhost);
		int[] items = { R.id.item_message, R.id.item_subscribe, R.id.item_personal, R.id.item_video };
		String[] tags = { "message_tab", "subscribe_tab", "userInfo_tab", "video_tab" };
		// Each click is followed by a short idle so the tab host completes the switch before its
		// current tag is read.
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			host.idle(100);
			assertEquals(tags[i], tabs.getCurrentTabTag());
		}

		View message = main.findViewById(R.id.item_message);
		// The badge is taken as the second child of the tab item's parent, so this line depends on
		// that layout order.
		BadgeView badge = (BadgeView) ((ViewGroup) message.getParent()).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());
		host.platform.raiseAlarm(12, 1, 0, 0, "Motion");
		assertTrue(host.runUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.item_individual).performClick();
		host.runUntilScreen(IndividualActivity.class, 10000).onBackPressed();
		assertEquals(main, host.runUntilScreen(MainActivity.class, 10000));
		// The video tab is still the current one: a tap on it keeps it checked.
		main.findViewById(R.id.item_video).performClick();
		assertTrue(((CheckBox) main.findViewById(R.id.item_video)).isChecked());

		// dave signs in for the first time: he is asked, once, to change his password.
		String firstLogin = host.app.getString(R.string.user_first_login_warning);
		assertTrue(host.runUntil(() -> host.dialog(firstLogin) != null, 10000));
		// Counts the showing dialogs with this body text to prove the prompt was shown only once
		// and not stacked.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
				&& firstLogin.contentEquals(((TextView) d.findViewById(R.id.bodyText)).getText())).count());
		host.dialog(firstLogin).findViewById(R.id.confirmBtn).performClick();
		host.runUntilScreen(ChangePasswordActivity.class, 10000).onBackPressed();
		assertEquals(main, host.runUntilScreen(MainActivity.class, 10000));

		main.onBackPressed();
		String exit = host.app.getString(R.string.exit_app_warning);
		assertNotNull(host.dialog(exit));
		host.dialog(exit).findViewById(R.id.confirmBtn).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aReleaseWithATwoDigitPartIsOfferedAsNewer() throws Exception {
		// The platform offers 2.0.10.0, newer than V2.0.4.1 though "10" sorts before "4" as text.
		Path data = Files.createTempFile("platform-data", ".txt");
		// Only the offered version is swapped in the default data, so the changelog stays the same
		// and the same text is waited for below.
		Files.writeString(data, Files.readString(PlatformServer.DEFAULT_DATA).replace("version|2.0.5.0|", "version|2.0.10.0|"));
		host.platform.stop();
		host.platform = PlatformServer.start(0, 0, data);
		// The restarted server's HTTP port is published as http.proxyPort so the app's HTTP
		// requests reach the new instance.
		System.setProperty("http.proxyPort", String.valueOf(host.platform.getHttpPort()));
		assertNotNull(host.startSignedIn("alice", "alice123"));
		assertTrue(host.runUntil(() -> host.dialog("修复回放跳转问题; faster camera list") != null, 10000));
	}
}
