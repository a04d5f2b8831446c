/*
 * Drives the server-site screens end to end: the site list opened from the login screen's right
 * action, and the add and edit form behind it. One test fetches a user's sites from the platform,
 * adds local sites through the form's checks, then edits and deletes them. It then restarts to
 * show that the list and the chosen site are kept, and that sign-in reaches the platform through
 * the chosen site. Each row is read as a string with "*" in front of the chosen one, so a whole
 * list state is checked with one equality.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerSitesTest {

	@Rule
	public final AppHost host = new AppHost();

	/** The rows as shown: name, with "*" in front of the chosen one. */
	private List<String> rows(LoginSettingActivity sites) {
		// Reads the ListView's current children, so row i is the i-th laid-out child, not an
		// adapter position.
		ListView list = sites.findViewById(R.id.listView);
		host.idle(200);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.item_tv)).getText().toString();
			// The chosen mark comes from whether item_cb is visible, not from a checked state.
			rows.add((row.findViewById(R.id.item_cb).getVisibility() == View.VISIBLE ? "*" : "") + name);
		}
		return rows;
	}

	private View row(LoginSettingActivity sites, int i) {
		return ((ListView) sites.findViewById(R.id.listView)).getChildAt(i);
	}

	/** Fills the site form, presses the right action and returns the toast, or null when none came. */
	private String fill(ServerSiteModifyActivity form, String name, String ip, String port, String httpPort) {
		// Clears earlier toasts first; otherwise a refused entry followed by an accepted one would
		// still return the old error instead of null.
		ShadowToast.reset();
		((EditText) form.findViewById(R.id.serverName)).setText(name);
		((EditText) form.findViewById(R.id.serverIp)).setText(ip);
		((EditText) form.findViewById(R.id.serverPort)).setText(port);
		((EditText) form.findViewById(R.id.httpPort)).setText(httpPort);
		// The right action saves; an accepted entry closes the form with no toast, which is why
		// null means accepted.
		form.findViewById(R.id.actionbar_right).performClick();
		host.idle(200);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Expects the login screen on top, whose right action opens the site list; the caller must
	 * already have started the host.
	 */
	private LoginSettingActivity openSites() {
		LoginActivity login = host.runUntilScreen(LoginActivity.class, 5000);
		login.findViewById(R.id.actionbar_right).performClick();
		LoginSettingActivity sites = host.runUntilScreen(LoginSettingActivity.class, 5000);
		assertNotNull(sites);
		return sites;
	}

	@Test
	public void sitesAreListedChosenEditedAndKept() throws Exception {
		host.start();
		LoginActivity login = host.runUntilScreen(LoginActivity.class, 5000);
		((EditText) login.findViewById(R.id.username)).setText("bob");
		LoginSettingActivity sites = openSites();
		assertEquals(List.of(), rows(sites));

		// Update: bob's sites from the platform, the first chosen; then choose another.
		sites.findViewById(R.id.actionbar_right).performClick();
		// The refresh is over once its progress view is gone; up to 10 s is allowed for the
		// platform's reply.
		assertTrue(host.runUntil(() -> sites.findViewById(R.id.ref_progress).getVisibility() == View.GONE, 10000));
		assertEquals(List.of("*Site A", "东区 East", "West Depot"), rows(sites));
		row(sites, 2).performClick();
		assertEquals(List.of("Site A", "东区 East", "*West Depot"), rows(sites));

		// A new local site, refused until name, IPv4 address and ports are right.
		sites.findViewById(R.id.button).performClick();
		ServerSiteModifyActivity form = host.runUntilScreen(ServerSiteModifyActivity.class, 5000);
		// The form gets the test platform's real ports, so in each refused case only the field
		// under test is wrong, and the last case passes.
		String http = String.valueOf(host.platform.getHttpPort());
		String sdk = String.valueOf(host.platform.getSdkPort());
		String nameError = form.getString(R.string.new_serversite_name_null);
		String ipError = form.getString(R.string.new_serversite_ip_error);
		String portError = form.getString(R.string.new_serversite_port_error);
		// Each refused case breaks one field: a name of only a space counts as empty, 256 is out
		// of range for an IPv4 part, a host name is refused where an address is expected, and port
		// 0, 65536 and an empty port are all refused.
		assertEquals(nameError, fill(form, " ", "127.0.0.1", sdk, http));
		assertEquals(ipError, fill(form, "Lab", "127.0.0.256", sdk, http));
		assertEquals(ipError, fill(form, "Lab", "localhost", sdk, http));
		assertEquals(portError, fill(form, "Lab", "127.0.0.1", "0", http));
		assertEquals(portError, fill(form, "Lab", "127.0.0.1", sdk, "65536"));
		assertEquals(portError, fill(form, "Lab", "127.0.0.1", sdk, ""));
		assertEquals(null, fill(form, "Lab", "127.0.0.1", sdk, http));
		LoginSettingActivity list = host.runUntilScreen(LoginSettingActivity.class, 5000);
		// A new site goes to the top and becomes the chosen one.
		assertEquals(List.of("*Lab", "Site A", "东区 East", "West Depot"), rows(list));

		// Edit it: leaving with changes asks; "don't save" keeps the old name, "save" takes the new.
		String prompt = form.getString(R.string.save_edit_message);
		// infoBtn inside a row opens that site in the form, while a click on the row itself only
		// chooses it.
		row(list, 0).findViewById(R.id.infoBtn).performClick();
		form = host.runUntilScreen(ServerSiteModifyActivity.class, 5000);
		assertEquals("Lab", ((EditText) form.findViewById(R.id.serverName)).getText().toString());
		((EditText) form.findViewById(R.id.serverName)).setText("Lab X");
		// Both the left action here and Back below ask before leaving with changes; cancelBtn in
		// the prompt discards them and confirmBtn saves.
		form.findViewById(R.id.actionbar_left).performClick();
		assertTrue(host.runUntil(() -> host.dialog(prompt) != null, 5000));
		host.dialog(prompt).findViewById(R.id.cancelBtn).performClick();
		list = host.runUntilScreen(LoginSettingActivity.class, 5000);
		assertEquals("*Lab", rows(list).get(0));
		row(list, 0).findViewById(R.id.infoBtn).performClick();
		form = host.runUntilScreen(ServerSiteModifyActivity.class, 5000);
		((EditText) form.findViewById(R.id.serverName)).setText("Lab 2");
		form.onBackPressed();
		assertTrue(host.runUntil(() -> host.dialog(prompt) != null, 5000));
		host.dialog(prompt).findViewById(R.id.confirmBtn).performClick();
		list = host.runUntilScreen(LoginSettingActivity.class, 5000);
		assertEquals(List.of("*Lab 2", "Site A", "东区 East", "West Depot"), rows(list));

		// Add another, choose a site below it, then delete the new one: the choice stays.
		list.findViewById(R.id.button).performClick();
		form = host.runUntilScreen(ServerSiteModifyActivity.class, 5000);
		assertEquals(null, fill(form, "Tmp", "127.0.0.1", "9000", "80"));
		list = host.runUntilScreen(LoginSettingActivity.class, 5000);
		assertEquals(List.of("*Tmp", "Lab 2", "Site A", "东区 East", "West Depot"), rows(list));
		// Row 3 is 东区 East (rows 0 to 4: Tmp, Lab 2, Site A, 东区 East, West Depot), so Tmp loses
		// the mark before it is deleted.
		row(list, 3).performClick();
		row(list, 0).findViewById(R.id.infoBtn).performClick();
		form = host.runUntilScreen(ServerSiteModifyActivity.class, 5000);
		form.findViewById(R.id.delete).performClick();
		String deleteWarning = form.getString(R.string.serversite_delete_warning);
		assertTrue(host.runUntil(() -> host.dialog(deleteWarning) != null, 5000));
		// Cancel keeps the form open; then the delete is confirmed.
		host.dialog(deleteWarning).findViewById(R.id.cancelBtn).performClick();
		host.idle(300);
		// Cancelling the delete warning leaves the form on top instead of returning to the list.
		assertEquals(form, host.top());
		form.findViewById(R.id.delete).performClick();
		host.dialog(deleteWarning).findViewById(R.id.confirmBtn).performClick();
		list = host.runUntilScreen(LoginSettingActivity.class, 5000);
		// Deleting a site that is not chosen shifts the rows up but keeps the mark on 东区 East.
		assertEquals(List.of("Lab 2", "Site A", "*东区 East", "West Depot"), rows(list));

		// The list and the choice survive a restart, and sign-in goes through the chosen site.
		list.onBackPressed();
		assertNotNull(host.runUntilScreen(LoginActivity.class, 5000));
		host.restart();
		LoginSettingActivity kept = openSites();
		assertEquals(List.of("Lab 2", "Site A", "*东区 East", "West Depot"), rows(kept));
		kept.onBackPressed();
		// bob being online on the platform shows that sign-in went through the chosen site's
		// address.
		host.signIn("bob", "bob456");
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		assertTrue(host.platform.isOnline("bob"));
	}
}
