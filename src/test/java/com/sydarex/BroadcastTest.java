/*
 * Drives the broadcast screen through the app's own UI and checks what the screen and the platform
 * show. Each test signs in, opens the screen from the bottom bar and taps the publish button. It
 * then waits on the progress text, toasts and button image, and on the platform's count of RTMP
 * publishers. Tests that expect a connection start the platform's RTMP listener before opening the
 * screen; the one that skips it covers the failure path. setUp registers two cameras and saves the
 * default uncaught-exception handler, which tearDown puts back.
 */
package com.sydarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydarex.individual.IndividualActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** Broadcasting the phone's own camera to rtmp://<selected site>/live/<user>. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	@Rule
	public final AppHost host = new AppHost();
	/** IndividualActivity installs a process-wide handler while it is open; the next tests get the old one back. */
	private Thread.UncaughtExceptionHandler uncaughtHandler;

	/**
	 * Set by openBroadcast. Each test calls it before touching these three fields, which stay null
	 * until then.
	 */
	private IndividualActivity screen;
	private Button publish;
	private TextView progressText;

	@Before
	public void setUp() throws Exception {
		uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The phone has a back and a front camera.
		for (int id = 0; id < 2; id++) {
			// Ids 0 and 1 get facing 0 and 1, which are CameraInfo.CAMERA_FACING_BACK and
			// CAMERA_FACING_FRONT. So the switch test's ids 0, 1, 0 read as back, front, back.
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	}

	/** Signs in and taps the bottom bar's Broadcast item. */
	private void openBroadcast() throws Exception {
		MainActivity main = host.startSignedIn("alice", "alice123");
		assertNotNull(main);
		main.findViewById(R.id.item_individual).performClick();
		screen = host.runUntilScreen(IndividualActivity.class, 5000);
		assertNotNull(screen);
		publish = screen.findViewById(R.id.publishBtn);
		progressText = screen.findViewById(R.id.progressText);
	}

	/**
	 * Returns the resource id the button's background was inflated from, read through
	 * Robolectric's drawable shadow. Tests compare it to R.mipmap.play (idle) and R.mipmap.pause
	 * (publishing).
	 */
	private int buttonImage() {
		return shadowOf(publish.getBackground()).getCreatedFromResId();
	}

	@Test
	public void publishingConnectsToTheSelectedSite() throws Exception {
		host.platform.listenRtmp(PlatformServer.RTMP_PORT);
		openBroadcast();
		assertEquals(R.mipmap.play, buttonImage());

		publish.performClick();
		// Checked straight after the click, without advancing the host, so the click handler
		// itself must set the connecting text and show the spinner.
		assertEquals(screen.getString(R.string.indivivual_connecting), progressText.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.individ_progress).getVisibility());

		String connected = screen.getString(R.string.indivivual_connected);
		assertTrue(host.runUntil(() -> connected.equals(progressText.getText().toString()), 5000));
		assertEquals(View.GONE, screen.findViewById(R.id.individ_progress).getVisibility());
		assertEquals(R.mipmap.pause, buttonImage());
		// The connected text alone does not prove a stream. The platform must also count exactly
		// one publisher.
		assertTrue(host.runUntil(() -> host.platform.getRtmpPublisherCount() == 1, 5000));

		screen.onBackPressed(); // leaving puts the process's own crash handler back
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
		assertSame(uncaughtHandler, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void stoppingEndsTheBroadcast() throws Exception {
		host.platform.listenRtmp(PlatformServer.RTMP_PORT);
		openBroadcast();
		publish.performClick();
		assertTrue(host.runUntil(() -> buttonImage() == R.mipmap.pause, 5000));

		publish.performClick();
		String stopped = screen.getString(R.string.indivivual_connect_stop);
		assertTrue(host.runUntil(() -> stopped.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		assertEquals(R.mipmap.play, buttonImage());
		// The count falls to 0 once stopped. The round that follows then shows that a stop leaves
		// the screen able to publish again.
		assertTrue(host.runUntil(() -> host.platform.getRtmpPublisherCount() == 0, 5000));

		// Play starts a new broadcast.
		publish.performClick();
		assertTrue(host.runUntil(() -> buttonImage() == R.mipmap.pause, 5000));
		assertTrue(host.runUntil(() -> host.platform.getRtmpPublisherCount() == 1, 5000));
	}

	@Test
	public void withNoServerListeningTheBroadcastIsReportedDisconnected() throws Exception {
		// No RTMP listener is started, so the connection fails; the wait of 15000 ms gives the
		// failure more time than the other waits allow.
		openBroadcast();
		publish.performClick();

		String disconnected = screen.getString(R.string.indivivual_connect_disconnected);
		assertTrue(host.runUntil(() -> disconnected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000));
		assertEquals(View.GONE, screen.findViewById(R.id.individ_progress).getVisibility());
		assertEquals(R.mipmap.play, buttonImage());
	}

	@Test
	public void camerasSwitchOnlyWhilePublishing() throws Exception {
		host.platform.listenRtmp(PlatformServer.RTMP_PORT);
		openBroadcast();
		Button switchCamera = screen.findViewById(R.id.switch_camera);

		// Ends with id 0 open after publishing, which shows this first click, made before
		// publishing, did not move to camera 1.
		switchCamera.performClick(); // not publishing: stays on the back camera
		publish.performClick();
		assertTrue(host.runUntil(() -> buttonImage() == R.mipmap.pause, 5000));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		switchCamera.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		switchCamera.performClick(); // past the last camera: back to the first
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
