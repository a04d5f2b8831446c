package com.sydarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelix.NotificationService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * The app's host under Robolectric: starts the platform stand-in, then the program the way Android
 * would (Application from the manifest, the launcher activity, NotificationService started and
 * bound when the app asks for it), runs the main looper and follows every activity the app starts.
 * Each screen reached is printed and drawn to target/screens/.
 */
public class AppHost extends ExternalResource {

	/** Singletons that a new process starts without. */
	private static final String[] PROCESS_STATE = {
			"com.welvelix.NotificationClient", "com.sydarex.service.ServerSiteService",
			"com.sydarex.service.SettingService", "com.sydarex.service.MessageService",
			"com.sydarex.service.SubscribeService", "com.sydarex.service.CameraPicturesService",
			"com.sydarex.service.RecorderDateService", "com.net.NetworkManager", "com.common.ThreadPoolManager" };

	/**
	 * Numbers the drawn screens across every host and test in the JVM, so the files sort in the
	 * order reached. With "%02d", the 7th screen drawing LoginActivity becomes
	 * "07-LoginActivity.png".
	 */
	private static int screenCount = 0;

	public PlatformServer platform;
	public Application app;
	/**
	 * The task's activities, bottom first. The last entry is the resumed top screen; the ones
	 * under it have been paused and stopped.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private ServiceController<NotificationService> service;
	/**
	 * Set once service.create() has run for this process. Creation waits for the app's first
	 * startService, and stopApp destroys the service only if it was created.
	 */
	private boolean serviceCreated;

	/** As a JUnit rule: the platform stand-in starts before each test, the app and platform end after it. */
	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		platform = PlatformServer.start(0, 0);
		// The app's fixed host (www.cloud-service.example) is reached through the stand-in.
		System.setProperty("http.proxyHost", PlatformServer.HOST);
		// These are JVM-wide properties, so they stay set after the test; the next before() points
		// them at its own platform.
		System.setProperty("http.proxyPort", String.valueOf(platform.getHttpPort()));
		// Robolectric's native graphics set up their JNI state on the first decode; two of the app's
		// pooled threads doing that at once hung the test JVM, so the main thread decodes first.
		File image = File.createTempFile("first-decode", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(image.getPath());
		// The file only has to outlive the one decode above.
		image.delete();
	}

