package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void signedInUserIsSignedInAgainAtTheNextStart() throws Exception {
		host.start();
		host.signIn("alice", "alice123");
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		assertTrue(host.platform.isOnline("alice"));

		host.restart();
		assertNotNull(host.runUntilScreen(MainActivity.class, 15000));
		assertTrue(host.platform.isOnline("alice"));
	}
}
