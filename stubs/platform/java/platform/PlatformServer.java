// Stand-in for the video cloud platform (for tests and the start), not the real server.
// Serves the platform's HTTP API (CloudServer) and the SDK port (SdkPort) from platform-data.txt.
// Run: java platform.PlatformServer <httpPort> <sdkPort> [dataFile]; in-process: PlatformServer.start(..).
// Cameras' alarms come in through raiseAlarm(..) in-process or POST /control/alarm; their pictures are
// JPEGs made here and served at /alarm/<eventId>_<n>.jpg.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

import platform.PlatformData.Camera;
import platform.PlatformData.Group;
import platform.PlatformData.User;

public class PlatformServer {
	/** The address the site list and snapshot URLs name. */
	public static final String HOST = "127.0.0.1";
	/** Relative to the working directory (the project root under Maven). */
	public static final Path DEFAULT_DATA = Path.of("stubs/platform/platform-data.txt");

	private final PlatformData data;
	private final HttpServer http;
	private final SdkPort sdk;
	private final AtomicLong nextEventId = new AtomicLong(1);
	/** The alarm pictures served at /alarm/<eventId>_<n>.jpg: "<eventId>_<n>" -> the camera. */
	private final Map<String, Camera> alarmPictures = new ConcurrentHashMap<>();
	/** RTMP's own port: the app publishes to rtmp://<site IPAddress>/live/<user>, no port given. */
	public static final int RTMP_PORT = 1935;
	private volatile ServerSocket rtmp;
	private final Set<Socket> rtmpPublishers = ConcurrentHashMap.newKeySet();

	/** Starts on the given ports (0 = any free port) with the default data file. */
	public static PlatformServer start(int httpPort, int sdkPort) throws IOException {
		return start(httpPort, sdkPort, DEFAULT_DATA);
	}