	/** Starts the app's process: fresh singletons, the service ready to bind, the launcher activity. */
	public Activity start() throws Exception {
		// Every listed class must declare a static field named "instance", or getDeclaredField
		// throws and start fails.
		for (String name : PROCESS_STATE) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// Built but not created: create() runs only once the app starts the service (see step).
		service = Robolectric.buildService(NotificationService.class);
		serviceCreated = false;
		ComponentName component = new ComponentName(app, NotificationService.class);
		// onBind is called on the not-yet-created service, and every bindService to this component
		// gets that binder at once.
		shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(new Intent()));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first launcher activity the manifest declares. This throws if there is none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// launch reads the class from the component, so the intent needs one set here.
		main.setClassName(app, launcher.activityInfo.name);
		launch(main);
		// Activities the launcher screen started during setup are still queued until the next
		// step, so this returns the launcher screen itself.
		return top();
	}

	/**
	 * JUnit runs this after each test, failed or not.
	 */
	@Override
	protected void after() {
		stop();
	}

	/** Ends the app and the platform. */
	public void stop() {
		// The app ends first, so the idle time in stopApp still runs with the platform up.
		stopApp();
		platform.stop();
	}

	/** A new start of the app's process, on the same platform. */
	public Activity restart() throws Exception {
		// The platform and its state stay; only the app's side starts over.
		stopApp();
		return start();
	}

	/** Ends the process: every screen and the service are destroyed. */
	private void stopApp() {
		// Screens end top first, as the system tears down a task.
		while (!stack.isEmpty()) {
			// The screens' own threads get time to finish what pausing asked of them.
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			controller.pause();
			idle(300);
			controller.stop().destroy();
		}
		// A service the app never started was never created, so it is not destroyed.
		if (serviceCreated) {
			service.destroy();
			serviceCreated = false;
		}
		// Lets messages posted during teardown run before the platform or the next start.
		idle(100);
	}

	public Activity top() {
		// Null when no screen is open; the isInstance checks in callers are then simply false.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper (and real time for the app's threads) until the condition holds. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		// Returns false on timeout instead of throwing; callers assert. Each step advances 50 ms
		// of looper time but takes at least 10 ms of real time. A 5000 ms timeout therefore allows
		// up to about 500 steps, which is about 25 s of looper time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
	}

	public <T extends Activity> T runUntilScreen(Class<T> screen, long timeoutMs) {
		runUntil(() -> screen.isInstance(top()), timeoutMs);
		// Null if the screen was not reached in time.
		return screen.isInstance(top()) ? screen.cast(top()) : null;
	}

	/** Runs the looper for the given (simulated and real) time. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while: even idle(0) runs one step.
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Fills the sign-in form and presses Sign in, as the user would. */
	public void signIn(String user, String password) {
		// If sign-in is not reached within 5 s, login is null and the next line throws.
		LoginActivity login = runUntilScreen(LoginActivity.class, 5000);
		EditText name = login.findViewById(R.id.username);
		EditText pass = login.findViewById(R.id.password);
		name.setText(user);
		pass.setText(password);
		// The user typed into the field, so it holds the focus (Robolectric keeps it apart).
		pass.requestFocus();
		shadowOf(login).setCurrentFocus(pass);
		login.findViewById(R.id.email_sign_in_button).performClick();
	}

	/** The shown app dialog (AlertDialogCustom) whose body reads the text, or null; press its R.id.confirmBtn / cancelBtn. */
	public Dialog dialog(String body) {
		// Only dialogs still showing are searched, and the body must equal the text exactly.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = d.isShowing() ? d.findViewById(R.id.bodyText) : null;
			if (text != null && body.equals(text.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	/** Presses Back on the top screen while it is one of these, as the user leaves them. */
	public void leave(Class<?>... screens) {
		while (top() != null && java.util.Arrays.stream(screens).anyMatch(c -> c.isInstance(top()))) {
			Activity screen = top();
			screen.onBackPressed();
			// Waits for this screen to leave the top before the next one is checked.
			runUntil(() -> top() != screen, 5000);
		}
	}

	/** Starts the app and signs the user in, as far as the main screen. */
	public MainActivity startSignedIn(String user, String password) throws Exception {
		start();
		signIn(user, password);
		// Null if the main screen is not reached within 15 s.
		return runUntilScreen(MainActivity.class, 15000);
	}

	private void step() {
		// Order of a step: run the looper, deliver started services, remove finished screens, then
		// launch started ones, then give real time to the app's own threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent started;
		// Every queued service start is drained. Only NotificationService is acted on; it is
		// created on its first start, and each start gets startId 1.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (service != null && started.getComponent() != null
					&& NotificationService.class.getName().equals(started.getComponent().getClassName())) {
				if (!serviceCreated) {
					serviceCreated = true;
					service.create();
				}
				service.startCommand(0, 1);
			}
		}
		// Top down. The screen below is restarted only when the removed one was on top. With three
		// screens, if the top (i=2) finishes the size becomes 2 and index 1 resumes; if the middle
		// (i=1) finishes, nothing resumes.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> finished = stack.remove(i);
				finished.pause().stop().destroy();
				if (i == stack.size() && i > 0) {
					stack.get(i - 1).restart().resume();
				}
			}
		}
		// Launched after the reaping above, so a screen that finished while starting another
		// leaves the new one directly over the screen below.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			launch(started);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	private void launch(Intent intent) {
		// Only CLEAR_TASK and CLEAR_TOP are honoured. Every launch, including CLEAR_TOP, creates a
		// new instance.
		int flags = intent.getFlags();
		// Needs an explicit component; an intent without one throws here.
		String cls = intent.getComponent().getClassName();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// Clears from the nearest screen of the same class up; if none matches, nothing is
			// cleared.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(cls)) {
					while (stack.size() > i) {
						stack.remove(stack.size() - 1).pause().stop().destroy();
					}
					break;
				}
			}
		}
		if (!stack.isEmpty()) {
			// The old top is paused before the new screen is set up and stopped after, matching
			// the system's order.
			stack.get(stack.size() - 1).pause();
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(cls);
			// setup runs create, start, post-create, resume and makes the window visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).stop();
			}
			// Only the first screen of the task is its root (Robolectric calls every activity one).
			shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
			stack.add(controller);
			screenReached(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The views of the given type on the screen, in layout order. */
	public static <T extends View> List<T> views(Activity screen, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), type, found);
		return found;
	}

	/** One touch event on v with a finger at each (x, y); a pointer action names its finger's index. */
	public static void fingers(View v, int action, float... xy) {
		// An odd count drops the last value: five floats make two fingers.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes, 0 to n-1.
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// For a pointer action the index goes in the high bits: the second finger down is
		// ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT) = 0x105.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/**
	 * Parent before children, depth first, which gives layout order.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup g) {
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, found);
			}
		}
	}

	private void screenReached(Activity activity) {
		String name = activity.getClass().getSimpleName();
		System.out.println("screen: " + name);
		View root = activity.getWindow().getDecorView();
		// A screen not laid out yet is only printed, and it uses up no file number.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++screenCount, name)))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
