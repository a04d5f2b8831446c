/*
 * Robolectric tests of the app's sign-in flow against the platform held by the AppHost rule:
 * automatic sign-in at the next start, the site list for a user with several sites, the
 * confirmation when the user is already online elsewhere, the toasts for sign-in failures, and
 * being kicked out. JUnit makes a new test instance, and so a new AppHost, for each test. The
 * helpers act as a second client straight on the platform. signInElsewhere and readFrame speak
 * length-prefixed frames on its SDK port, and changePasswordElsewhere posts a form to its HTTP
 * port.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.ServerSiteService;
import com.welvelix.NotificationClient;
import com.welvelix.NotificationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void signedInUserIsSignedInAgainAtTheNextStart() throws Exception {
		assertNotNull(host.startSignedIn("alice", "alice123"));
		assertTrue(host.platform.isOnline("alice"));

		// The restart must reach MainActivity without any input, so the stored session alone has
		// to sign alice in again.
		host.restart();
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		assertTrue(host.platform.isOnline("alice"));

		// Stopping the service leaves the client unbound.
		NotificationClient.getInstance().doStopService();
		assertFalse(NotificationClient.getInstance().isBind());
		// Leaving the welcome screen while the sign-in runs opens no screen later.
		host.restart().onBackPressed();
		host.idle(3000);
		assertNull(host.top());
	}

	@Test
	public void severalSitesOpenTheSiteListAndBeingOnlineElsewhereIsAskedAbout() throws Exception {
		// The second client stays connected for the whole block, so the KICKOUT frame it gets when
		// the app takes over can be read from it at the end.
		try (Socket other = signInElsewhere("bob", "bob456")) {
			host.start();
			host.signIn("bob", "bob456");
			LoginSettingActivity sites = host.runUntilScreen(LoginSettingActivity.class, 15000);
			assertNotNull(sites);
			ListView list = sites.findViewById(R.id.listView);
			// Three rows are expected for bob's sites. The second row (index 1) is picked, and
			// that choice is checked at the end as the selected site 东区 East.
			assertTrue(host.runUntil(() -> list.getChildCount() == 3, 5000));
			list.getChildAt(1).performClick();
			sites.onBackPressed();

			// Now that a site is chosen, signing in reaches the platform, which already has bob
			// online through the other socket, so the online warning dialog must appear.
			host.signIn("bob", "bob456");
			String warning = host.app.getString(R.string.login_user_online_warning);
			assertTrue(host.runUntil(() -> host.dialog(warning) != null, 10000));
			host.dialog(warning).findViewById(R.id.confirmBtn).performClick();
			assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
			assertEquals("东区 East", ServerSiteService.getInstance().getSelectedSite().name);
			// The "0" in the frame is asserted as sent. readFrame gives up after 10 s, so a
			// missing kick-out fails the test instead of hanging it.
			assertEquals("KICKOUT 0", readFrame(other));
			assertTrue(host.platform.isOnline("bob"));
		}
	}

	@Test
	public void signInProblemsAreToasted() throws Exception {
		host.start();
		host.signIn("carol", "carol789");
		// carol signs in correctly but is expected to get the no-site toast.
		assertTrue(host.runUntil(() -> toastIs(R.string.serversite_none), 10000));
		host.signIn("alice", "wrong");
		assertTrue(host.runUntil(() -> toastIs(R.string.login_failed), 15000));
		host.platform.stop(); // alice's site is known now
		host.signIn("alice", "alice123");
		assertTrue(host.runUntil(() -> toastIs(R.string.login_net_error), 15000));
		// The failure must leave the user on the sign-in screen.
		assertTrue(host.top() instanceof LoginActivity);
		// "Save password" is not ticked and no session is kept: no password is stored.
		assertEquals("", host.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("password", null));
	}

	@Test
	public void signedInClientIsKickedOutBySignInElsewhereAndByPasswordChange() throws Exception {
		assertNotNull(host.startSignedIn("alice", "alice123"));
		// A one-element array lets the callback lambda store the asynchronous answer. The wait
		// then polls it until it holds TRUE.
		Boolean[] online = { null };
		CloudServer.getInstance().getUserState((onLine, timeout) -> online[0] = onLine);
		assertTrue(host.runUntil(() -> Boolean.TRUE.equals(online[0]), 5000));

		String kicked = host.app.getString(R.string.user_kick_out_warning);
		try (Socket other = signInElsewhere("alice", "alice123")) {
			assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
			assertEquals(kicked, ShadowToast.getTextOfLatestToast());
			assertTrue(host.runUntil(() -> serviceLoginState() == NotificationService.LOGIN_DISCONNECTED, 5000));
		}
		// Closing the other client's socket must also end alice's presence on the platform. Until
		// then, the kicked app was not the one keeping alice online.
		assertTrue(host.runUntil(() -> !host.platform.isOnline("alice"), 5000));

		host.signIn("alice", "alice123");
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		// The earlier kick-out toast is cleared, so the check below can only pass on a toast
		// caused by the password change.
		ShadowToast.reset();
		// The HTTP reply body is expected to be "0" for a successful change.
		assertEquals("0", changePasswordElsewhere("alice", "alice123", "alice321"));
		assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
		assertEquals(kicked, ShadowToast.getTextOfLatestToast());
		assertTrue(host.runUntil(() -> serviceLoginState() == NotificationService.LOGIN_DISCONNECTED, 5000));
		assertFalse(host.platform.isOnline("alice"));
	}

	private boolean toastIs(int resId) {
		return host.app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The service's login state, asked as the Welcome screen asks it. */
	private int serviceLoginState() {
		// The callback fills the holder, which is then polled. If no answer comes within 5 s,
		// unboxing the null at the return throws NullPointerException and fails the test.
		Integer[] state = { null };
		NotificationClient.getInstance().isLogin(new NotificationClient.CallbackFunctions() {
			@Override
			public void loginFinished(int type) {
				state[0] = type;
			}

			@Override
			public void isDoingLogin(boolean res) {
			}

			@Override
			public void logoutFinished(boolean res) {
			}
		});
		host.runUntil(() -> state[0] != null, 5000);
		return state[0];
	}

	/** Another client of the user signs in on the platform's SDK port (stubs/platform/PROTOCOL.txt). */
	private Socket signInElsewhere(String user, String password) throws IOException {
		Socket socket = new Socket("127.0.0.1", host.platform.getSdkPort());
		// The frame is a header line, "LOGIN 1", then NUL-separated arguments: the user, the MD5
		// of the password and the client name "other".
		byte[] frame = ("LOGIN 1\n" + user + "\0" + ServerSiteService.md5(password) + "\0other")
				.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// writeInt puts a 4-byte big-endian length before the bytes. readFrame reads the same
		// framing back.
		out.writeInt(frame.length);
		out.write(frame);
		out.flush();
		// The reply must echo the 1 from the header and carry code 0. Otherwise the helper fails
		// before handing out the socket.
		assertEquals("RE 1 0", readFrame(socket));
		return socket;
	}

	private static String readFrame(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The frame length is read first, and readFully blocks until that many bytes arrive or the
		// 10 s timeout throws.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return new String(frame, StandardCharsets.UTF_8).trim();
	}

	/** The password is changed on the platform by another client (/app/modify_password). */
	private String changePasswordElsewhere(String user, String oldPassword, String newPassword) throws IOException {
		URL url = new URL("http://127.0.0.1:" + host.platform.getHttpPort() + "/app/modify_password");
		// NO_PROXY keeps the request on the loopback address even when a system proxy is
		// configured.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		// Writing a body makes HttpURLConnection send a POST. Both passwords go as MD5, as the
		// sign-in frame does.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("username=" + user + "&oldpwd=" + ServerSiteService.md5(oldPassword) + "&newpwd="
					+ ServerSiteService.md5(newPassword)).getBytes(StandardCharsets.UTF_8));
		}
		// For an HTTP error status, getInputStream throws IOException, which fails the test rather
		// than returning a body.
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
