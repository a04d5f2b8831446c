package com.sydarex;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

/**
 * The start: `mvn -B test -Dtest=AppStart` runs the app from its launcher under Robolectric with
 * the platform stand-in, prints the screens it reaches and draws them to target/screens/. A fresh
 * install ends on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void start() throws Exception {
		// Only the RTMP listener is added; a fresh install must reach sign-in within 10 s.
		host.platform.listenRtmp(PlatformServer.RTMP_PORT);
		host.start();
		assertNotNull(host.runUntilScreen(LoginActivity.class, 10000));
		// Lets the sign-in screen settle before the rule ends the app.
		host.idle(500);
	}
}