	public static PlatformServer start(int httpPort, int sdkPort, Path dataFile) throws IOException {
		return new PlatformServer(PlatformData.load(dataFile), httpPort, sdkPort);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PlatformServer <httpPort> <sdkPort> [dataFile]");
			System.exit(2);
		}
		Path file = args.length > 2 ? Path.of(args[2]) : DEFAULT_DATA;
		PlatformServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), file);
		s.listenRtmp(RTMP_PORT);
		System.out.println("platform stand-in: http port " + s.getHttpPort() + ", sdk port " + s.getSdkPort() + ", rtmp port " + RTMP_PORT);
		new CountDownLatch(1).await(); // all server threads are daemons
	}

	private PlatformServer(PlatformData data, int httpPort, int sdkPort) throws IOException {
		this.data = data;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		sdk = new SdkPort(data, loopback, sdkPort);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "platform-http");
			t.setDaemon(true);
			return t;
		}));
		// HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it.
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSdkPort() {
		return sdk.getPort();
	}

	public void stop() {
		http.stop(0);
		sdk.stop();
		if (rtmp != null) {
			close(rtmp);
			rtmpPublishers.forEach(PlatformServer::close);
		}
	}

	/**
	 * Accepts RTMP publishers on the port (RTMP_PORT for the app's URLs, 0 = any free port) until
	 * stop. No RTMP is spoken: each connection is held, what it sends is read and dropped, and it
	 * counts as a publisher until it closes. Returns the port.
	 */
	public int listenRtmp(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		rtmp = server;
		daemon("platform-rtmp", () -> {
			try {
				while (true) {
					Socket c = server.accept();
					rtmpPublishers.add(c);
					daemon("platform-rtmp-publisher", () -> {
						try {
							c.getInputStream().transferTo(OutputStream.nullOutputStream());
						} catch (IOException ignored) {
						}
						rtmpPublishers.remove(c);
						close(c);
					});
				}
			} catch (IOException closed) { // by stop
			}
		});
		return server.getLocalPort();
	}

	/** How many RTMP publishers are connected now. */
	public int getRtmpPublisherCount() {
		return rtmpPublishers.size();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	// ---- control and accessors for tests and the start ----

	/**
	 * Pushes an alarm EVENT (time = now, a new increasing id) to every logged-in SDK connection of
	 * the users who see the camera. Without picture URLs the name goes as it is (plain text, or JSON
	 * a test wrote itself); with them it becomes {"eventName":..,"picArray":[{"pic":..},..]}.
	 * role = EVENT_ROLE ordinal, type = EVENT_TYPE ordinal. Returns the event id.
	 */
	public long raiseAlarm(int devId, int chnId, int role, int type, String name, String... picUrls) {
		return raiseAlarm(nextEventId.getAndIncrement(), camera(devId, chnId), role, type, name, picUrls);
	}

	/**
	 * As above, with the given number of pictures that the platform takes of the camera for this
	 * alarm and serves over HTTP at http://HOST:httpPort/alarm/<eventId>_<n>.jpg (n from 0).
	 */
	public long raiseAlarm(int devId, int chnId, int role, int type, String name, int pictures) {
		Camera c = camera(devId, chnId);
		long id = nextEventId.getAndIncrement();
		String[] urls = new String[pictures];
		for (int n = 0; n < pictures; n++) {
			alarmPictures.put(id + "_" + n, c);
			urls[n] = "http://" + HOST + ":" + getHttpPort() + "/alarm/" + id + "_" + n + ".jpg";
		}
		return raiseAlarm(id, c, role, type, name, urls);
	}

	private Camera camera(int devId, int chnId) {
		Camera c = data.camera(devId + "_" + chnId);
		if (c == null) {
			throw new IllegalArgumentException("no camera " + devId + "_" + chnId);
		}
		return c;
	}

	private long raiseAlarm(long id, Camera c, int role, int type, String name, String... picUrls) {
		String eventName = name;
		if (picUrls.length > 0) {
			List<String> pics = new ArrayList<>();
			for (String url : picUrls) {
				pics.add(obj("pic", url));
			}
			eventName = "{\"eventName\":" + q(name) + ",\"picArray\":" + arr(pics) + "}";
		}
		List<String> users = new ArrayList<>();
		for (User u : data.users.values()) {
			if (data.sees(u, c.groupId())) {
				users.add(u.name);
			}
		}
		long now = System.currentTimeMillis() / 1000;
		sdk.sendEvent(users, "EVENT " + c.devId() + " " + c.chnId() + " " + id + " " + role + " " + type + " " + now,
				c.devName(), c.name(), eventName);
		return id;
	}

	/** True while the user has a logged-in SDK connection. */
	public boolean isOnline(String user) {
		return sdk.isOnline(user);
	}

	/** Sends KICKOUT type (0 remote login, 1 password changed) to the user's SDK connections. */
	public void kick(String user, int type) {
		sdk.kick(user, type);
	}

	/** The user's subscriptions as "<devId>_<chnId>_<groupId>", in order of adding. */
	public List<String> getSubscriptions(String user) {
		synchronized (data) {
			User u = data.users.get(user);
			return u == null ? List.of() : List.copyOf(u.subscriptions);
		}
	}

	/** The md5 hex the user's password currently has, null for an unknown user. */
	public String getPasswordMd5(String user) {
		synchronized (data) {
			User u = data.users.get(user);
			return u == null ? null : u.passwordMd5;
		}
	}

	/** The camera's recorded segments (all days), as in the data file. */
	public List<PlatformData.Recording> getRecordings(int devId, int chnId) {
		return List.copyOf(data.recordings.getOrDefault(devId + "_" + chnId, List.of()));
	}

	/** The open record playbacks (SDK PLAY) by playId: the time of the picture streamed last or next. */
	public Map<Integer, LocalDateTime> getRecordPlayPositions() {
		return sdk.records.positions();
	}

	/** The open live sessions (SDK INVITE), oldest first. */
	public List<LiveSessions.Session> getLiveSessions() {
		return sdk.live.sessions();
	}

	/** The PTZ commands the camera received, in order. */
	public List<LiveSessions.PtzCommand> getPtzCommands(int devId, int chnId) {
		return sdk.live.ptzCommands(devId + "_" + chnId);
	}

	/** All talkback audio (G.711 A-law) the camera received from its talkers. */
	public byte[] getTalkbackAudio(int devId, int chnId) {
		return sdk.live.talkbackAudio(devId + "_" + chnId);
	}

	/** Who talks to the camera now, or null. */
	public String getTalker(int devId, int chnId) {
		return sdk.live.talker(devId + "_" + chnId);
	}

	/** The user talks to the camera from another client: 0, 0xA010 busy (unless preempt), 0xA011 not ready. */
	public int talk(String user, int devId, int chnId, boolean preempt) {
		return sdk.live.talk(devId + "_" + chnId, user, null, 0, preempt);
	}

	/** The platform ends the camera's live sessions (SESSION_CLOSED to their clients); returns how many. */
	public int closeSessions(int devId, int chnId) {
		return sdk.live.closeSessions(devId + "_" + chnId);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			// Proxied requests arrive in absolute form; getPath() is the path either way.
			String path = ex.getRequestURI().getPath();
			boolean alarm = path.startsWith("/alarm/") && path.endsWith(".jpg");
			if (alarm || path.startsWith("/snapshot/") && path.endsWith(".jpg")) {
				String key = path.substring(alarm ? 7 : 10, path.length() - 4);
				Camera c = alarm ? alarmPictures.get(key) : data.camera(key);
				if (c == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				byte[] jpeg = jpeg(c, alarm ? "alarm " + key.replace('_', '#') : null);
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, jpeg.length);
				ex.getResponseBody().write(jpeg);
				return;
			}
			Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String reply;
			switch (path) {
			case "/entrance/entrance/get_entrance" -> reply = entrance(p.get("username"));
			case "/app/get_AppVersion" -> reply = obj("Version", data.version, "URL", data.versionUrl,
					"Changelog", data.changelog, "IsForce", data.versionForce);
			case "/app/modify_password" -> reply = modifyPassword(p);
			case "/control/alarm" -> reply = controlAlarm(p);
			case "/groupforapp/get_rootnode", "/groupforapp/get_groupinfo", "/app/search_cam",
					"/app/get_Subscriptions", "/app/add_Subscriptions", "/app/del_Subscriptions",
					"/app/get_UserState", "/app/get_UserInfo", "/app/get_Snapshot" -> {
				User u = data.auth(p.get("username"), p.get("password"));
				reply = u == null ? null : userRequest(path, u, p);
			}
			default -> {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			}
			if (reply == null) { // wrong user or password: the app sees an empty reply
				ex.sendResponseHeaders(403, -1);
				return;
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
	}

	/** Form bodies (application/x-www-form-urlencoded, UTF-8): split on '&', then on the first '='. */
	private static Map<String, String> params(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private String entrance(String name) {
		List<String> sites = new ArrayList<>();
		User u = name == null ? null : data.users.get(name);
		if (u != null) {
			for (String site : u.sites) {
				sites.add(obj("UserName", u.name, "ServerName", site, "IPAddress", HOST,
						"Port", String.valueOf(getSdkPort()), "HttpPort", String.valueOf(getHttpPort())));
			}
		}
		return arr(sites);
	}

	private String userRequest(String path, User u, Map<String, String> p) {
		switch (path) {
		case "/groupforapp/get_rootnode": {
			List<String> list = new ArrayList<>();
			for (String id : u.rootGroups) {
				Group g = data.groups.get(id);
				if (g != null) {
					list.add(obj("GroupID", g.id(), "GroupName", g.name()));
				}
			}
			return arr(list);
		}
		case "/groupforapp/get_groupinfo": {
			String id = p.getOrDefault("groupid", "");
			List<String> cams = new ArrayList<>();
			List<String> subs = new ArrayList<>();
			if (data.sees(u, id)) {
				for (Camera c : data.cameras) {
					if (c.groupId().equals(id)) {
						cams.add(cam(c));
					}
				}
				for (Group g : data.groups.values()) {
					if (g.parentId().equals(id)) {
						subs.add(obj("GroupID", g.id(), "GroupName", g.name()));
					}
				}
			}
			return "{\"camera\":" + arr(cams) + ",\"group\":" + arr(subs) + "}";
		}
		case "/app/search_cam": {
			String name = p.getOrDefault("camname", "").toLowerCase(Locale.ROOT);
			String devChnId = p.getOrDefault("devchannelID", "");
			List<String> cams = new ArrayList<>();
			for (Camera c : data.visibleCameras(u)) {
				if (c.name().toLowerCase(Locale.ROOT).contains(name)
						&& (devChnId.isEmpty() || c.devChnId().equals(devChnId))) {
					cams.add(cam(c));
				}
			}
			return arr(cams);
		}
		case "/app/get_Subscriptions": {
			List<String> cams = new ArrayList<>();
			synchronized (data) {
				for (String key : u.subscriptions) {
					int i = key.lastIndexOf('_');
					Camera c = data.camera(key.substring(0, i), key.substring(i + 1));
					if (c != null) {
						cams.add(cam(c));
					}
				}
			}
			return arr(cams);
		}
		case "/app/add_Subscriptions":
			return changeSubscriptions(u, p.get("devchannelIDs"), true);
		case "/app/del_Subscriptions":
			return changeSubscriptions(u, p.get("devchannelIDs"), false);
		case "/app/get_UserState":
			return sdk.isOnline(u.name) ? "1" : "0";
		case "/app/get_UserInfo":
			return obj("UserID", u.id, "UserName", u.name, "NickName", u.nickName, "Gender", u.gender,
					"Email", u.email, "Phone_num", u.phone, "Organization", u.organization,
					"Description", u.description, "RealVideo", u.realVideo, "Playback", u.playback,
					"Download", u.download, "PTZ", u.ptz, "FirstLogin", u.firstLogin);
		case "/app/get_Snapshot": {
			Camera c = data.camera(p.getOrDefault("devchannelID", ""));
			if (c == null || !data.sees(u, c.groupId())) {
				return null;
			}
			return "http://" + HOST + ":" + getHttpPort() + "/snapshot/" + c.devChnId() + ".jpg";
		}
		default:
			return null;
		}
	}

	/** "<devId>_<chnId>_<groupId>[,…]" (split on the last "_"); "0" ok, "1" for anything unknown. */
	private String changeSubscriptions(User u, String list, boolean add) {
		if (list == null || list.isEmpty()) {
			return "1";
		}
		synchronized (data) {
			List<String> keys = new ArrayList<>();
			for (String key : list.split(",")) {
				int i = key.lastIndexOf('_');
				if (i <= 0) {
					return "1";
				}
				Camera c = data.camera(key.substring(0, i), key.substring(i + 1));
				if (add && (c == null || !data.sees(u, c.groupId()))) {
					return "1";
				}
				keys.add(key);
			}
			if (add) {
				u.subscriptions.addAll(keys);
			} else {
				u.subscriptions.removeAll(keys);
			}
		}
		return "0";
	}

	/**
	 * A camera's alarm, as a device sends it: devchannelID=<devId>_<chnId>&role=<n>&type=<n>&name=<text>
	 * [&pictures=<n>]. Replies the event id, "" for an unknown camera or bad numbers.
	 */
	private String controlAlarm(Map<String, String> p) {
		try {
			String[] id = p.getOrDefault("devchannelID", "").split("_");
			return String.valueOf(raiseAlarm(Integer.parseInt(id[0]), Integer.parseInt(id[1]),
					Integer.parseInt(p.get("role")), Integer.parseInt(p.get("type")), p.getOrDefault("name", ""),
					Integer.parseInt(p.getOrDefault("pictures", "0"))));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** "0" ok (then KICKOUT 1 to the user's SDK connections), "2" wrong old password, "1" other. */
	private String modifyPassword(Map<String, String> p) {
		String name = p.get("username");
		String newPwd = p.getOrDefault("newpwd", "");
		synchronized (data) {
			User u = data.auth(name, p.get("oldpwd"));
			if (u == null) {
				return data.users.containsKey(name) ? "2" : "1";
			}
			if (!newPwd.matches("[0-9a-fA-F]{32}")) {
				return "1";
			}
			u.passwordMd5 = newPwd.toLowerCase(Locale.ROOT);
		}
		sdk.kick(name, 1);
		return "0";
	}

	private String cam(Camera c) {
		Group g = data.groups.get(c.groupId());
		return obj("DevChannelID", c.devChnId(), "DevID", c.devId(), "ChannelID", c.chnId(),
				"CamState", c.online() ? "1" : "0", "CamName", c.name(), "GroupID", c.groupId(),
				"GroupName", g == null ? "" : g.name());
	}

	/** A picture made for the camera: a colour from its id (darker when offline), id, name and caption on it. */
	private static byte[] jpeg(Camera c, String caption) throws IOException {
		BufferedImage img = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		float hue = Math.floorMod(c.devChnId().hashCode() * 0x9E3779B1, 360) / 360f;
		g.setColor(Color.getHSBColor(hue, 0.6f, c.online() ? 0.8f : 0.35f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(c.devChnId(), 20, 50);
		if (g.getFont().canDisplayUpTo(c.name()) < 0) { // the fonts here may lack CJK glyphs
			g.drawString(c.name(), 20, 100);
		}
		if (caption != null) {
			g.drawString(caption, 20, 150);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---- JSON text ----

	private static String obj(String... keysAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(q(keysAndValues[i])).append(':').append(q(keysAndValues[i + 1]));
		}
		return sb.append('}').toString();
	}

	private static String arr(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
